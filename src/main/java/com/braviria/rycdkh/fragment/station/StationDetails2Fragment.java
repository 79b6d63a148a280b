/*
 * Shows a paged list of charging piles for the pile park id passed in the arguments, ten rows per
 * page. Each start and each pull-to-refresh reloads the list from page one. pile() owns the paging
 * state (pageNum, hasNextPage) and the shared mData list, which the adapter built in initView
 * renders directly, so every change to mData is followed by notifyDataSetChanged. onLoadMore asks
 * for the next page only while the last response reported hasNextPage. A failure keeps the rows
 * already shown and brings up the empty layout only when nothing is loaded.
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
 * 更多的充电桩
 */

public class StationDetails2Fragment extends BaseFragment implements XRecyclerView.OnRefreshListener, XRecyclerView.LoadMoreListener{

  /**
   * xml
   */
  private View layoutNoContent;
  /**
   * Set up in initView, where this fragment registers itself for the refresh and load-more
   * callbacks.
   */
  private XRecyclerView recyclerView;

  /**
   * 动态的
   */
  private XRecyclerView.XRecyclerViewAdapter adapter;

  /**
   * 带过来的
   */
  private String pileParkId;

  /**
   * Page size sent with each request; a refresh sets it back to 10.
   */
  private int pageSize = 10;
  /**
   * Page to request next, starting at 1. It only moves on after a successful response, so a failed
   * load-more asks for the same page again.
   */
  private int pageNum = 1;
  /**
   * Copied from the last successful response. It is false until then, so a load-more before the
   * first reply sends no request.
   */
  private boolean hasNextPage;

  /**
   * List handed to the adapter in initView. It is only cleared or appended to, never reassigned,
   * so the adapter always reads this same instance.
   */
  private List<AdapterTypeBean> mData = new ArrayList<>();

  public StationDetails2Fragment() {
    // Required empty public constructor
  }

  /**
   * Puts the id into the argument bundle, where onCreate reads it back, including after the
   * fragment is re-created.
   */
  public static StationDetails2Fragment newInstance(String pileParkId) {
    Bundle args = new Bundle();
    args.putString("pileParkId", pileParkId);
    StationDetails2Fragment fragment = new StationDetails2Fragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, pileParkId stays null.
    if (getArguments() != null) {
      pileParkId = getArguments().getString("pileParkId");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_station_details_2, container, false);
    initView(view);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart runs on every return to the foreground, so each return reloads page one and replaces
    // the list.
    pile(true);
  }

  /**
   * 分页获取充电桩列表，isRefresh 为 true 时从第一页重新加载
   */
  private void pile(final boolean isRefresh) {
    // A refresh restarts at page 1. A load-more keeps the page number left by the last success.
    if (isRefresh) {
      pageSize = 10;
      pageNum = 1;
    }
    // Runs before the disposable field is overwritten with the new request.
    unSubscribe();
    // The request runs on the io scheduler and its callbacks on the main thread, where the views
    // and mData are touched.
    disposable = Network.create("https://gw.example")
            .pile(pileParkId, 2, pageSize, pageNum)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
              @Override
              public void onSuccess(Map<String, Object> data) {
                // Each of the three callbacks first ends the refresh or load-more indicator,
                // whatever the outcome.
                recyclerView.setPullLoadMoreCompleted();

                Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<String, Object>());
                // Advanced before the rows are added, even for an empty page. After a refresh
                // pageNum becomes 2; the next load-more asks for page 2 and leaves it at 3.
                pageNum += 1;
                List<Map<String, Object>> list = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
                // Only a refresh clears old rows and decides the empty layout. A load-more that
                // returns nothing leaves the current rows and the layout as they were.
                if (isRefresh) {
                  mData.clear();
                  setNoContentLayoutVisibility(list.size() <= 0);
                }
                for (Map<String, Object> row : list) {
                  AdapterTypeBean bean = new AdapterTypeBean();
                  // Type 0 is the only type that onBindViewHolder fills in.
                  bean.setType(0);
                  bean.setData(row);
                  mData.add(bean);
                }

                // Decides whether the next onLoadMore sends a request or only closes the
                // indicator.
                hasNextPage = ValueUtils.getBoolean(result.get("hasNextPage"));

                adapter.notifyDataSetChanged();
              }

