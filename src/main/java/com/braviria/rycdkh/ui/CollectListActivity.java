/*
 * Shows the user's favourite stations in a pull-to-refresh list and lets them remove a favourite
 * or start driving navigation to a station. onStart loads the list at once without coordinates and
 * starts a one-shot location request, whose listener reloads the list with the position so rows
 * can show distances. Pull-to-refresh and each successful removal go through onRefresh, which
 * reuses the stored fix or asks for a new one. The location field is shared by the reload path and
 * each row's navigation button. isCollectParking lets only one remove request run at a time.
 */
package com.braviria.rycdkh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.station.StationDetailsActivity;
import com.braviria.rycdkh.utils.PermissionUtil;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.WarnDialogView;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectListActivity extends BaseActivity implements XRecyclerView.OnRefreshListener {
    /**
     * Backs the adapter. It is cleared and refilled in place on each successful load, so the
     * adapter keeps this same list instance.
     */
    private List<AdapterTypeBean> mData = new ArrayList<>();
    private XRecyclerView recyclerView;
    private XRecyclerView.XRecyclerViewAdapter adapter;
    private AMapLocationClient mLocationClient;
    /**
     * Last fix whose error code was 0. It stays null until such a fix arrives and is never set
     * back to null afterwards.
     */
    private AMapLocation location;
    private WarnDialogView dialogLocation;
    /**
     * True from the start of a remove request until three seconds after it ends in success,
     * failure or error. While it is set, collectPark returns at once, so repeated taps send only
     * one request.
     */
    private boolean isCollectParking = false;
    // The remove request, kept apart from the list load so that neither cancels the other
    private Disposable disposableCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);
        initView();
        initDialogViewLocation();
        // Must run in onCreate, because onStart, onRefresh and the row buttons call
        // mLocationClient without a null check. It also starts the first location request.
        initLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads without coordinates so the list appears before any fix. The client runs in
        // one-shot mode, so each onStart asks for one new fix, and its listener reloads the list
        // with coordinates.
        collectList(null, null);
        mLocationClient.startLocation();
    }

    /**
     * Builds the reminder dialog that the navigation button shows when location services are off.
     * Its confirm button only dismisses it.
     */
    private void initDialogViewLocation() {
        View dialog_warn_affirm = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm, null);
        TextView dialog_warn_title_tv = dialog_warn_affirm.findViewById(R.id.dialog_warn_title_tv);
        TextView dialog_warn_content_tv = dialog_warn_affirm.findViewById(R.id.dialog_warn_content_tv);
        TextView dialog_warn_confirm_tv = dialog_warn_affirm.findViewById(R.id.dialog_warn_confirm_tv);
        dialog_warn_title_tv.setText("提醒");
        dialog_warn_content_tv.setText(getString(R.string.dwfw));
        dialog_warn_confirm_tv.setText("知道了");
        dialog_warn_confirm_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLocation.dismiss();
            }
        });
        dialogLocation = new WarnDialogView(this, dialog_warn_affirm, true, true);
    }

    /**
     * Sets up the toolbar and the list. The anonymous adapter binds each type-0 row from its data
     * map, pull-to-load-more is turned off, and pull-to-refresh goes to onRefresh.
     */
    private void initView() {
        initToolbar("我的收藏", findViewById(R.id.toolbar));
        recyclerView = findViewById(R.id.a_collect_RecyclerView);
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean data, int position) {
                Map<String, Object> itemData = data.getData();
                // collectList gives every item type 0, so every row tap opens
                // StationDetailsActivity with that station's uuid.
                if (data.getType() == 0) {
                    Intent intent = new Intent(CollectListActivity.this, StationDetailsActivity.class);
                    intent.putExtra("uuid", ValueUtils.getString(itemData.get("uuid")));
                    startActivity(intent);
                }
            }
        }, R.layout.item_station) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean data, int i) {
                Map<String, Object> itemData = data.getData();
                if (data.getType() == 0) {
                    final TextView i_station_name_tv = holder.getTextView(R.id.i_station_name_tv);
                    i_station_name_tv.setText(ValueUtils.getString(itemData.get("name")));
                    holder.getTextView(R.id.i_station_address_tv).setText(ValueUtils.getString(itemData.get("address")));
                    TextView i_station_distance_tv = holder.getTextView(R.id.i_station_distance_tv);
                    // Values of 1 or more are shown in km with one decimal and smaller ones in
                    // whole metres. For example, 2.5 gives "2.5km" and 0.42 gives 420 before the
                    // "m" is added. Exactly 0 shows "无".
                    double distance = ValueUtils.getDouble(itemData.get("distance"));
                    i_station_distance_tv.setText(distance == 0 ? "无" : distance >= 1 ?
                            ValueUtils.toDecimal(distance, 1) + "km" : ValueUtils.toDecimal(distance * 1000, 0) + "m");
                    TextView i_station_operateTime_tv = holder.getTextView(R.id.i_station_operateTime_tv);
                    String operateTime = ValueUtils.getString(itemData.get("operateTime"));
                    // An empty operate time hides the view. The text is still set, so a recycled
                    // view never keeps an older station's time.
                    if (StringUtils.isEmpty(operateTime)) {
                        i_station_operateTime_tv.setVisibility(View.GONE);
                    } else {
                        i_station_operateTime_tv.setVisibility(View.VISIBLE);
                    }
                    i_station_operateTime_tv.setText(operateTime);
                    TextView i_station_tag_tv1 = holder.getTextView(R.id.i_station_tag_tv1);
                    TextView i_station_tag_tv2 = holder.getTextView(R.id.i_station_tag_tv2);
                    TextView i_station_tag_tv3 = holder.getTextView(R.id.i_station_tag_tv3);
                    TextView i_station_tag_tv4 = holder.getTextView(R.id.i_station_tag_tv4);
                    TextView i_station_tag_tv5 = holder.getTextView(R.id.i_station_tag_tv5);
                    // All five tag views are hidden first because row views are reused. Only the
                    // codes in this station's tag list are made visible again.
                    i_station_tag_tv1.setVisibility(View.GONE);
                    i_station_tag_tv2.setVisibility(View.GONE);
                    i_station_tag_tv3.setVisibility(View.GONE);
                    i_station_tag_tv4.setVisibility(View.GONE);
                    i_station_tag_tv5.setVisibility(View.GONE);
                    String tag = ValueUtils.getString(itemData.get("tag"));
                    if (!StringUtils.isEmpty(tag)) {
                        // tag is a comma-separated list of codes, so "1,3" shows views 1 and 3.
                        // Any other piece, including non-numeric text, shows view 5, which gets
                        // the whole tag string as its text.
                        for (String s : tag.split(",")) {
                            switch (ValueUtils.getInt(s)) {
                                case 1:
                                    i_station_tag_tv1.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    i_station_tag_tv2.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    i_station_tag_tv3.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    i_station_tag_tv4.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    i_station_tag_tv5.setVisibility(View.VISIBLE);
                                    i_station_tag_tv5.setText(tag);
                                    break;
                            }
                        }
                    }
                    // The four charger counts and the open berth count are shown as whole numbers.
                    holder.getTextView(R.id.i_station_freeDirectCount_tv).setText(ValueUtils.toDecimal(itemData.get("freeDirectCount"), 0));
                    holder.getTextView(R.id.i_station_directCount_tv).setText(ValueUtils.toDecimal(itemData.get("directCount"), 0));
                    holder.getTextView(R.id.i_station_freeAlternatingCount_tv).setText(ValueUtils.toDecimal(itemData.get("freeAlternatingCount"), 0));
                    holder.getTextView(R.id.i_station_alternatingCount_tv).setText(ValueUtils.toDecimal(itemData.get("alternatingCount"), 0));
                    holder.getTextView(R.id.i_station_openBerthNum_tv).setText(ValueUtils.toDecimal(itemData.get("openBerthNum"), 0));
                    // If chargePrice gives no value, "- - " is shown before the per-kWh suffix.
                    holder.getTextView(R.id.i_station_chargePrice_tv).setText(ValueUtils.getString(itemData.get("chargePrice"), "- - ") + "元/度");
                    TextView i_station_parkingCharge_tv = holder.getTextView(R.id.i_station_parkingCharge_tv);
                    // The stored value is divided by 100 before it is shown with two decimals, so
                    // 250 becomes 2.50 per hour.
                    double parkingCharge = ValueUtils.getDouble(itemData.get("parkingCharge")) / 100;
                    String parkingChargeStr = ValueUtils.toDecimal(parkingCharge, 2) + "元/小时";
                    // Wrapping tag in commas lets ",4," match code 4 at any position: "4", "1,4"
                    // and "4,2" match, but "14" does not. chargeFree is then shown as whole
                    // minutes inside the note.
                    double chargeFree = ValueUtils.getDouble(itemData.get("chargeFree"));
                    // Stations with code 4 among their comma-separated tag codes get the
                    // free-parking note.
                    i_station_parkingCharge_tv.setText(
                            "充电限免".equals(tag) || ("," + tag + ",").contains(",4,") ? (parkingChargeStr + "(充电免停" + ValueUtils.toDecimal(chargeFree, 0) + "分钟，实际为准)") : parkingChargeStr
                    );
                    // isCollect 0 shows the gray icon and 1 the orange one on the name's right
                    // side. That icon is also the hit area the touch listener below checks for
                    // removal.
                    int isCollect = ValueUtils.getInt(itemData.get("isCollect"));
                    switch (isCollect) {
                        case 0:
                            i_station_name_tv.setCompoundDrawablesWithIntrinsicBounds(null, null
                                    , getResources().getDrawable(R.mipmap.ic_collect_gray), null);
                            break;
                        case 1:
                            i_station_name_tv.setCompoundDrawablesWithIntrinsicBounds(null, null
                                    , getResources().getDrawable(R.mipmap.ic_collect_orange), null);
                            break;
                    }
                    // Captured for the touch listener, which sends this uuid with type 1 to
                    // collectPark.
                    String uuid = ValueUtils.getString(itemData.get("uuid"));
                    // Only a tap on the right-hand drawable (index 2) removes the favourite; touches
                    // there are consumed. Other touches return false and pass through.
                    i_station_name_tv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (i_station_name_tv.getCompoundDrawables()[2] == null) return false;
                            // The hit area is the rightmost strip as wide as the icon. With a 600
                            // px wide view and a 48 px icon, only touches at x above 552 count.
                            if (event.getX() > i_station_name_tv.getWidth()
                                    - i_station_name_tv.getCompoundDrawables()[2].getBounds().width()) {
                                // Only the finger lifting on the icon removes; a touch that
                                // starts a scroll does not.
                                if (event.getAction() == MotionEvent.ACTION_UP) collectPark(uuid, 1);
                                return true;
                            }
                            return false;
                        }
                    });
                    View i_station_navigation_layout = holder.get(R.id.i_station_navigation_layout);
                    i_station_navigation_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // There are three cases: location services off shows the dialog;
                            // services on but no stored fix only requests one, which reloads the
                            // list when it arrives, so the user taps again to navigate; otherwise
                            // navigation starts.
                            if (!PermissionUtil.isLocationEnabled(CollectListActivity.this)) {
                                dialogLocation.show();
                            } else if (location == null) {
                                mLocationClient.startLocation();//启动定位
                            } else {//开始导航
                                // The button stays unclickable for three seconds so quick repeat
                                // taps cannot open the route page twice.
                                v.setClickable(false);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        v.setClickable(true);
                                    }
                                }, 3000);
                                // The route starts at the stored fix and ends at the station's
                                // latitude and longitude, using its name as the label, for
                                // driving.
                                Poi start = new Poi("我的位置", new LatLng(location.getLatitude(), location.getLongitude()), "我的位置");
                                Poi end = new Poi(ValueUtils.getString(itemData.get("name")), new LatLng(ValueUtils.getDouble(itemData.get("latitude")),
                                        ValueUtils.getDouble(itemData.get("longitude"))), ValueUtils.getString(itemData.get("name")));
                                AmapNaviPage.getInstance().showRouteActivity(CollectListActivity.this, new AmapNaviParams(start, null, end, AmapNaviType.DRIVER), null);
                            }
                        }
                    });
                }
            }
        };
        // The adapter is attached before the refresh listener is registered. Turning off load-more
        // leaves pull-to-refresh as the only gesture that reloads.
        recyclerView.setAdapter(adapter);
        recyclerView.setPullLoadEnable(false);
        recyclerView.setOnRefreshListener(this);
    }

    /**
     * type 0 adds a favourite and type 1 removes one, as the toasts show. Every outcome path calls
     * setCollectParking, so the guard flag is always released after the delay.
     */
    private void collectPark(String parkUUID, int type) {//收藏、取消收藏
        // A request already running, or one finished less than three seconds ago, makes this call
        // do nothing.
        if (isCollectParking) return;
        isCollectParking = true;
        // Kept in disposableCollect rather than the inherited disposable, so the unSubscribe call
        // in collectList leaves a running remove request alone.
        disposableCollect = Network.create("https://gw.example")
                .collectPark(parkUUID, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> body) {
                        switch (type) {
                            case 0:
                                toastGo("收藏成功", Toast.LENGTH_SHORT);
                                break;
                            case 1:
                                toastGo("取消收藏成功", Toast.LENGTH_SHORT);
                                break;
                        }
                        // Reloads the list so a removed station leaves it. Without a stored fix,
                        // this only starts a location request, and the reload follows when the fix
                        // arrives.
                        onRefresh();
                        setCollectParking();
                    }

                    @Override
                    public void onFail(Map<String, Object> body) {
                        super.onFail(body);
                        setCollectParking();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        setCollectParking();
                    }
                });
    }

    /**
     * Clears the flag after a three-second delay, not at once, so taps just after a finished
     * request are still ignored.
     */
    private void setCollectParking() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isCollectParking = false;
            }
        }, 3000);
    }

    /**
     * longitude and latitude are null when no fix is known. The previous load is unsubscribed
     * first, and the new one is stored in the inherited disposable.
     */
    private void collectList(Double longitude, Double latitude) {
        unSubscribe();
        disposable = Network.create("https://gw.example")
                .collectParkListDetail(longitude, latitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> body) {
                        // Ends the pull-to-refresh indicator whether the load came from a pull or
                        // not.
                        recyclerView.setPullLoadMoreCompleted();
                        // If there is no result entry, this falls back to an empty list, so the
                        // no-content layout is shown and the rows are cleared.
                        List<Map<String, Object>> result = ValueUtils.getValue(body.get("result"), new ArrayList<Map<String, Object>>());
                        if (result.size() > 0) {
                            setNoContentLayoutVisibility(false);
                        } else {
                            setNoContentLayoutVisibility(true);
                        }
                        // Rows are rebuilt from scratch each time, so the list always mirrors the
                        // latest server response.
                        mData.clear();
                        for (Map<String, Object> stringObjectMap : result) {
                            AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                            adapterTypeBean.setType(0);
                            adapterTypeBean.setData(stringObjectMap);
                            mData.add(adapterTypeBean);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Map<String, Object> body) {
                        recyclerView.setPullLoadMoreCompleted();
                        // On failure the rows already shown are kept. The no-content layout
                        // appears only if nothing was loaded before.
                        if (mData.size() > 0) {
                            setNoContentLayoutVisibility(false);
                        } else {
                            setNoContentLayoutVisibility(true);
                        }
                        super.onFail(body);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network error is handled like a failed body: the indicator stops and
                        // any existing rows stay.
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

    /**
     * The client runs in one-shot mode and asks for the latest fix. Each startLocation call
     * therefore brings one listener callback, and every callback reloads the list.
     */
    private void initLocation() {
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aLocation) {
                // A fix is stored for navigation and refresh; a failed one (error code other than
                // 0) is not. Either way the list reloads, with coordinates once there is a fix.
                if (aLocation.getErrorCode() == 0) location = aLocation;
                collectList(location == null ? null : location.getLongitude(), location == null ? null : location.getLatitude());
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Without one-shot mode the client would keep delivering fixes, and each fix would reload
        // the list again.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the remove request's callbacks from running after the activity is
        // destroyed. After that, the location client is released before the base class cleans up.
        if (disposableCollect != null) disposableCollect.dispose();
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (location == null) {
            mLocationClient.startLocation();//启动定位
        } else {
            collectList(location.getLongitude(), location.getLatitude());
        }
    }
}
