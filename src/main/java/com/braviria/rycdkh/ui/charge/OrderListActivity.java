/*
 * Lists the user's charging orders in pages under three tabs, with each tab setting orderType to
 * 1, 2 or 3. A tab switch, pull-to-refresh, onStart and a RefreshMessageEvent named
 * "ChargingActivity" all reload from page one. Load-more asks for the next page only when the last
 * response reported hasNextPage. Each row of a response becomes a type-0 AdapterTypeBean in mData,
 * which the adapter reads directly. Tapping a finished row opens the details screen. Tapping an
 * in-progress row first asks the server for the order's current state through charging(). Page
 * loads and that check share the inherited disposable field.
 */
package com.braviria.rycdkh.ui.charge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.scan.ChargingActivity;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.WarnDialogView;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 充电订单
 */
public class OrderListActivity extends BaseActivity implements XRecyclerView.OnRefreshListener, XRecyclerView.LoadMoreListener, View.OnClickListener {
    /**
     * Built once in initDialogView and shown when charging() gets a status that matches no case.
     */
    private WarnDialogView dialog;

    private TabLayout mTabLayout;
    private TabLayout.OnTabSelectedListener onTabSelectedListener;

    private XRecyclerView recyclerView;
    private XRecyclerView.XRecyclerViewAdapter adapter;

    /**
     * pageNum is the next page to request: a refresh sets it to 1 and each successful response
     * adds one. orderType starts at 1 to match the first tab, which is selected before the
     * listener is attached.
     */
    private int pageSize = 10, pageNum = 1, orderType = 1;
    /**
     * This is false until the first response arrives, so load-more before then only stops the
     * spinner.
     */
    private boolean hasNextPage;
    private String[] titles = {"未完成", "已完成", "全部"};

