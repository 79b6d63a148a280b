/*
 * Lists the charging piles of one station, identified by pileParkId, in an XRecyclerView with
 * pull-to-refresh and paged load-more. pile requests one page, and its success callback appends
 * rows to mData, advances pageNum, stores hasNextPage and notifies the adapter, whose
 * onBindViewHolder renders each pile's status, number, rating and parking space. onStart and
 * onRefresh both call pile(true) to reload page one, and onLoadMore asks for the next page only
 * while hasNextPage is true. A refresh that returns nothing, or a failed load while mData is
 * empty, shows the empty-state view.
 */
package com.braviria.rycdkh.fragment.station;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseFragment;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充电站详情
 */
public class StationDetails1Fragment extends BaseFragment implements XRecyclerView.OnRefreshListener, XRecyclerView.LoadMoreListener {

    private static final String ARG_PARAM1 = "pileParkId";

    /**
     * Null if the fragment was created without arguments; it is passed to the request unchanged.
     */
    private String pileParkId;

    public StationDetails1Fragment() {
        // Required empty public constructor
    }

    public static StationDetails1Fragment newInstance(String pileParkId) {
        StationDetails1Fragment fragment = new StationDetails1Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, pileParkId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pileParkId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_station_details_1, container, false);
        // initView must run here, before onStart triggers pile, since the response callbacks use
        // recyclerView, adapter and layoutNoContent.
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen replaces the list with a fresh first
        // page.
        pile(true);
    }

    /**
     * isRefresh true starts over from page one and replaces mData; false requests the page after
     * the last one loaded and appends to mData.
     */
    private void pile(final boolean isRefresh) {
        if (isRefresh) {
            pageSize = 10;
            pageNum = 1;
        }
        // Disposing the previous request first keeps a late reply to it, such as a load-more
        // overtaken by a refresh, from adding rows after the new one.
        unSubscribe();
        disposable = Network.create("https://gw.charging-service.example")
                .pile(pileParkId, 1, pageSize, pageNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // Stops the refresh or load-more indicator first, whatever the reply
                        // holds.
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String,Object> result = ValueUtils.getValue(data.get("result"),new HashMap<String, Object>());
                        // Advanced only on success: a refresh requests page 1 and leaves pageNum
                        // at 2, the next load-more requests 2 and leaves 3, and a failure keeps
                        // the same page for the retry.
                        pageNum++;
                        List<Map<String,Object>> list = ValueUtils.getValue(result.get("list"),new ArrayList<Map<String, Object>>());
                        // Only a refresh clears the list and decides the empty state; a load-more
                        // just appends, so an empty extra page leaves the existing rows showing.
                        if (isRefresh) {
                            mData.clear();
                            if (list.size()>0){
                                setNoContentLayoutVisibility(false);
                            }else {
                                setNoContentLayoutVisibility(true);
                            }
                        }
                        for (Map<String,Object> map:list){
                            AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                            // Every row gets type 0, the only type onBindViewHolder fills in.
                            adapterTypeBean.setType(0);
                            adapterTypeBean.setData(map);
                            mData.add(adapterTypeBean);
                        }
                        // Read on each success and checked by onLoadMore before asking for another
                        // page.
                        hasNextPage = ValueUtils.getBoolean(result.get("hasNextPage"));
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Map<String, Object> data) {
                        recyclerView.setPullLoadMoreCompleted();
                        // With rows already loaded, a failed load keeps them visible instead of
                        // showing the empty-state view.
                        if (mData.size()>0){
                            setNoContentLayoutVisibility(false);
                        }else {
                            setNoContentLayoutVisibility(true);
                        }
                        super.onFail(data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A thrown error ends the same way as onFail, but with a network-error
                        // toast instead of super.onFail.
                        recyclerView.setPullLoadMoreCompleted();
                        if (mData.size()>0){
                            setNoContentLayoutVisibility(false);
                        }else {
                            setNoContentLayoutVisibility(true);
                        }
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    private XRecyclerView recyclerView;
    private XRecyclerView.XRecyclerViewAdapter adapter;
    private boolean hasNextPage;


    /**
     * Reset to 10 on each refresh and not changed anywhere else, so every request asks for 10
     * rows.
     */
    private int pageSize = 10;
    private int pageNum = 1;

    /**
     * Passed to the adapter in initView and only changed in place, with each change followed by
     * adapter.notifyDataSetChanged.
     */
    private List<AdapterTypeBean> mData = new ArrayList<>();

    private View layoutNoContent;

    private void setNoContentLayoutVisibility(boolean visibility) {
        if (visibility) {
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    private void initView(View view) {
        layoutNoContent = view.findViewById(R.id.no_content_layout);
        recyclerView = view.findViewById(R.id.f_station_details_RecyclerView);
        // Built over mData with the item_station_details_1 and item_no_more layouts; rows are
        // bound in onBindViewHolder below.
        adapter = new XRecyclerView.XRecyclerViewAdapter(_mActivity, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean adapterTypeBean, int position) {
                Map<String, Object> map = adapterTypeBean.getData();
                int type = adapterTypeBean.getType();
                switch (type) {
                    case 0:
                        break;
                    case 1:
                        break;
                    default:
                }
            }
        }, R.layout.item_station_details_1, R.layout.item_no_more) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean adapterTypeBean, int position) {
                final Map<String, Object> map = adapterTypeBean.getData();
                int type = adapterTypeBean.getType();
                switch (type) {
                    case 0:
                        TextView f_station_details_charging_pile_state = holder.getTextView(R.id.i_station_details_charging_pile_state);
                        // Status picks icon, label and color: 0 is free in green, 1 is charging in
                        // the accent color, and -1 offline and -2 faulty are both gray; any other
                        // value leaves the label as it was.
                        int status = ValueUtils.getInt(map.get("status"));
                        switch (status) {
                            case 0:
                                f_station_details_charging_pile_state.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_green), null, null);
                                f_station_details_charging_pile_state.setText("空闲");
                                f_station_details_charging_pile_state.setTextColor(getResources().getColor(R.color.bg2));
                                break;
                            case 1:
                                f_station_details_charging_pile_state.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_orange), null, null);
                                f_station_details_charging_pile_state.setText("充电中");
                                f_station_details_charging_pile_state.setTextColor(getResources().getColor(R.color.colorAccent));
                                break;
                            case -1:
                                f_station_details_charging_pile_state.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_gray), null, null);
                                f_station_details_charging_pile_state.setText("离线");
                                f_station_details_charging_pile_state.setTextColor(getResources().getColor(R.color.bg1));
                                break;
                            case -2:
                                f_station_details_charging_pile_state.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_gray), null, null);
                                f_station_details_charging_pile_state.setText("故障");
                                f_station_details_charging_pile_state.setTextColor(getResources().getColor(R.color.bg1));
                                break;
                            default:
                        }
                        TextView f_station_details_pileNum_tv = holder.getTextView(R.id.i_station_details_pileNum_tv);
                        String pileNum = ValueUtils.getString(map.get("pileNum"));
                        // An empty pile number leaves the label text unchanged.
                        if (!StringUtils.isEmpty(pileNum)) {
                            f_station_details_pileNum_tv.setText("电桩" + pileNum);
                        }
                        TextView f_station_details_rated_tv = holder.getTextView(R.id.i_station_details_rated_tv);
                        // Starts from the DC label and appends each non-empty part: power "60kW"
                        // and voltage "750V" give "直流  |  60kW  |  750V", and with both empty the
                        // text is just "直流".
                        String rated = "直流";
                        String ratedPower = ValueUtils.getString(map.get("ratedPower"));
                        String ratedVoltage = ValueUtils.getString(map.get("ratedVoltage"));
                        if (!StringUtils.isEmpty(ratedPower)) {
                            rated += "  |  " + ratedPower;
                        }
                        if (!StringUtils.isEmpty(ratedVoltage)) {
                            rated += "  |  " + ratedVoltage;
                        }
                        f_station_details_rated_tv.setText(rated);

                        TextView f_station_details_spaceNum_tv = holder.getTextView(R.id.i_station_details_spaceNum_tv);
                        // The prefix is shown even when spaceNum is empty.
                        f_station_details_spaceNum_tv.setText("车位号 " + ValueUtils.getString(map.get("spaceNum")));
                        break;
                    default:
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Enables load-more and routes both gestures to this fragment's onRefresh and onLoadMore.
        recyclerView.setPullLoadEnable(true);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(this);
    }

    @Override
    public void onRefresh() {
        pile(true);
    }

    @Override
    public void onLoadMore() {
        // hasNextPage starts false, so a load-more before any successful reply sends no request.
        if (hasNextPage) {
            pile(false);
        } else {
            // With no further page, no request is made; the indicator is just stopped 100 ms later
            // through a Handler on the current thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setPullLoadMoreCompleted();
                }
            }, 100);
        }
    }
}