              @Override
              public void onFail(Map<String, Object> data) {
                recyclerView.setPullLoadMoreCompleted();
                // On failure the rows already shown stay, and the empty layout appears only when
                // no row has been loaded.
                setNoContentLayoutVisibility(mData.size() <= 0);
                super.onFail(data);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                recyclerView.setPullLoadMoreCompleted();
                setNoContentLayoutVisibility(mData.size() <= 0);
                // Errors from the stream show a short toast here, while onFail passes its data on
                // to the ConsumerNext handling.
                toastGo("网络错误", Toast.LENGTH_SHORT);
              }
            });

  }

  /**
   * Shows the empty-state layout when show is true; otherwise sets it to GONE so it takes no
   * space.
   */
  private void setNoContentLayoutVisibility(boolean show) {
    if (show) {
      layoutNoContent.setVisibility(View.VISIBLE);
    } else {
      layoutNoContent.setVisibility(View.GONE);
    }
  }

  private void initView(View view) {
    layoutNoContent = view.findViewById(R.id.no_content_layout);

    recyclerView = view.findViewById(R.id.f_station_details_RecyclerView);
    // The adapter works on mData itself, and takes both the pile item layout and the no-more
    // layout.
    adapter = new XRecyclerView.XRecyclerViewAdapter(_mActivity, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, AdapterTypeBean bean, int pos) {
        Map<String, Object> data = bean.getData();
        int type = bean.getType();
      }
    }, R.layout.item_station_details_2, R.layout.item_no_more){
      @Override
      public void onBindViewHolder(XViewHolder holder, AdapterTypeBean bean, int pos) {
        Map<String, Object> map = bean.getData();
        int type = bean.getType();

        // Only type 0 rows are bound; a row of any other type is left as inflated.
        if (type == 0) {
          //--0充电桩--
          //充电桩状态的TextView
          TextView textView = holder.getTextView(R.id.i_station_details_charging_pile_state);
          //-1离线、-2故障、0空闲、1充电中
          int status = ValueUtils.getInt(map.get("status"));
          // Each known status sets a matching top icon, label and color, and any status outside -2
          // to 1 leaves the text view untouched. For example, status 1 gives the orange icon with
          // the accent color.
          switch (status) {
            case-2:
              textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_gray), null, null);
              textView.setText("故障");
              textView.setTextColor(getResources().getColor(R.color.bg1));
              break;
            case-1:
              textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_gray), null, null);
              textView.setText("离线");
              textView.setTextColor(getResources().getColor(R.color.bg1));
              break;
            case 0:
              textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_green), null, null);
              textView.setText("空闲");
              textView.setTextColor(getResources().getColor(R.color.bg2));
              break;
            case 1:
              textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_charging_pile_orange), null, null);
              textView.setText("充电中");
              textView.setTextColor(getResources().getColor(R.color.colorAccent));
              break;
          }

          //电桩号
          TextView pileNumTV = holder.getTextView(R.id.i_station_details_pileNum_tv);
          String pileNum = ValueUtils.getString(map.get("pileNum"));
          // An empty pile number skips setText, so the text view keeps whatever it already shows.
          if (!StringUtils.isEmpty(pileNum)) {
            pileNumTV.setText("电桩" + pileNum);
          }

          //额定功率和额定电压的TextView
          TextView ratedTV = holder.getTextView(R.id.i_station_details_rated_tv);
          String ratedPower = ValueUtils.getString(map.get("ratedPower"));
          String ratedVoltage = ValueUtils.getString(map.get("ratedVoltage"));
          // Power and voltage are appended only when non-empty. Power "7" and voltage "220" give
          // "交流  |  7  |  220"; both empty give just "交流".
          String rated = "交流";
          if (!StringUtils.isEmpty(ratedPower)) {
            rated += ("  |  " + ratedPower);
          }
          if (!StringUtils.isEmpty(ratedVoltage)) {
            rated += ("  |  " + ratedVoltage);
          }
          ratedTV.setText(rated);

          //车位号
          String spaceNum = ValueUtils.getString(map.get("spaceNum"));
          // Written even when spaceNum is empty, in which case only the label is shown.
          holder.getTextView(R.id.i_station_details_spaceNum_tv).setText("车位号 " + spaceNum);
        }
      }
    };
    recyclerView.setAdapter(adapter);
    // Enables the load-more pull, which is what triggers onLoadMore.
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
    // At the last page no request is sent. The indicator is ended 100 ms later through a Handler
    // on the calling thread's looper.
    if (hasNextPage) {
      pile(false);
    } else {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          recyclerView.setPullLoadMoreCompleted();
        }
      }, 100);
    }
  }
}