    private List<AdapterTypeBean> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with unregister in onDestroy, so events reach this activity for
        // its whole lifetime.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_order_charge_list);
        initView();
        initDialogView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here refreshes the list after returning from the details or charging screens.
        queryChargeListPage(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Only refresh events named "ChargingActivity" reload the list, and any other name is
        // ignored.
        if (event.getRefreshName().equals("ChargingActivity")) {
            queryChargeListPage(true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Removes the listener that initView attached to the tab layout.
        mTabLayout.removeOnTabSelectedListener(onTabSelectedListener);
        super.onDestroy();
    }

    private void initDialogView() {
        //弹窗
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_warn_affirm, null);
        TextView title = dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView content = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView confirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        title.setText("订单异常说明");
        content.setText("暂未查到该订单的最新状态，请稍后再试。如有影响您的使用，请联系客服处理。");
        // Lets the dialog text scroll inside its TextView when it is longer than the view.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirm.setText("知道了");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = new WarnDialogView(this, dialogView, true, true);
    }

    /**
     * With isRefresh set, paging restarts at page 1 with a page size of 10. Without it, the
     * current pageNum is requested and the rows are appended.
     */
    private void queryChargeListPage(boolean isRefresh) {
        if (isRefresh) {
            pageSize = 10;
            pageNum = 1;
        }
        // This is called before the shared disposable field is replaced with the handle of the new
        // request.
        unSubscribe();
        disposable = Network.create("https://api.example")
                .queryChargeListPage(pageSize, pageNum, orderType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // The refresh and load-more indicators are stopped in every outcome:
                        // success, onFail and error.
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<>());
                        // The page counter moves forward even when the list is empty. For example,
                        // a refresh requests page 1 and leaves pageNum at 2, and the next
                        // load-more requests page 2 and leaves it at 3.
                        pageNum++;
                        List list = ValueUtils.getValue(result.get("list"), new ArrayList<>());
                        // Old rows are cleared only on a refresh, so the new first page replaces
                        // them, and the empty state is decided only then.
                        if (isRefresh) {
                            mData.clear();
                            if (list.size() > 0) {
                                setNoContentLayoutVisibility(false);
                            } else {
                                setNoContentLayoutVisibility(true);
                            }
                        }
                        // Each list element is cast to a map and wrapped as a type-0 bean, which
                        // is the only type the click and bind code handles.
                        for (Map<String, Object> row : (List<Map<String, Object>>) list) {
                            AdapterTypeBean typeBean = new AdapterTypeBean();
                            typeBean.setType(0);
                            typeBean.setData(row);
                            mData.add(typeBean);
                        }
                        // Kept for onLoadMore, which uses it to decide whether another page
                        // exists.
                        hasNextPage = ValueUtils.getBoolean(result.get("hasNextPage"));
                        adapter.notifyDataSetChanged();//刷新
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        recyclerView.setPullLoadMoreCompleted();
                        // After a failed load the rows already shown stay, and the placeholder
                        // appears only when nothing has been loaded.
                        if (mData.size() > 0) {
                            setNoContentLayoutVisibility(false);
                        } else {
                            setNoContentLayoutVisibility(true);
                        }
                        // Hands over to ConsumerNext's own onFail after the list state has been
                        // settled.
                        super.onFail(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                        if (mData.size() > 0) {
                            setNoContentLayoutVisibility(false);
                        } else {
                            setNoContentLayoutVisibility(true);
                        }
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void initView() {
        initToolbar("充电订单", findViewById(R.id.toolbar));


        mTabLayout = findViewById(R.id.a_order_list_TabLayout);
        for (String title : titles) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }

        onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions 0, 1 and 2 map to orderType 1, 2 and 3, and any selection reloads
                // from page one.
                switch (tab.getPosition()) {
                    case 0:
                        orderType = 1;
                        break;
                    case 1:
                        orderType = 2;
                        break;
                    case 2:
                        orderType = 3;
                        break;
                }
                queryChargeListPage(true);
            }

            // The unselect and reselect callbacks are empty, so tapping the tab that is already
            // selected does not reload.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);


        recyclerView = findViewById(R.id.a_order_list_RecyclerView);
        // The adapter is given the mData list itself, so changes to mData followed by
        // notifyDataSetChanged update the screen. Two item layouts are passed here: one for order
        // rows and one for the no-more footer.
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean bean, int position) {
                Map<String, Object> map = bean.getData();
                if (bean.getType() == 0) {
                    // Status 0 goes through charging() so the server's current state decides the
                    // next screen. Status 1 opens the details directly, and any other status shows
                    // a toast.
                    switch (ValueUtils.getInt(map.get("status"))) {//状态
                        case 0://充电中
                            charging(ValueUtils.getString(map.get("uuid")), ValueUtils.getString(map.get("pileNum")));
                            break;
                        case 1://已完成
                            Intent intent = new Intent(OrderListActivity.this, OrderDetailsActivity.class);
                            intent.putExtra("uuid", ValueUtils.getString(map.get("uuid")));
                            startActivity(intent);
                            break;
                        default:
                            toastGo("订单状态异常", Toast.LENGTH_SHORT);
                    }
                }
            }
        }, R.layout.item_order_charge_list, R.layout.item_no_more) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean bean, int position) {
                Map<String, Object> map = bean.getData();
                if (bean.getType() == 0) {
                    TextView time = holder.getTextView(R.id.i_order_charge_list_time_tv);
                    TextView status = holder.getTextView(R.id.i_order_charge_list_status_tv);
                    TextView name = holder.getTextView(R.id.i_order_charge_list_name_tv);
                    TextView pileNum = holder.getTextView(R.id.i_order_charge_list_pileNum_tv);
                    TextView degree = holder.getTextView(R.id.i_order_charge_list_degree_tv);

                    View moneyView = holder.get(R.id.i_order_charge_list_money_layout);
                    TextView totalMoney = holder.getTextView(R.id.i_order_charge_list_totalMoney_tv);

                    String startTime = ValueUtils.getString(map.get("beginTime"));
                    String stationName = ValueUtils.getString(map.get("parkName"));
                    String chargeSocketNum = ValueUtils.getString(map.get("pileNum"));
                    // Uses the same units as the details screen, so 235 is shown as "23.5度" and
                    // 1234 cents as "12.34".
                    double degree1 = ValueUtils.getDouble(map.get("degree")) / 10;// 用电度数/单位0.1度
                    double totalMoney1 = ValueUtils.getDouble(map.get("totalMoney")) / 100;// 总金额/分
                    int status1 = ValueUtils.getInt(map.get("status"));// 充电状态,0=充电中 1=已结束
                    time.setText(startTime);
                    name.setText("充电场站：" + stationName);
                    pileNum.setText("充电桩桩号：" + chargeSocketNum);
                    degree.setText("充电度数：" + ValueUtils.toDecimal(degree1, 1) + "度");
                    totalMoney.setText(ValueUtils.toDecimal(totalMoney1, 2));
                    // A running order hides the amount and the energy with INVISIBLE, which keeps
                    // their space in the row, while a finished order shows both and the finished
                    // label.
                    switch (status1) {
                        case 0:
                            status.setText("");
                            moneyView.setVisibility(View.INVISIBLE);
                            degree.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            status.setText("已完成");
                            moneyView.setVisibility(View.VISIBLE);
                            degree.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setPullLoadEnable(true);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(this);
    }

    /**
     * orderUuid is the row's order uuid; the same value is passed as "uuid" when the details
     * screen is opened.
     */
    private void charging(String orderUuid, String pileNum) {
        unSubscribe();
        // Sharing the disposable field with page loads means that starting this check replaces the
        // handle of a page load still running, and a later page load replaces this one.
        disposable = Network.create("https://api.example")
                .charging(orderUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<>());
                        // The value 2 is passed as the default, so a missing status matches no
                        // case and opens the warning dialog.
                        int status = ValueUtils.getInt(result.get("status"), 2);
                        switch (status) {
                            case 0:
                                Intent intent = new Intent(OrderListActivity.this, ChargingActivity.class);
                                // The ChargingActivity screen is opened with the fixed value 2 for
                                // "status" and with the pile number of the tapped row.
                                intent.putExtra("status", 2);
                                intent.putExtra("pileNum", pileNum);
                                startActivity(intent);
                                break;
                            case 1:
                                Intent intent2 = new Intent(OrderListActivity.this, OrderDetailsActivity.class);
                                intent2.putExtra("uuid", orderUuid);
                                startActivity(intent2);
                                break;
                            default:
                                dialog.show();
                                break;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }


    @Override
    public void onRefresh() {
        queryChargeListPage(true);
    }

    @Override
    public void onLoadMore() {
        // When there is no next page, no request is made, and stopping the indicator is posted on
        // a Handler to run 100 ms later on the main thread.
        if (hasNextPage) {//还有下一页
            queryChargeListPage(false);
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    recyclerView.setPullLoadMoreCompleted();
                }
            }, 100);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
