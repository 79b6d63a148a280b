/*
 * Shows one charging station's details for the uuid passed in the intent. A one-off location fix
 * triggers parkOne, whose result fills the header (image, name, favourite icon, address and
 * distance), the tag list and the three tab fragments. The shared data map keeps the latest
 * station result, and the navigation click later reads the route destination from it. The
 * favourite icon beside the name toggles through collectPark, which is guarded by isCollectParking
 * and has its own disposable. A scanned pile code is stored in pileNum and sent to beginCharge,
 * which opens the charge confirmation screen; a matching EventBus event retries that call while
 * pileNum is still set.
 */
package com.braviria.rycdkh.ui.station;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.bertsir.zbar.QrManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.adapter.TabFragmentPagerAdapter;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.base.BaseFragment;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.fragment.station.StationDetails0Fragment;
import com.braviria.rycdkh.fragment.station.StationDetails1Fragment;
import com.braviria.rycdkh.fragment.station.StationDetails2Fragment;
import com.braviria.rycdkh.glide.RoundCornersTransformation;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.ScanCodeActivity;
import com.braviria.rycdkh.ui.scan.ConfirmChargeActivity;
import com.braviria.rycdkh.utils.DensityUtil;
import com.braviria.rycdkh.utils.PermissionUtil;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.FlowLayoutManager;
import com.braviria.rycdkh.widget.WarnDialogView;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "uuid" intent extra and sent with every parkOne request; it is null when the
     * extra is absent.
     */
    private String uuid;
    /**
     * Cleared and refilled in place after each successful load. Until the first load it is empty,
     * so the navigation click finds no name or coordinates in it.
     */
    private Map<String, Object> data = new HashMap<>(); //场站详情数据
    /**
     * Stays -1 until the first load. The touch handler only acts on 0 or 1, so with any other
     * value a tap on the icon does nothing.
     */
    private int isCollect = -1;  //是否收藏  0=未收藏，1=已收藏

    private TabLayout mTabLayout;
    //设置选项卡
    private String[] titles = {"详情", "直流桩", "交流桩"};
    /**
     * The same instance is handed to pagerAdapter, so initData can refill it and then notify the
     * adapter.
     */
    private SparseArray<BaseFragment> mFragments = new SparseArray<>();
    private ViewPager viewPager;
    private TabFragmentPagerAdapter pagerAdapter;
    private TabLayout.OnTabSelectedListener onTabSelectedListener;

    private ImageView ivImage;
    private TextView tvCollectName;
    private TextView tvAddress;
    private TextView tvDistance;
    private View vLayout;  //导航

    private XRecyclerView recyclerView;
    private XRecyclerView.XRecyclerViewAdapter adapter;
    private List<AdapterTypeBean> mData = new ArrayList<>();

    private AMapLocation location;
    private AMapLocationClient mLocationClient;  //定位

    private WarnDialogView dialogLocation; //定位服务
    /**
     * Holds the last scanned code until beginCharge succeeds and clears it to "". While it is
     * non-empty, onMessageEvent can retry the request.
     */
    private String pileNum;
    /**
     * Set when a favourite request starts and reset three seconds after it finishes, so taps in
     * between are ignored.
     */
    private boolean isCollectParking = false;
    // The favourite request, kept apart from the station load so that neither cancels the other
    private Disposable disposableCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra("uuid");
        // Unregistered in onDestroy; the handler runs on the main thread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_station_details);
        initView();
        initDialogViewLocation();
        initLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible, another one-off fix is requested, and its
        // listener reloads the station details. On the first start this comes after the request
        // already made in initLocation.
        mLocationClient.startLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Acts only on events named "ConsumerNext" and only while a scanned code is still pending.
        // For example, pileNum "" after a successful charge lookup means nothing is retried.
        if (event.getRefreshName().equals("ConsumerNext") && !StringUtils.isEmpty(pileNum)) {
            beginCharge(pileNum);
        }
    }

    @Override
    public void onDestroy() {
        //解除特定的Listener
        mTabLayout.removeOnTabSelectedListener(onTabSelectedListener);
        EventBus.getDefault().unregister(this);
        if (disposableCollect != null) disposableCollect.dispose();
        // Releases the location client created in initLocation.
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    private void initDialogViewLocation() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm, null);
        final TextView tvTitle = dialogView.findViewById(R.id.dialog_warn_title_tv);
        final TextView tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        final TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        tvTitle.setText("提醒");
        tvContent.setText(getString(R.string.dwfw));
        tvConfirm.setText("知道了");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogLocation.dismiss();
            }
        });
        // onClick shows this dialog when location services are off; its confirm button only
        // dismisses it.
        dialogLocation = new WarnDialogView(this, dialogView, true, true);
    }

    private void initView() {
        initToolbar("场站详情", findViewById(R.id.toolbar));
        vLayout = findViewById(R.id.a_station_navigation_layout);
        vLayout.setOnClickListener(this);
        findViewById(R.id.a_station_details_scan_iv).setOnClickListener(this);

        viewPager = findViewById(R.id.a_station_details_ViewPager);
        //配置适配器
        pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
        viewPager.setAdapter(pagerAdapter);
        //设置当前条目为0
        viewPager.setCurrentItem(0);
        // With three titles the limit is 3 - 1 = 2, so every fragment stays alive whichever page
        // is shown.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        //配置选项卡
        mTabLayout = findViewById(R.id.a_station_details_TabLayout);
        for (String title : titles) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }
        //选项卡选择监听
        onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                viewPager.setCurrentItem(tabPosition);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);

        ivImage = findViewById(R.id.a_station_imageUrl_tv);
        tvCollectName = findViewById(R.id.a_station_name_tv);
        tvAddress = findViewById(R.id.a_station_address_tv);
        tvDistance = findViewById(R.id.a_station_distance_tv);

        //标签
        recyclerView = findViewById(R.id.a_station_details_recyclerView);
        // Tags are short chips, so a flow layout wraps them across lines.
        recyclerView.setLayoutManager(new FlowLayoutManager(this, true));
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData
                , new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean bean, int position) {
            }
        }, R.layout.item_station_tag) {
            @Override
            public void onBindViewHolder(XViewHolder viewHolder, AdapterTypeBean bean, int position) {
                Map<String, Object> datum = bean.getData();
                // Only type 0 beans get a label. parkOne only ever creates type 0 beans.
                if (bean.getType() == 0) {
                    TextView tvName = viewHolder.getTextView(R.id.i_station_tag_tv);
                    // Tag codes 1 to 4 each map to their own label. Any other value, such as 0 or
                    // 7, shows the default label.
                    switch (ValueUtils.getInt(datum.get("tag"))) {
                        case 1:
                            tvName.setText("地上");
                            break;
                        case 2:
                            tvName.setText("地下");
                            break;
                        case 3:
                            tvName.setText("露天");
                            break;
                        case 4:
                            tvName.setText("充电限免");
                            break;
                        default:
                            tvName.setText("无免停");
                            break;
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // The tag list is filled only by parkOne, so pull-to-refresh and load-more are both turned
        // off.
        recyclerView.setPullRefreshEnable(false);
        recyclerView.setPullLoadEnable(false);
    }

    private void initLocation() { //定位
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                location = aMapLocation;
                // Every fix reloads the station, because the server takes the current coordinates
                // to work out the distance.
                parkOne(location.getLongitude(), location.getLatitude());
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();  //定位一次，不取缓存
        // A single fix, and with setOnceLocationLatest the newest one rather than a cached result,
        // so the client stops after one callback per startLocation.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    private void initData() {
        // Runs after every successful load, replacing all three fragments with instances built
        // from the fresh data.
        mFragments.clear();
        mFragments.put(0, StationDetails0Fragment.newInstance(data));
        // The pile tabs get only the pileParkId string, not the whole station map.
        mFragments.put(1, StationDetails1Fragment.newInstance(ValueUtils.getString(data.get("pileParkId"))));
        mFragments.put(2, StationDetails2Fragment.newInstance(ValueUtils.getString(data.get("pileParkId"))));
        pagerAdapter.notifyDataSetChanged();
    }

    private void parkOne(double longitude, double latitude) {  //根据当前位置获取场站详情
        // The station load and beginCharge both store their subscription in the same inherited
        // disposable field, and each calls unSubscribe before replacing it.
        unSubscribe();
        disposable = Network.create("https://gw.example").parkOne(longitude, latitude, uuid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ConsumerNext<Map<String, Object>>(this) {
                            @Override
                            public void onSuccess(Map<String, Object> map) {
                                // A missing or non-map "result" falls back to an empty map, so
                                // every field below takes its ValueUtils default.
                                Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                                data.clear();
                                data.putAll(result);  //更新数据
                                initData();
                                RoundCornersTransformation transformation = new RoundCornersTransformation(StationDetailsActivity.this
                                        , DensityUtil.dp2px(StationDetailsActivity.this, 4), RoundCornersTransformation.CornerType.ALL);
                                Glide.with(StationDetailsActivity.this)
                                        .load(ValueUtils.getString(result.get("imageUrl")))
                                        .placeholder(R.mipmap.ic_gray_station)  //占位图
                                        .error(R.mipmap.ic_gray_station)  //错误图
                                        .transform(transformation)
                                        .into(ivImage);
                                tvCollectName.setText(ValueUtils.getString(result.get("name")));
                                // The value from the server decides which icon shows. Any value
                                // other than 0 or 1 leaves the icon unchanged.
                                isCollect = ValueUtils.getInt(result.get("isCollect"));
                                switch (isCollect) {
                                    case 1:
                                        tvCollectName.setCompoundDrawablesWithIntrinsicBounds(null, null
                                                , getResources().getDrawable(R.mipmap.ic_collect_orange), null);
                                        break;
                                    case 0:
                                        tvCollectName.setCompoundDrawablesWithIntrinsicBounds(null, null
                                                , getResources().getDrawable(R.mipmap.ic_collect_gray), null);
                                        break;
                                }
                                // The listener is set again on each load and captures that load's
                                // result, so a toggle always uses the latest station uuid.
                                tvCollectName.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent event) {
                                        // Index 2 is the right-hand compound drawable, which holds
                                        // the favourite icon.
                                        if (tvCollectName.getCompoundDrawables()[2] == null) {
                                            return false;  //没有图片则不处理
                                        } else {
                                            // Only a tap (the finger lifting) on the icon area at
                                            // the right edge toggles the favourite; the other
                                            // events there are only consumed.
                                            if (event.getX() > tvCollectName.getWidth()
                                                    - tvCollectName.getCompoundDrawables()[2].getBounds().width()) {
                                                // DOWN and MOVE events on the icon are consumed so
                                                // the touch stays with this view; only ACTION_UP
                                                // sends the request.
                                                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                                                // isCollect becomes the request type: 1 (already a
                                                // favourite) sends 1 to cancel, and 0 sends 0 to
                                                // add.
                                                switch (isCollect) {
                                                    case 1:
                                                        collectPark(ValueUtils.getString(result.get("uuid")), 1);
                                                        break;
                                                    case 0:
                                                        collectPark(ValueUtils.getString(result.get("uuid")), 0);
                                                        break;
                                                }
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        }
                                    }
                                });
                                tvAddress.setText(ValueUtils.getString(result.get("address")));
                                // The distance is taken as kilometres. For example, 2.46 goes to
                                // toDecimal with one digit plus "km", 0.35 becomes 350 with zero
                                // digits plus "m", and exactly 0 shows "无".
                                double distance = ValueUtils.getDouble(result.get("distance"));
                                String strDistance = "";
                                if (distance == 0) {
                                    strDistance = "无";
                                } else {
                                    if (distance >= 1) {
                                        strDistance = ValueUtils.toDecimal(distance, 1) + "km";
                                    } else {
                                        strDistance = ValueUtils.toDecimal(distance * 1000, 0) + "m";
                                    }
                                }
                                tvDistance.setText(strDistance);

                                // The tag field is a comma-separated list. For example, "1,3"
                                // yields two chips labelled 地上 and 露天, and an empty string leaves
                                // the list cleared with no chips.
                                String strTag = ValueUtils.getString(result.get("tag"));
                                mData.clear();
                                if (!StringUtils.isEmpty(strTag)) {
                                    String[] listTag = strTag.split(",");
                                    for (String tag : listTag) {
                                        int tagInt = ValueUtils.getInt(tag);
                                        AdapterTypeBean tagBean = new AdapterTypeBean();
                                        tagBean.setType(0);
                                        Map<String, Object> tagData = new HashMap<>();
                                        tagData.put("tag", tagInt);
                                        tagBean.setData(tagData);
                                        mData.add(tagBean);
                                    }
                                }
                                // Refreshes the tag list even when it became empty, so tags from a
                                // previous load disappear.
                                adapter.notifyDataSetChanged();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Any request error only shows a toast; the header and tabs keep
                                // whatever the previous load put there.
                                toastGo("网络错误", Toast.LENGTH_SHORT);
                            }
                        }
                );
    }

    /**
     * The caller passes the current isCollect value, so 0 adds the station and 1 removes it.
     */
    private void collectPark(String uuid, final int type) {  //收藏停车场 0=收藏，1=取消收藏
        // A second tap while a request is pending, or within three seconds after it, is dropped.
        if(isCollectParking){
            return;
        }
        isCollectParking=true;
        disposableCollect = Network.create("https://gw.example").collectPark(uuid, type)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                               @Override
                               public void onSuccess(Map<String, Object> map) {
                                   // The icon and isCollect are updated locally from the request
                                   // type rather than by reloading the station.
                                   switch (type) {
                                       case 0:
                                           toastGo("收藏成功", Toast.LENGTH_SHORT);
                                           tvCollectName.setCompoundDrawablesWithIntrinsicBounds(null, null
                                                   , getResources().getDrawable(R.mipmap.ic_collect_orange), null);
                                           isCollect=1;
                                           break;
                                       case 1:
                                           toastGo("取消收藏成功", Toast.LENGTH_SHORT);
                                           tvCollectName.setCompoundDrawablesWithIntrinsicBounds(null, null
                                                   , getResources().getDrawable(R.mipmap.ic_collect_gray), null);
                                           isCollect=0;
                                           break;
                                   }
                                   setCollectParking();
                               }

                               @Override
                               public void onFail(Map<String, Object> map) {
                                   super.onFail(map);
                                   // The guard is released on a server-side failure as well, after
                                   // the base class handles it.
                                   setCollectParking();
                               }
                           }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        setCollectParking();
                    }
                }
                );
    }

    private void setCollectParking() {
        // A no-argument Handler binds to the current thread's looper. Callbacks are observed on
        // the main thread, so the flag resets there after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isCollectParking=false;
            }
        }, 3000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_station_navigation_layout://导航
                // The route needs a device location, so the warning dialog shows when location
                // services are off.
                if (!PermissionUtil.isLocationEnabled(this)) {
                    dialogLocation.show();
                    return;
                }
                // A null location and a fix at 0,0 are both treated as no position yet.
                double latitude = location == null ? 0 : location.getLatitude();
                double longitude = location == null ? 0 : location.getLongitude();
                if (latitude == 0 && longitude == 0) {
                    // A new one-off fix is requested; its listener also reloads the station
                    // details.
                    mLocationClient.startLocation();  //再次定位
                    toastGo("正在获取位置信息", Toast.LENGTH_SHORT);
                } else {
                    // The navigation button is disabled for three seconds so a double tap cannot
                    // open the route screen twice.
                    vLayout.setClickable(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vLayout.setClickable(true);
                        }
                    }, 3000);
                    Poi start = new Poi("我的位置", new LatLng(latitude, longitude), "我的位置");
                    // The destination comes from the last loaded station data. Before any load,
                    // the name is taken from an empty map and the coordinates fall back to
                    // ValueUtils defaults.
                    Poi end = new Poi(ValueUtils.getString(data.get("name")), new LatLng(ValueUtils.getDouble(data.get("latitude")), ValueUtils.getDouble(data.get("longitude"))), ValueUtils.getString(data.get("name")));
                    // Opens the AMap route page in driving mode with no waypoints between start
                    // and end.
                    AmapNaviPage.getInstance().showRouteActivity(this, new AmapNaviParams(start, null, end, AmapNaviType.DRIVER), null);
                }
                break;
            case R.id.a_station_details_scan_iv://扫码
                // The scanner reuses the configuration and activity class from ScanCodeActivity.
                QrManager.getInstance().init(ScanCodeActivity.qrConfig)
                        .startScan(this, new QrManager.OnScanResultCallback() {
                            @Override
                            public void onScanSuccess(String result) {
                                // The code is stored before the request, so a later "ConsumerNext"
                                // event can retry it.
                                pileNum = result;
                                beginCharge(result);
                            }
                        }, ScanCodeActivity.class);
                break;
        }
    }

    private void beginCharge(String pileNum) {  //获取待充电信息
        // This request shares the inherited disposable with parkOne; unSubscribe runs before it is
        // replaced.
        unSubscribe();
        disposable = Network.create("https://gw.example").beginCharge(pileNum)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                               @Override
                               public void onSuccess(Map<String, Object> map) {
                                   // A missing "result" falls back to an empty map, so the extras
                                   // below carry ValueUtils defaults.
                                   Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());

                                   Intent intent = new Intent(StationDetailsActivity.this, ConfirmChargeActivity.class);
                                   intent.putExtra("parkName", ValueUtils.getString(result.get("parkName")));
                                   intent.putExtra("pileNum", ValueUtils.getString(result.get("pileNum")));
                                   intent.putExtra("pileParkNum", ValueUtils.getString(result.get("pileParkNum")));
                                   // pileType is sent as an int, unlike the other three extras,
                                   // which are strings.
                                   intent.putExtra("pileType", ValueUtils.getInt(result.get("pileType")));
                                   startActivity(intent);
                                   // Clearing the field here stops onMessageEvent from starting
                                   // the same charge lookup again.
                                   StationDetailsActivity.this.pileNum = "";
                               }
                           }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network error pileNum is left set, so a later "ConsumerNext" event
                        // can retry the request.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                }
                );
    }


}
