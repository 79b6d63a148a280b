/*
 * Shows charging stations either as map markers or as a scrollable list, filtered by city,
 * distance, district, pile type or a search, and lets the user collect stations, navigate to them
 * and start charging by scanning a code. onCreate builds every view, popup and dialog, and the
 * first device location fix calls loadData. loadData fetches the city and district lists, rebuilds
 * the filter options and calls parkList, whose response refills mData; mData feeds both the list
 * adapter and setMapMarker. Every station query reads the active filter from the shared type and
 * param fields and from the searched-address coordinates, so each popup, search event and dialog
 * sets those fields before calling parkList. The chosen city is kept in App and compared with the
 * located city so the user can be offered a switch.
 */
package com.braviria.rycdkh;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.bertsir.zbar.QrManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.braviria.rycdkh.adapter.BaseListViewAdapter;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.CollectListActivity;
import com.braviria.rycdkh.ui.MeActivity;
import com.braviria.rycdkh.ui.ScanCodeActivity;
import com.braviria.rycdkh.ui.scan.ConfirmChargeActivity;
import com.braviria.rycdkh.ui.station.StationDetailsActivity;
import com.braviria.rycdkh.ui.station.StationSearchActivity;
import com.braviria.rycdkh.utils.DensityUtil;
import com.braviria.rycdkh.utils.OSUtils;
import com.braviria.rycdkh.utils.PermissionUtil;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ToastUtil;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.ButtomDialogView;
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

/**
 * Acts as its own click, pull-to-refresh and load-more listener: a refresh reloads everything
 * through loadData, while load-more only asks parkList for the next station page.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, XRecyclerView.OnRefreshListener, XRecyclerView.LoadMoreListener {

    private TextView tvToolbar, tvTitle1, tvTitle2, tvTitle3;
    private ImageView ivToolbar, ivTitle, ivMyLocation, ivTitle1, ivTitle2, ivTitle3;
    private EditText etToolbar;
    private PopupWindow window, window1, window2, window3;
    private MyLocationStyle myLocationStyle;
    private MapView mapView;
    private View layout, viewDialogButtom, viewDialogButtomAddress, viewShadow, popupLayout1, popupLayout2, popupLayout3;
    private ButtomDialogView dialogButtom, dialogAddress;
    private XRecyclerView recyclerView;
    /**
     * True while the station list is shown in place of the map; the title icon toggles it and
     * search events set it directly.
     */
    private boolean isStationList = false, isCompareCity = false;
    /**
     * Title and snippet of the searched-address marker and of its bottom sheet, taken from the
     * launch intent or from a search event.
     */
    private String nameAddress = "", addressAddress = "";
    private WarnDialogView dialog, dialogLocation, dialogLocationEnable;
    private TextView tvContent;
    /**
     * The popupData entry marked as the chosen city; cityList builds new entry maps on each load,
     * so the selection is found again by name rather than by reference.
     */
    private Map<String, Object> selectedData;
    private BaseListViewAdapter<Map<String, Object>> popupAdapter, popupAdapter1, popupAdapter2, popupAdapter3;
    /**
     * City entries, each a map holding a name and a status flag; status true draws the row
     * highlighted. The list stays empty until the first city response, and both compareCity and
     * the toolbar tap check for that.
     */
    private List<Map<String, Object>> popupData = new ArrayList<>();
    /**
     * City reported by the most recent location fix; empty until a fix arrives, which zoomToSpan
     * and the switch dialog rely on.
     */
    private String city = "";
    /**
     * A refresh sets these to 1000 and 1, and each successful response advances pageNum by one.
     * Load-more only runs after a response has set hasNextPage, so it always asks for page 2, 3
     * and so on with a size of 1000.
     */
    private int pageSize = 10, pageNum = 1;
    /**
     * Distance, district and pile-type options in that order. Each pick clears the status of all
     * three lists before marking one entry, so at most one filter option is highlighted at a time.
     */
    private List<Map<String, Object>> popupData1 = new ArrayList<>(), popupData2 = new ArrayList<>(), popupData3 = new ArrayList<>();
    /**
     * Subscriptions for the city and district requests; unSubscribeNew disposes all three fields.
     */
    private Disposable disposable0, disposable1, disposable2;
    /**
     * Station rows shown by the list adapter; the station at index i is drawn as the marker whose
     * zIndex is i + 1.
     */
    private List<AdapterTypeBean> mData = new ArrayList<>();
    private XRecyclerView.XRecyclerViewAdapter adapter;
    private boolean hasNextPage;
    /**
     * longitude and latitude hold the device position, seeded with default coordinates in onCreate
     * and overwritten by each my-location change. The Address pair holds the searched address,
     * where 0 means none, and queries and camera moves then fall back to the device position.
     */
    private double longitude, latitude, longitudeAddress, latitudeAddress;
    /**
     * Only the first my-location change triggers loadData; later changes only update the device
     * coordinates.
     */
    private boolean isFirstLocation = true;
    /**
     * Station markers in mData order, followed by the searched-address marker when one exists; the
     * bottom sheets walk this list to hide info windows.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Together with type, encodes the filter sent to parkList: type null means none, 0 is a
     * keyword search with param as the word, 1 is a radius with param in km, 2 is a district with
     * param as its name, and 3 is a pile type with param 0 for free DC and 1 for free AC.
     */
    private Object param;
    private Integer type;
    /**
     * Pile number from the last scan, kept until beginCharge succeeds so that a ConsumerNext event
     * can retry the charge.
     */
    private String pileNum;
    /**
     * Set while a collect request is running and cleared 3000 ms after it finishes, so taps on the
     * collect icon in that window are ignored.
     */
    private boolean isCollectParking = false;
    private AMapLocationClient mLocationClient;
    private AMap aMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for EventBus so that search results, logout and ConsumerNext events reach
        // onMessageEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // The extras are read before setContentView and initView because initView fills the search
        // field from type and param. Missing coordinates come back as 0, which means no searched
        // address.
        longitudeAddress = getIntent().getDoubleExtra("longitude", 0);
        latitudeAddress = getIntent().getDoubleExtra("latitude", 0);
        nameAddress = getIntent().getStringExtra("name");
        addressAddress = getIntent().getStringExtra("address");
        param = getIntent().getStringExtra("param");
        // getIntExtra falls back to -1 when no type is given, and that is turned into null,
        // meaning no filter.
        type = getIntent().getIntExtra("type", -1);
        if (type == -1) type = null;
        // Default device coordinates, used by queries and camera moves until the first location
        // fix replaces them.
        longitude = 120.219375416;
        latitude = 30.2592444615;
        setContentView(R.layout.activity_main);
        // The order matters: initView and the popup setups look up the views used later,
        // initMapView must create aMap before initLocation registers a listener on it, and
        // initLocation must create the client that requestPermission starts.
        initView();
        initDialogViewLocation();
        initDialogViewLocationEnable();
        initPopupWindow();
        initDialogView();
        initButtomDialog();
        initButtomDialogAddress();
        initPopupWindow1();
        initPopupWindow2();
        initPopupWindow3();
        initMapView(savedInstanceState);
        initLocation();
        // With false, location starts only if permission is already granted; launching the screen
        // never shows a permission prompt.
        requestPermission(false);

        //根据传入的类型切换地图或列表
        if (type == null) {
            mapView.setVisibility(View.VISIBLE);
            ivMyLocation.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            isStationList = false;
            ivTitle.setImageResource(R.mipmap.ic_black_listbox);
        } else if (type == 0) {
            mapView.setVisibility(View.INVISIBLE);
            ivMyLocation.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            isStationList = true;
            ivTitle.setImageResource(R.mipmap.ic_black_location);
        } else if (type == 1) {
            // A type 1 launch forces a 5 km radius and replaces any string param. The first
            // location fix then highlights the matching "5km" option.
            param = 5;
            mapView.setVisibility(View.VISIBLE);
            ivMyLocation.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            isStationList = false;
            ivTitle.setImageResource(R.mipmap.ic_black_listbox);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards the state so that MapView can restore itself when it gets onCreate with this
        // bundle.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes any station sheet left open when the screen stopped, and re-enables the
        // my-location layer that onStop turned off.
        dialogButtom.dismiss();
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
    }

    @Override
    protected void onStop() {
        // Stops the location client and the my-location layer while the screen is not visible;
        // onStart turns the layer back on.
        mLocationClient.stopLocation();
        aMap.setMyLocationEnabled(false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent messageEvent) {
        // A logout event opens the login screen, clears every stored account value in App and
        // finishes this screen.
        if (messageEvent.getRefreshName().equals("SystemSetupActivity_Exit")) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.putExtra("isFirstLogin", true);
            startActivity(intent);

            App.setLoginUserPassword("");
            App.setLoginToken("");
            App.setChargeCard("");
            App.setGroupChargeCard("");
            App.setAccount("");
            App.setName("");
            App.setGroupName("");
            App.setUuid("");
            App.setExpiredTime("");
            App.setStatus(-1);
            finish();
        } else if (messageEvent.getRefreshName().startsWith("StationSearchActivity_")) {
            // The expected layout is StationSearchActivity_lon_lat_name_address_param_searchType.
            // At least seven '_' separated parts are required (the last may be empty), and none of
            // the fields may contain '_' themselves.
            String[] ss = messageEvent.getRefreshName().split("_", -1);
            // Coordinates that fail to parse become 0, which later code treats as having no
            // searched address.
            longitudeAddress = ValueUtils.getDouble(ss[1], 0);
            latitudeAddress = ValueUtils.getDouble(ss[2], 0);
            nameAddress = ss[3].trim();
            addressAddress = ss[4].trim();
            param = ss[5].trim();
            //重置popupWindow
            for (Map<String, Object> data : popupData1) {
                data.put("status", false);
            }
            for (Map<String, Object> data : popupData2) {
                data.put("status", false);
            }
            for (Map<String, Object> data : popupData3) {
                data.put("status", false);
            }
            type = null;
            tvTitle1.setText("全市");
            tvTitle2.setText("行政区");
            tvTitle3.setText("所有桩");
            etToolbar.setText("");

            String searchType = ss[6].trim();
            if (!StringUtils.isEmpty(searchType)) {
                // A search type that cannot be parsed gives -1 and ends up as null. Any other
                // number stays in type and leaves the views as they were.
                type = ValueUtils.getInt(ss[6].trim(), -1);
                if (type == 0) {
                    String word = ValueUtils.getString(param);
                    if (!StringUtils.isEmpty(word)) etToolbar.setText(word);
                    mapView.setVisibility(View.INVISIBLE);
                    ivMyLocation.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    isStationList = true;
                    ivTitle.setImageResource(R.mipmap.ic_black_location);
                } else if (type == 1) {
                    // The radius is forced to 5 and the option whose id equals the Integer 5, the
                    // "5km" entry, is highlighted.
                    param = 5;
                    for (Map<String, Object> data : popupData1) {
                        if (ValueUtils.getInt(data.get("id")).equals(param)) {
                            data.put("status", true);
                            tvTitle1.setText(ValueUtils.getString(data.get("name")));
                        }
                    }
                    mapView.setVisibility(View.VISIBLE);
                    ivMyLocation.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    isStationList = false;
                    ivTitle.setImageResource(R.mipmap.ic_black_listbox);
                } else if (type == -1) {
                    type = null;
                }
            } else {
                // An empty search type shows the map with no filter other than the searched
                // address.
                mapView.setVisibility(View.VISIBLE);
                ivMyLocation.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                isStationList = false;
                ivTitle.setImageResource(R.mipmap.ic_black_listbox);
            }

            //刷新列表
            parkList(true);
        } else if (messageEvent.getRefreshName().equals("ConsumerNext")) {
            // A ConsumerNext event reloads all data and, if a scanned pile number is still
            // pending, asks to start charging again.
            loadData();
            if (!StringUtils.isEmpty(pileNum)) {
                beginCharge(pileNum);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the city and district requests, then releases the location client and MapView
        // before unregistering from EventBus.
        unSubscribeNew();
        mLocationClient.onDestroy();
        mapView.onDestroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void unSubscribeNew() {
        if (disposable0 != null && !disposable0.isDisposed()) {
            disposable0.dispose();
        }
        if (disposable1 != null && !disposable1.isDisposed()) {
            disposable1.dispose();
        }
        if (disposable2 != null && !disposable2.isDisposed()) {
            disposable2.dispose();
        }
    }

    /**
     * Reloads everything for the current App city. unSubscribeNew disposes the earlier city and
     * district requests first, so an old response is not delivered into the lists rebuilt below.
     */
    private void loadData() {
        unSubscribeNew();
        cityList();

        //距离
        popupData1.clear();
        Map<String, Object> map = new HashMap<>();
        map.put("id", 0);
        map.put("name", "全市");
        map.put("status", false);
        popupData1.add(map);
        Map<String, Object> map1 = new HashMap<>();
        map1.put("id", 1);
        map1.put("name", "1km");
        map1.put("status", false);
        popupData1.add(map1);
        Map<String, Object> map2 = new HashMap<>();
        map2.put("id", 3);
        map2.put("name", "3km");
        map2.put("status", false);
        popupData1.add(map2);
        Map<String, Object> map3 = new HashMap<>();
        map3.put("id", 5);
        map3.put("name", "5km");
        map3.put("status", false);
        popupData1.add(map3);
        Map<String, Object> map4 = new HashMap<>();
        map4.put("id", 10);
        map4.put("name", "10km");
        map4.put("status", false);
        popupData1.add(map4);
        Map<String, Object> map5 = new HashMap<>();
        map5.put("id", 20);
        map5.put("name", "20km");
        map5.put("status", false);
        popupData1.add(map5);
        popupAdapter1.notifyDataSetChanged(popupData1);

        //行政区域
        districtList();

        //桩类型
        popupData3.clear();
        Map<String, Object> map8 = new HashMap<>();
        map8.put("id", 0);
        map8.put("name", "所有桩");
        map8.put("status", false);
        popupData3.add(map8);
        Map<String, Object> map9 = new HashMap<>();
        map9.put("id", 1);
        map9.put("name", "直流桩空闲");
        map9.put("status", false);
        popupData3.add(map9);
        Map<String, Object> map10 = new HashMap<>();
        map10.put("id", 2);
        map10.put("name", "交流桩空闲");
        map10.put("status", false);
        popupData3.add(map10);

        popupAdapter3.notifyDataSetChanged(popupData3);

        // The station query starts right away and does not wait for the city or district
        // responses.
        parkList(true);
    }

    private void cityList() {
        // Loads the list of selectable cities into the city dropdown and restores the highlighted
        // selection.
        disposable0 = Network.create("https://gw.charging.example")
                .cityList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> dataMap) {
                        // The result is expected to be a list of city names; a missing value gives
                        // an empty list and therefore an empty dropdown.
                        List<String> list = ValueUtils.getValue(dataMap.get("result"), new ArrayList<String>());
                        popupData.clear();
                        for (int i = 0; i < list.size(); i++) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("name", list.get(i));
                            data.put("status", false);
                            popupData.add(data);
                        }
                        if (popupData.size() > 0) {
                            // On the first load the entry equal to the App city is selected, or
                            // the first entry when App has no city; if the App city is not in the
                            // list, nothing is selected. On later loads the entries are new maps,
                            // so the existing selection is marked again by name.
                            if (selectedData == null) {
                                if (StringUtils.isEmpty(App.getCity())) {
                                    selectedData = popupData.get(0);
                                    popupData.get(0).put("status", true);
                                } else {
                                    for (Map<String, Object> data : popupData) {
                                        if (App.getCity().equals(data.get("name"))) {
                                            selectedData = data;
                                            data.put("status", true);
                                        }
                                    }
                                }
                            } else {
                                for (Map<String, Object> data : popupData) {
                                    if (ValueUtils.getString(selectedData.get("name")).equals(data.get("name")))
                                        data.put("status", true);
                                }
                            }
                        }
                        popupAdapter.notifyDataSetChanged(popupData);

                        //判断如果当前地图所在的城市不是定位城市就弹框提示是否修改
                        if (isCompareCity) {
                            String currentCity = tvToolbar.getText().toString().trim();
                            if (!StringUtils.isEmpty(city)) {
                                if (compareCity(currentCity, city)) {
                                    String content = "检测到当前定位城市为" + city + "，是否由" + currentCity + "切换到" + city + "？";
                                    tvContent.setText(content);
                                    dialog.show();
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void districtList() {
        // The whole-city entry with id 0 is added before the request, so it is present even if the
        // request fails. Server names get ids 1 to n in order; for example, ["A","B"] gives ids 1
        // and 2.
        popupData2.clear();
        Map<String, Object> map7 = new HashMap<>();
        map7.put("id", 0);
        map7.put("name", "全市");
        map7.put("status", false);
        popupData2.add(map7);

        disposable1 = Network.create("https://gw.charging.example")
                .districtList(App.getCity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> dataMap) {
                        List<String> list = ValueUtils.getValue(dataMap.get("result"), new ArrayList<String>());
                        for (int i = 0; i < list.size(); i++) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", i + 1);
                            map.put("name", list.get(i));
                            map.put("status", false);
                            popupData2.add(map);
                        }
                        popupAdapter2.notifyDataSetChanged(popupData2);
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        // The failure paths still refresh the adapter, so the dropdown shows at
                        // least the whole-city entry.
                        popupAdapter2.notifyDataSetChanged(popupData2);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        popupAdapter2.notifyDataSetChanged(popupData2);
                    }
                });
    }

    /**
     * Queries stations with the current filter. A refresh restarts at page 1 with a size of 1000,
     * so one response holds enough stations to put on the map, while load-more appends the next
     * page.
     */
    private void parkList(final boolean refresh) {
        if (refresh) {
            pageSize = 1000;//一次性查完所有的桩，获取地图标点
            pageNum = 1;
        }
        // parkList, collectPark and beginCharge all keep their subscription in the same inherited
        // disposable field, and each calls unSubscribe() before reassigning it.
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .parkList(pageSize, pageNum, App.getCity(), longitudeAddress == 0 ? longitude : longitudeAddress, latitudeAddress == 0 ? latitude : latitudeAddress, type, param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> dataMap) {
                        // Stops the pull or load indicator; the failure and error paths below do
                        // the same.
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String, Object> map = ValueUtils.getValue(dataMap.get("result"), new HashMap<String, Object>());
                        hasNextPage = ValueUtils.getBoolean(map.get("hasNextPage"));
                        // pageNum only advances on success, so a failed load-more asks for the
                        // same page again.
                        pageNum = pageNum + 1;
                        List<Map<String, Object>> list = ValueUtils.getValue(map.get("list"), new ArrayList<Map<String, Object>>());
                        // A refresh replaces the rows, while load-more appends to them.
                        if (refresh) mData.clear();
                        for (Map<String, Object> data : list) {
                            AdapterTypeBean bean = new AdapterTypeBean();
                            bean.setType(0);
                            bean.setData(data);
                            mData.add(bean);
                        }
                        adapter.notifyDataSetChanged();
                        // Shows "no charging station in this area" for any empty page, including
                        // an empty load-more page.
                        if (list.size() == 0) toastGo("该区域没有充电站", Toast.LENGTH_SHORT);

                        //设置标点
                        setMapMarker();
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        recyclerView.setPullLoadMoreCompleted();
                        super.onFail(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void initButtomDialog() {
        // Bottom sheet for station markers; its single view is refilled on every marker click.
        viewDialogButtom = LayoutInflater.from(this).inflate(R.layout.view_station_map_dialog_buttom, null);
        dialogButtom = new ButtomDialogView(this, viewDialogButtom, true, true, 0f);
        // Marker clicks return false, so the map also shows the clicked marker's info window;
        // dismissing the sheet hides the info windows of all markers.
        dialogButtom.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (Marker marker : markerList) {
                    marker.hideInfoWindow();
                }
            }
        });
    }

    private void initButtomDialogAddress() {
        // Bottom sheet for the own-location and searched-address markers; the name and address
        // views are filled at click time.
        viewDialogButtomAddress = LayoutInflater.from(this).inflate(R.layout.view_station_map_dialog_buttom_addrss, null);
        dialogAddress = new ButtomDialogView(this, viewDialogButtomAddress, true, true, 0f);
        dialogAddress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (Marker marker : markerList) {
                    marker.hideInfoWindow();
                }
            }
        });
    }

    /**
     * Distance dropdown under the first title tab.
     */
    private void initPopupWindow1() {
        tvTitle1 = findViewById(R.id.a_main_title_tv1);
        ivTitle1 = findViewById(R.id.a_main_title_iv1);
        View popupView1 = LayoutInflater.from(this).inflate(R.layout.view_main_popup_window, null, false);
        ListView popupListView = popupView1.findViewById(R.id.view_main_popup_wiindow_listview);
        popupAdapter1 = new BaseListViewAdapter<Map<String, Object>>(popupData1, this, R.layout.item_main_title_popup) {
            @Override
            public void setData(ViewHolder holder, Map<String, Object> item) {
                View itemLayout = holder.get(R.id.i_main_popup_layout);
                ImageView itemIv = holder.getImageView(R.id.i_main_popup_iv);
                TextView tvName = holder.getTextView(R.id.i_main_popup_name_tv);
                tvName.setText(ValueUtils.getString(item.get("name")));
                if (ValueUtils.getBoolean(item.get("status"))) {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.grayBg));
                    itemIv.setVisibility(View.VISIBLE);
                } else {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    itemIv.setVisibility(View.INVISIBLE);
                }
            }
        };
        popupListView.setAdapter(popupAdapter1);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing all three lists keeps only one filter active; the other two tab titles
                // go back to their default labels.
                for (Map<String, Object> data : popupData2) data.put("status", false);
                for (Map<String, Object> data : popupData3) data.put("status", false);
                for (Map<String, Object> data : popupData1) data.put("status", false);
                Map<String, Object> map = popupData1.get(position);
                map.put("status", true);
                tvTitle1.setText(ValueUtils.getString(map.get("name")));
                tvTitle2.setText("行政区");
                tvTitle3.setText("所有桩");

                // Id 0 removes the filter; any other id becomes a radius, so "10km" gives type 1
                // and param 10. The searched address is kept, so the radius is measured around it
                // when one is set.
                int id1 = ValueUtils.getInt(map.get("id"));
                if (id1 == 0) {
                    type = null;
                    param = null;
                } else {
                    type = 1;
                    param = id1;
                }
                etToolbar.setText("");
                parkList(true);
                window1.dismiss();
            }
        });
        // The popup is created focusable, so a tap outside it dismisses it, and the dismiss
        // listener then restores the tab colours and hides the shadow.
        window1 = new PopupWindow(popupView1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window1.setOutsideTouchable(true);
        window1.setTouchable(true);
        window1.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
                tvTitle1.setTextColor(getResources().getColor(R.color.textColor2));
                ivTitle1.setImageResource(R.mipmap.ic_arrow_drop_down_gray);
            }
        });
    }

    /**
     * District dropdown under the second title tab, filled by districtList.
     */
    private void initPopupWindow2() {
        tvTitle2 = findViewById(R.id.a_main_title_tv2);
        ivTitle2 = findViewById(R.id.a_main_title_iv2);
        View popupView2 = LayoutInflater.from(this).inflate(R.layout.view_main_popup_window, null, false);
        ListView popupListView = popupView2.findViewById(R.id.view_main_popup_wiindow_listview);
        popupAdapter2 = new BaseListViewAdapter<Map<String, Object>>(popupData2, this, R.layout.item_main_title_popup) {
            @Override
            public void setData(ViewHolder holder, Map<String, Object> item) {
                View itemLayout = holder.get(R.id.i_main_popup_layout);
                ImageView itemIv = holder.getImageView(R.id.i_main_popup_iv);
                TextView tvName = holder.getTextView(R.id.i_main_popup_name_tv);
                tvName.setText(ValueUtils.getString(item.get("name")));
                if (ValueUtils.getBoolean(item.get("status"))) {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.grayBg));
                    itemIv.setVisibility(View.VISIBLE);
                } else {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    itemIv.setVisibility(View.INVISIBLE);
                }
            }
        };
        popupListView.setAdapter(popupAdapter2);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Map<String, Object> data : popupData1) data.put("status", false);
                for (Map<String, Object> data : popupData3) data.put("status", false);
                for (Map<String, Object> data : popupData2) data.put("status", false);
                Map<String, Object> map = popupData2.get(position);
                map.put("status", true);
                String name = ValueUtils.getString(map.get("name"));
                // Picking the whole-city entry puts the default "行政区" label back on the tab
                // instead of showing the entry's name.
                if ("全市".equals(name)) {
                    tvTitle2.setText("行政区");
                } else {
                    tvTitle2.setText(name);
                }
                tvTitle1.setText("全市");
                tvTitle3.setText("所有桩");

                if (ValueUtils.getInt(map.get("id")) == 0) {
                    type = null;
                    param = null;
                } else {
                    // A district filter sends the district's name as param with type 2.
                    type = 2;
                    param = name;
                }
                // Clears the searched address, so both the query and the camera use the device
                // position.
                longitudeAddress = 0;
                latitudeAddress = 0;
                etToolbar.setText("");
                parkList(true);
                window2.dismiss();
            }
        });
        window2 = new PopupWindow(popupView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window2.setOutsideTouchable(true);
        window2.setTouchable(true);
        window2.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
                tvTitle2.setTextColor(getResources().getColor(R.color.textColor2));
                ivTitle2.setImageResource(R.mipmap.ic_arrow_drop_down_gray);
            }
        });
    }

    /**
     * Pile-type dropdown under the third title tab.
     */
    private void initPopupWindow3() {
        tvTitle3 = findViewById(R.id.a_main_title_tv3);
        ivTitle3 = findViewById(R.id.a_main_title_iv3);
        View popupView3 = LayoutInflater.from(this).inflate(R.layout.view_main_popup_window, null, false);
        ListView popupListView = popupView3.findViewById(R.id.view_main_popup_wiindow_listview);
        popupAdapter3 = new BaseListViewAdapter<Map<String, Object>>(popupData3, this, R.layout.item_main_title_popup) {
            @Override
            public void setData(ViewHolder holder, Map<String, Object> item) {
                View itemLayout = holder.get(R.id.i_main_popup_layout);
                ImageView itemIv = holder.getImageView(R.id.i_main_popup_iv);
                TextView tvName = holder.getTextView(R.id.i_main_popup_name_tv);
                tvName.setText(ValueUtils.getString(item.get("name")));
                if (ValueUtils.getBoolean(item.get("status"))) {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.grayBg));
                    itemIv.setVisibility(View.VISIBLE);
                } else {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    itemIv.setVisibility(View.INVISIBLE);
                }
            }
        };
        popupListView.setAdapter(popupAdapter3);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Map<String, Object> data : popupData1) data.put("status", false);
                for (Map<String, Object> data : popupData2) data.put("status", false);
                for (Map<String, Object> data : popupData3) data.put("status", false);
                Map<String, Object> map = popupData3.get(position);
                map.put("status", true);
                String name = ValueUtils.getString(map.get("name"));
                tvTitle3.setText(name);
                tvTitle1.setText("全市");
                tvTitle2.setText("行政区");

                int id1 = ValueUtils.getInt(map.get("id"));
                // Maps the option id to a filter: 0 clears it, 1 asks for free DC piles and 2 for
                // free AC piles, both with type 3.
                switch (id1) {
                    case 0:
                        type = null;
                        param = null;
                        break;
                    case 1:
                        type = 3;
                        param = 0;
                        break;
                    case 2:
                        type = 3;
                        param = 1;
                        break;
                }
                // As with districts, the searched address is dropped before querying.
                longitudeAddress = 0;
                latitudeAddress = 0;
                etToolbar.setText("");
                parkList(true);
                window3.dismiss();
            }
        });
        window3 = new PopupWindow(popupView3, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window3.setOutsideTouchable(true);
        window3.setTouchable(true);
        window3.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
                tvTitle3.setTextColor(getResources().getColor(R.color.textColor2));
                ivTitle3.setImageResource(R.mipmap.ic_arrow_drop_down_gray);
            }
        });
    }

    /**
     * Binds the toolbar, title tabs and list. The search field takes no focus and no cursor, so a
     * tap on it opens the search screen instead of a keyboard.
     */
    private void initView() {
        layout = findViewById(R.id.toolbar_layout1);
        tvToolbar = findViewById(R.id.toolbar_tv);
        tvToolbar.setText(App.getCity());
        ivToolbar = findViewById(R.id.toolbar_iv2);
        ivToolbar.setImageResource(R.mipmap.ic_black_expand_more);
        findViewById(R.id.toolbar_layout2).setOnClickListener(this);
        etToolbar = findViewById(R.id.a_main_editText);
        etToolbar.setOnClickListener(this);
        etToolbar.setCursorVisible(false);
        etToolbar.setFocusable(false);
        etToolbar.setFocusableInTouchMode(false);
        // During a keyword search the word kept in param is shown in the search field.
        if (type != null && type == 0) {
            String word = ValueUtils.getString(param);
            if (!StringUtils.isEmpty(word)) etToolbar.setText(word);
        }
        ivTitle = findViewById(R.id.a_main_title_iv);
        ivTitle.setOnClickListener(this);
        popupLayout1 = findViewById(R.id.a_main_title_layout1);
        popupLayout1.setOnClickListener(this);
        popupLayout2 = findViewById(R.id.a_main_title_layout2);
        popupLayout2.setOnClickListener(this);
        popupLayout3 = findViewById(R.id.a_main_title_layout3);
        popupLayout3.setOnClickListener(this);
        ivMyLocation = findViewById(R.id.a_main_MyLocation_iv);
        ivMyLocation.setOnClickListener(this);
        viewShadow = findViewById(R.id.a_main_shadow_view);
        findViewById(R.id.a_main_scan_iv).setOnClickListener(this);
        findViewById(R.id.a_main_me_tv).setOnClickListener(this);
        findViewById(R.id.a_main_collect_tv).setOnClickListener(this);

        recyclerView = findViewById(R.id.a_main_RecyclerView);
        // Each list row opens the station details screen with the station's uuid.
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean bean, int position) {
                Map<String, Object> data = bean.getData();
                if (bean.getType() == 0) {
                    Intent intent = new Intent(MainActivity.this, StationDetailsActivity.class);
                    intent.putExtra("uuid", ValueUtils.getString(data.get("uuid")));
                    startActivity(intent);
                }
            }
        }, R.layout.item_station) {
            @Override
            public void onBindViewHolder(XRecyclerView.XRecyclerViewAdapter.XViewHolder holder, AdapterTypeBean bean, int position) {
                final Map<String, Object> data = bean.getData();
                if (bean.getType() == 0) {
                    final TextView tvCollectName = holder.getTextView(R.id.i_station_name_tv);
                    tvCollectName.setText(ValueUtils.getString(data.get("name")));
                    holder.getTextView(R.id.i_station_address_tv).setText(ValueUtils.getString(data.get("address")));
                    TextView tvDistance = holder.getTextView(R.id.i_station_distance_tv);
                    // Distance is taken in km: 0 shows "无", 1 or more shows one decimal (2.34
                    // gives "2.3km"), and smaller values are shown in metres (0.456 gives "456m").
                    double distance = ValueUtils.getDouble(data.get("distance"));
                    tvDistance.setText(distance == 0 ? "无" : distance >= 1 ? ValueUtils.toDecimal(distance, 1) + "km" : ValueUtils.toDecimal(distance * 1000, 0) + "m");
                    TextView tvOperateTime = holder.getTextView(R.id.i_station_operateTime_tv);
                    String operateTime = ValueUtils.getString(data.get("operateTime"));
                    if (StringUtils.isEmpty(operateTime)) {
                        tvOperateTime.setVisibility(View.GONE);
                    } else {
                        tvOperateTime.setVisibility(View.VISIBLE);
                    }
                    tvOperateTime.setText(operateTime);
                    TextView tvTag1 = holder.getTextView(R.id.i_station_tag_tv1);
                    TextView tvTag2 = holder.getTextView(R.id.i_station_tag_tv2);
                    TextView tvTag3 = holder.getTextView(R.id.i_station_tag_tv3);
                    TextView tvTag4 = holder.getTextView(R.id.i_station_tag_tv4);
                    TextView tvTag5 = holder.getTextView(R.id.i_station_tag_tv5);
                    tvTag1.setVisibility(View.GONE);
                    tvTag2.setVisibility(View.GONE);
                    tvTag3.setVisibility(View.GONE);
                    tvTag4.setVisibility(View.GONE);
                    tvTag5.setVisibility(View.GONE);
                    // Tag codes 1 to 4 each reveal their own label, and any other code shows the
                    // fifth label holding the whole tag string. For example, "1,7" shows labels 1
                    // and 5, with label 5 reading "1,7".
                    String tag = ValueUtils.getString(data.get("tag"));
                    if (!StringUtils.isEmpty(tag)) {
                        String[] ss = tag.split(",");
                        for (String s : ss) {
                            switch (ValueUtils.getInt(s)) {
                                case 1:
                                    tvTag1.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    tvTag2.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    tvTag3.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    tvTag4.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    tvTag5.setVisibility(View.VISIBLE);
                                    tvTag5.setText(tag);
                                    break;
                            }
                        }
                    }
                    holder.getTextView(R.id.i_station_freeDirectCount_tv).setText(ValueUtils.toDecimal(data.get("freeDirectCount"), 0));
                    holder.getTextView(R.id.i_station_directCount_tv).setText(ValueUtils.toDecimal(data.get("directCount"), 0));
                    holder.getTextView(R.id.i_station_freeAlternatingCount_tv).setText(ValueUtils.toDecimal(data.get("freeAlternatingCount"), 0));
                    holder.getTextView(R.id.i_station_alternatingCount_tv).setText(ValueUtils.toDecimal(data.get("alternatingCount"), 0));
                    holder.getTextView(R.id.i_station_openBerthNum_tv).setText(ValueUtils.toDecimal(data.get("openBerthNum"), 0));
                    holder.getTextView(R.id.i_station_chargePrice_tv).setText(ValueUtils.getString(data.get("chargePrice"), "- - ") + "元/度");
                    TextView tvParkingCharge = holder.getTextView(R.id.i_station_parkingCharge_tv);
                    // The parking charge is divided by 100 and shown with two decimals; 250 gives
                    // "2.50元/小时".
                    String parkingCharge = ValueUtils.toDecimal(ValueUtils.getDouble(data.get("parkingCharge")) / 100.0, 2) + "元/小时";
                    double chargeFree = ValueUtils.getDouble(data.get("chargeFree"));
                    // The free-parking minutes are added when the tag is exactly "充电限免", or when
                    // 4 is one of its comma-separated codes.
                    tvParkingCharge.setText("充电限免".equals(tag) || ("," + tag + ",").contains(",4,") ? parkingCharge + "(充电免停" + ValueUtils.toDecimal(chargeFree, 0) + "分钟，实际为准)" : parkingCharge);

                    // isCollect 0 shows a gray icon and 1 shows an orange icon to the right of the
                    // station name.
                    final int isCollect = ValueUtils.getInt(data.get("isCollect"));
                    switch (isCollect) {
                        case 0:
                            tvCollectName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    getResources().getDrawable(R.mipmap.ic_collect_gray), null);
                            break;
                        case 1:
                            tvCollectName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    getResources().getDrawable(R.mipmap.ic_collect_orange), null);
                            break;
                    }
                    final String uuid = ValueUtils.getString(data.get("uuid"));
                    //点击名称右侧的收藏图标时收藏或取消收藏
                    tvCollectName.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Without a right-hand drawable the touch is not consumed and the view
                            // handles it as usual.
                            if (tvCollectName.getCompoundDrawables()[2] == null) {
                                return false;
                            }
                            // A touch counts as a tap on the icon when its x lies within the
                            // drawable's width from the right edge of the name view.
                            if (motionEvent.getX() > tvCollectName.getWidth() - tvCollectName.getCompoundDrawables()[2].getBounds().width()) {
                                // The finger lifting on the icon is the tap; earlier events are only taken.
                                if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                                // The current state is passed on unchanged: 0 asks collectPark to
                                // collect the station and 1 asks it to cancel, matching the toasts
                                // shown there.
                                switch (isCollect) {
                                    case 0:
                                        collectPark(uuid, 0);
                                        break;
                                    case 1:
                                        collectPark(uuid, 1);
                                        break;
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    final View vLayout = holder.get(R.id.i_station_navigation_layout);
                    vLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With location services off, the notice dialog is shown and no route
                            // is opened.
                            if (!PermissionUtil.isLocationEnabled(MainActivity.this)) {
                                dialogLocation.show();
                                return;
                            }

                            // The button is disabled for 3000 ms, so repeated taps in that time
                            // open no further route pages.
                            vLayout.setClickable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vLayout.setClickable(true);
                                }
                            }, 3000);

                            // Plans a driving route from the device coordinates to the station's
                            // coordinates, with no waypoint.
                            Poi start = new Poi("我的位置", new LatLng(latitude, longitude), "我的位置");
                            Poi end = new Poi(ValueUtils.getString(data.get("name")), new LatLng(ValueUtils.getDouble(data.get("latitude")), ValueUtils.getDouble(data.get("longitude"))), ValueUtils.getString(data.get("name")));
                            AmapNaviPage.getInstance().showRouteActivity(MainActivity.this, new AmapNaviParams(start, null, end, AmapNaviType.DRIVER), null);
                        }
                    });
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh and load-more are both enabled and handled by onRefresh and onLoadMore.
        recyclerView.setPullLoadEnable(true);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(this);
    }

    /**
     * City dropdown opened from the toolbar; it is filled by cityList.
     */
    private void initPopupWindow() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.view_main_popup_window, null, false);
        ListView popupListView = popupView.findViewById(R.id.view_main_popup_wiindow_listview);
        popupAdapter = new BaseListViewAdapter<Map<String, Object>>(popupData, this, R.layout.item_main_popup) {
            @Override
            public void setData(ViewHolder holder, Map<String, Object> item) {
                TextView textView = holder.getTextView(R.id.i_main_popup_tv);
                textView.setText(ValueUtils.getString(item.get("name")));
                ImageView itemIv = holder.getImageView(R.id.i_main_popup_iv);
                View itemLayout = holder.get(R.id.i_main_popup_layout);
                if (ValueUtils.getBoolean(item.get("status"))) {
                    itemIv.setVisibility(View.VISIBLE);
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.grayBg));
                } else {
                    itemIv.setVisibility(View.INVISIBLE);
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        };
        popupListView.setAdapter(popupAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the previously selected entry, found by name, is unmarked before the new
                // one is marked.
                for (Map<String, Object> data : popupData) {
                    if (selectedData != null && ValueUtils.getString(selectedData.get("name")).equals(data.get("name"))) {
                        data.put("status", false);
                    }
                }
                selectedData = popupData.get(position);
                selectedData.put("status", true);
                popupAdapter.notifyDataSetChanged(popupData);
                String cityName = ValueUtils.getString(selectedData.get("name"));
                tvToolbar.setText(cityName);
                // The city stored in App is what districtList and parkList send, so it must be set
                // before loadData runs.
                App.setCity(cityName);

                for (Map<String, Object> data : popupData1) data.put("status", false);
                for (Map<String, Object> data : popupData2) data.put("status", false);
                for (Map<String, Object> data : popupData3) data.put("status", false);
                tvTitle1.setText("全市");
                tvTitle2.setText("行政区");
                tvTitle3.setText("所有桩");
                // A city change drops every filter and tab label.
                type = null;
                param = null;
                window.dismiss();
                // loadData already sends a station query while the searched address is still set.
                // The address is cleared afterwards, and parkList is called again, which calls
                // unSubscribe before querying without the address.
                loadData();

                longitudeAddress = 0;
                latitudeAddress = 0;
                etToolbar.setText("");
                parkList(true);
            }
        });
        window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivToolbar.setImageResource(R.mipmap.ic_black_expand_more);
                backgroundAlpha(1f);
            }
        });
    }

    private void initLocation() {
        // This runs again after permission is granted, so any earlier client is destroyed before a
        // new one replaces it.
        if (mLocationClient != null) mLocationClient.onDestroy();
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // On each fix the located city is recorded, the camera is re-centred, and the
                // switch dialog appears if the located city differs from the one shown in the
                // toolbar.
                city = aMapLocation.getCity();
                zoomToSpan();

                String currentCity = tvToolbar.getText().toString().trim();
                if (!StringUtils.isEmpty(city)) {
                    if (compareCity(currentCity, city)) {
                        String content = "检测到当前定位城市为" + city + "，是否由" + currentCity + "切换到" + city + "？";
                        tvContent.setText(content);
                        dialog.show();
                    }
                }
            }
        });
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // The client returns a single fix per startLocation call; the map's my-location layer
        // keeps tracking the device separately below.
        mLocationOption.setOnceLocation(true);//获取一次定位结果
        mLocationOption.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(mLocationOption);

        // The my-location layer reports the device position, which replaces the default
        // coordinates used by queries, navigation and camera moves.
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (location != null) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    // The first fix triggers loadData. For a radius filter (type 1) the option
                    // whose id equals param is then highlighted; loadData rebuilds popupData1
                    // synchronously, so the entries exist. For example, param 5 marks "5km".
                    if (isFirstLocation) {
                        isFirstLocation = false;
                        loadData();
                        if (type != null) {
                            if (type == 1) {
                                for (Map<String, Object> data : popupData1) {
                                    data.put("status", false);
                                    if (ValueUtils.getInt(data.get("id")).equals(param)) {
                                        data.put("status", true);
                                        tvTitle1.setText(ValueUtils.getString(data.get("name")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });


        myLocationStyle = new MyLocationStyle();
        // Interval in milliseconds between my-location updates.
        myLocationStyle.interval(6000);
        myLocationStyle.myLocationType(5);
        aMap.setMyLocationStyle(myLocationStyle);
    }

    /**
     * Dialog offering to switch to the located city; the location listener and cityList set its
     * message before showing it.
     */
    private void initDialogView() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
        tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView tvCancel = dialogView.findViewById(R.id.dialog_warn_cancel_tv);

        tvContent.setText("");
        tvConfirm.setText("确定");
        tvCancel.setText("取消");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, the located city's entry becomes the selection, is shown in the
                // toolbar and stored in App, and all data is reloaded for it.
                for (Map<String, Object> data : popupData) {
                    data.put("status", false);
                    if (city.equals(data.get("name"))) {
                        data.put("status", true);
                        selectedData = data;
                    }
                }
                popupAdapter.notifyDataSetChanged(popupData);
                tvToolbar.setText(city);
                App.setCity(city);
                dialog.dismiss();
                loadData();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = new WarnDialogView(this, dialogView, true, true);
    }

    /**
     * Notice shown when location services are off; its single button only dismisses it.
     */
    private void initDialogViewLocation() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm, null);
        TextView tvTitle = dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        tvTitle.setText("提醒");
        tvContent.setText(getString(R.string.dwfw));
        tvConfirm.setText("知道了");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLocation.dismiss();
            }
        });
        dialogLocation = new WarnDialogView(this, dialogView, true, true);
    }

    /**
     * Shown when location permission has been denied permanently. The confirm-id button is
     * labelled "取消" and only dismisses; the refuse-id button, labelled "去设置", opens this app's
     * details in system settings.
     */
    private void initDialogViewLocationEnable() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm_1, null);
        TextView tvTitle = dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView tvCancel = dialogView.findViewById(R.id.dialog_warn_refuse_tv);
        tvTitle.setText("提醒");
        tvContent.setText(getString(R.string.location_pm_msg));
        tvConfirm.setText("取消");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLocationEnable.dismiss();
            }
        });
        tvCancel.setText("去设置");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                // The result comes back to onActivityResult, which checks the permission again.
                startActivityForResult(i, App.RequestPermissionCode);
                dialogLocationEnable.dismiss();
            }
        });
        dialogLocationEnable = new WarnDialogView(this, dialogView, true, true);
    }

    private void initMapView(Bundle savedInstanceState) {
        mapView = findViewById(R.id.a_main_MapView);
        // MapView gets onCreate with the saved state before its map is fetched or configured.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setLogoBottomMargin(OSUtils.isOppo() ? 5 : -80);
        uiSettings.setCompassEnabled(true);//设置指南针
        uiSettings.setZoomPosition(2);

        //Marker气泡部分的自定义
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View viewInfo = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_map_dialog, null);
                TextView tvName = viewInfo.findViewById(R.id.info_title);
                tvName.setText(marker.getTitle());
                return viewInfo;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // A marker's zIndex tells which kind of marker was clicked: 0 and -1 open the address
        // sheet, and any other value identifies a station in mData.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                if (marker.getZIndex() == 0) {//自己的位置
                    TextView tvName = viewDialogButtomAddress.findViewById(R.id.view_station_map_dialogButtom_name_tv);
                    TextView tvAddress = viewDialogButtomAddress.findViewById(R.id.view_station_map_dialogButtom_address_tv);
                    tvName.setText("我的位置");
                    tvAddress.setVisibility(View.GONE);
                    dialogAddress.show();
                    return false;
                }
                if (marker.getZIndex() == -1) {//搜索的地址
                    TextView tvName = viewDialogButtomAddress.findViewById(R.id.view_station_map_dialogButtom_name_tv);
                    TextView tvAddress = viewDialogButtomAddress.findViewById(R.id.view_station_map_dialogButtom_address_tv);
                    tvName.setText(marker.getTitle());
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(marker.getSnippet());
                    dialogAddress.show();
                    return false;
                }

                // Station markers use zIndex = index + 1, so zIndex 3 maps to mData.get(2); getInt
                // turns the float zIndex into an index.
                final Map<String, Object> data = mData.get(ValueUtils.getInt(marker.getZIndex()) - 1).getData();

                final TextView tvCollect = viewDialogButtom.findViewById(R.id.i_station_name_tv);
                tvCollect.setText(ValueUtils.getString(data.get("name")));
                TextView tvDistance = viewDialogButtom.findViewById(R.id.i_station_distance_tv);
                double distance = ValueUtils.getDouble(data.get("distance"));
                tvDistance.setText(distance == 0 ? "无" : distance >= 1 ? ValueUtils.toDecimal(distance, 1) + "km" : ValueUtils.toDecimal(distance * 1000, 0) + "m");
                TextView tvAddress = viewDialogButtom.findViewById(R.id.i_station_address_tv);
                tvAddress.setText(ValueUtils.getString(data.get("address")));
                TextView tvOperateTime = viewDialogButtom.findViewById(R.id.i_station_operateTime_tv);
                String operateTime = ValueUtils.getString(data.get("operateTime"));
                if (StringUtils.isEmpty(operateTime)) {
                    tvOperateTime.setVisibility(View.GONE);
                } else {
                    tvOperateTime.setVisibility(View.VISIBLE);
                }
                tvOperateTime.setText(operateTime);
                TextView tvTag1 = viewDialogButtom.findViewById(R.id.i_station_tag_tv1);
                TextView tvTag2 = viewDialogButtom.findViewById(R.id.i_station_tag_tv2);
                TextView tvTag3 = viewDialogButtom.findViewById(R.id.i_station_tag_tv3);
                TextView tvTag4 = viewDialogButtom.findViewById(R.id.i_station_tag_tv4);
                TextView tvTag5 = viewDialogButtom.findViewById(R.id.i_station_tag_tv5);
                tvTag1.setVisibility(View.GONE);
                tvTag2.setVisibility(View.GONE);
                tvTag3.setVisibility(View.GONE);
                tvTag4.setVisibility(View.GONE);
                tvTag5.setVisibility(View.GONE);
                String tag = ValueUtils.getString(data.get("tag"));
                if (!StringUtils.isEmpty(tag)) {
                    String[] ss = tag.split(",");
                    for (String s : ss) {
                        switch (ValueUtils.getInt(s)) {
                            case 1:
                                tvTag1.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                tvTag2.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                tvTag3.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                tvTag4.setVisibility(View.VISIBLE);
                                break;
                            default:
                                tvTag5.setVisibility(View.VISIBLE);
                                tvTag5.setText(tag);
                                break;
                        }
                    }
                }
                TextView tvFreeDirectCount = viewDialogButtom.findViewById(R.id.i_station_freeDirectCount_tv);
                tvFreeDirectCount.setText(ValueUtils.toDecimal(data.get("freeDirectCount"), 0));
                TextView tvDirectCount = viewDialogButtom.findViewById(R.id.i_station_directCount_tv);
                tvDirectCount.setText(ValueUtils.toDecimal(data.get("directCount"), 0));
                TextView tvFreeAlternatingCount = viewDialogButtom.findViewById(R.id.i_station_freeAlternatingCount_tv);
                tvFreeAlternatingCount.setText(ValueUtils.toDecimal(data.get("freeAlternatingCount"), 0));
                TextView tvAlternatingCount = viewDialogButtom.findViewById(R.id.i_station_alternatingCount_tv);
                tvAlternatingCount.setText(ValueUtils.toDecimal(data.get("alternatingCount"), 0));
                TextView tvOpenBerthNum = viewDialogButtom.findViewById(R.id.i_station_openBerthNum_tv);
                tvOpenBerthNum.setText(ValueUtils.toDecimal(data.get("openBerthNum"), 0));
                TextView tvChargePrice = viewDialogButtom.findViewById(R.id.i_station_chargePrice_tv);
                tvChargePrice.setText(ValueUtils.getString(data.get("chargePrice"), "- - ") + "元/度");
                TextView tvParkingCharge = viewDialogButtom.findViewById(R.id.i_station_parkingCharge_tv);
                String parkingCharge = ValueUtils.toDecimal(ValueUtils.getDouble(data.get("parkingCharge")) / 100.0, 2) + "元/小时";
                double chargeFree = ValueUtils.getDouble(data.get("chargeFree"));
                tvParkingCharge.setText("充电限免".equals(tag) || ("," + tag + ",").contains(",4,") ? parkingCharge + "(充电免停" + ValueUtils.toDecimal(chargeFree, 0) + "分钟，实际为准)" : parkingCharge);

                final int isCollect = ValueUtils.getInt(data.get("isCollect"));
                switch (isCollect) {
                    case 0:
                        tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.mipmap.ic_collect_gray), null);
                        break;
                    case 1:
                        tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.mipmap.ic_collect_orange), null);
                        break;
                }
                final String uuid = ValueUtils.getString(data.get("uuid"));
                tvCollect.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (tvCollect.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        // Same icon hit test as in the list rows; here the sheet also closes once
                        // the collect request has been sent.
                        if (motionEvent.getX() > tvCollect.getWidth() - tvCollect.getCompoundDrawables()[2].getBounds().width()) {
                            if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                            switch (isCollect) {
                                case 0:
                                    collectPark(uuid, 0);
                                    break;
                                case 1:
                                    collectPark(uuid, 1);
                                    break;
                            }
                            dialogButtom.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                final View vLayout = viewDialogButtom.findViewById(R.id.i_station_navigation_layout);
                vLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PermissionUtil.isLocationEnabled(MainActivity.this)) {
                            dialogLocation.show();
                            return;
                        }

                        vLayout.setClickable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vLayout.setClickable(true);
                            }
                        }, 3000);

                        Poi start = new Poi("我的位置", new LatLng(latitude, longitude), "我的位置");
                        // The route ends at the marker's position and uses its title as the name.
                        Poi end = new Poi(marker.getTitle(), new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), marker.getSnippet());
                        AmapNaviPage.getInstance().showRouteActivity(MainActivity.this, new AmapNaviParams(start, null, end, AmapNaviType.DRIVER), null);
                    }
                });
                // Tapping the body of the sheet opens the station details screen.
                viewDialogButtom.findViewById(R.id.view_dialog_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, StationDetailsActivity.class);
                        intent.putExtra("uuid", ValueUtils.getString(data.get("uuid")));
                        startActivity(intent);
                    }
                });
                dialogButtom.show();
                return false;//false为弹框显示和地图中心移动
            }
        });
        // No markers and no located city exist yet, so this centres the camera on the searched
        // address from the intent or else on the default coordinates.
        zoomToSpan();
    }

    private void collectPark(String uuid, final int isCollect) {
        // Ignores the tap while a request is running or within 3000 ms after one finished.
        if (isCollectParking) return;
        isCollectParking = true;

        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .collectPark(uuid, isCollect)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> dataMap) {
                        switch (isCollect) {
                            case 0:
                                toastGo("收藏成功", Toast.LENGTH_SHORT);
                                break;
                            case 1:
                                toastGo("取消收藏成功", Toast.LENGTH_SHORT);
                                break;
                        }
                        // Each outcome reloads the first page so the collect icons reflect what
                        // the server now holds, and then starts the 3000 ms release.
                        parkList(true);
                        setCollectParking();
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        parkList(true);
                        setCollectParking();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        parkList(true);
                        setCollectParking();
                    }
                });
    }

    private void setCollectParking() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isCollectParking = false;
            }
        }, 3000);
    }

    /**
     * Redraws all markers from mData and then moves the camera to fit them.
     */
    private void setMapMarker() {
        markerList.clear();
        // Removes the previous overlays; the argument true asks the map to keep its my-location
        // layer.
        aMap.clear(true);
        for (int i = 0; i < mData.size(); i++) {
            Map<String, Object> map = mData.get(i).getData();
            String name = ValueUtils.getString(map.get("name"));
            // These locals hide the device-position fields of the same names; the fields are not
            // changed here.
            double longitude = ValueUtils.getDouble(map.get("longitude"));
            double latitude = ValueUtils.getDouble(map.get("latitude"));

            final MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title(name);
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_black_charge));
            //将i设置为位图属性index，用于找到点击的marker是哪一个
            options.zIndex(i + 1);
            //将marker通过addMarker方法能够加载到Map中
            final Marker marker = aMap.addMarker(options);
            markerList.add(marker);
        }
        //设置地址搜索的地址标点
        if (longitudeAddress != 0 && latitudeAddress != 0) {
            final MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(latitudeAddress, longitudeAddress))
                    .title(nameAddress)
                    .snippet(addressAddress);
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_address));
            //zIndex为-1表示搜索的地址
            options.zIndex(-1);
            //将marker通过addMarker方法能够加载到Map中
            Marker marker = aMap.addMarker(options);
            markerList.add(marker);
        }

        zoomToSpan();
    }

    /**
     * Picks a camera move from the marker count, the searched address and whether the chosen city
     * matches the located one. The centre is the searched address when set, otherwise the device
     * position.
     */
    private void zoomToSpan() {
        double lat = latitudeAddress == 0 ? latitude : latitudeAddress;
        double lng = longitudeAddress == 0 ? longitude : longitudeAddress;
        // Taken when there is no located city yet or compareCity finds no difference; compareCity
        // may also set isCompareCity as a side effect.
        if (StringUtils.isEmpty(city) || !compareCity(App.getCity(), city)) {
            if (markerList != null && markerList.size() > 0) {
                if (aMap == null) {
                    toastGo("地图加载中，请稍后重试", Toast.LENGTH_SHORT);
                    return;
                }
                // With a zero centre all markers are fitted; otherwise the bounds are mirrored
                // around the centre so that the centre stays in the middle of the view.
                if (lat == 0 && lng == 0) {
                    animateCameraToMarkers();
                } else {
                    animateCameraToBoundsWithMirror(lat, lng);
                }
            } else {
                // With no markers the camera goes to the centre at zoom 16, using the default
                // coordinates when the centre is zero.
                if (lat == 0 && lng == 0) {
                    lng = 120.219375416;
                    lat = 30.2592444615;
                }
                animateCameraToLatLng(lat, lng);
            }
        } else {
            if (markerList != null && markerList.size() > 0) {
                if (aMap == null) {
                    toastGo("地图加载中，请稍后重试", Toast.LENGTH_SHORT);
                    return;
                }

                // The located city differs from the chosen one. Without a searched address all
                // markers are fitted; with one, other markers are fitted around it, or the camera
                // goes to it alone. With no markers the camera stays where it is.
                if (longitudeAddress == 0 || latitudeAddress == 0) {
                    animateCameraToMarkers();
                } else {
                    if (markerList.size() > 1) {
                        animateCameraToBoundsWithMirror(lat, lng);
                    } else {
                        animateCameraToLatLng(lat, lng);
                    }
                }
            }
        }
    }

    private void animateCameraToLatLng(double lat, double lng) {
        // Centres on the point at zoom level 16.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16.0f);
        aMap.animateCamera(cameraUpdate);
    }

    /**
     * Each marker and its reflection through the centre go into the bounds, so the centre ends up
     * in the middle. For example, centre (30, 120) and marker (30.02, 120.01) add the mirror point
     * (29.98, 119.99).
     */
    private void animateCameraToBoundsWithMirror(double lat, double lng) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < markerList.size(); i++) {
            Marker marker = markerList.get(i);
            LatLng latLng = marker.getPosition();
            LatLng mirror = new LatLng(2 * lat - latLng.latitude, 2 * lng - latLng.longitude);
            builder.include(latLng);
            builder.include(mirror);
        }
        LatLngBounds bounds = builder.build();
        // The bounds are fitted with 50 dp of padding, converted to pixels.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, DensityUtil.dp2px(this, 50));
        aMap.animateCamera(cu);
    }

    /**
     * Fits the camera to every marker, with 50 dp of padding.
     */
    private void animateCameraToMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < markerList.size(); i++) builder.include(markerList.get(i).getPosition());
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, DensityUtil.dp2px(this, 50));
        aMap.animateCamera(cu);
    }

    /**
     * 如果当前地图所在的城市不是定位城市就弹框提示是否修改
     */
    private boolean compareCity(String oldCity, String newCity) {
        // The result is false both when the cities match and when no judgement can be made, and in
        // those cases no switch dialog is shown.
        boolean cityMissing = true;
        // With no city list loaded yet, isCompareCity is set so that cityList repeats the check
        // once the list arrives.
        if (popupData.size() == 0) {
            isCompareCity = true;
            return false;
        } else isCompareCity = false;

        // A located city that is not among the selectable cities never triggers a switch.
        for (Map<String, Object> data : popupData) {
            if (newCity.equals(data.get("name"))) {
                cityMissing = false;
            }
        }
        if (cityMissing) {
            return false;
        }

        // A trailing "市" is ignored on both sides: "苏州市" and "苏州" both become "苏州", compare equal,
        // and give false.
        if (oldCity.endsWith("市")) {
            oldCity = oldCity.substring(0, oldCity.length() - 1);
        }
        if (newCity.endsWith("市")) {
            newCity = newCity.substring(0, newCity.length() - 1);
        }
        return !oldCity.equals(newCity);
    }

    // 显示或隐藏遮罩
    public void backgroundAlpha(float bgAlpha) {
        // Only 0 shows the shadow view and any other value hides it; the value is not applied as
        // an alpha.
        if (bgAlpha == 0) {
            viewShadow.setVisibility(View.VISIBLE);
        } else {
            viewShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The search field loses focus on every click handled here.
        etToolbar.clearFocus();
        switch (v.getId()) {
            case R.id.a_main_title_iv://地图和列表的切换
                // Switches between the map and the list without reloading; the icon shows the view
                // the next tap will switch to.
                if (isStationList) {//当列表显示时
                    mapView.setVisibility(View.VISIBLE);
                    ivMyLocation.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    isStationList = false;

                    ivTitle.setImageResource(R.mipmap.ic_black_listbox);
                } else {//当地图显示时
                    mapView.setVisibility(View.INVISIBLE);
                    ivMyLocation.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    isStationList = true;

                    ivTitle.setImageResource(R.mipmap.ic_black_location);
                }
                break;
            case R.id.a_main_title_layout1:
                // Each title tab shows the shadow, colours itself as active and opens its dropdown
                // just below the tab.
                backgroundAlpha(0f);
                tvTitle1.setTextColor(getResources().getColor(R.color.colorAccent));
                ivTitle1.setImageResource(R.mipmap.ic_arrow_drop_up_orange);
                window1.showAsDropDown(popupLayout1, 0, 0);
                break;
            case R.id.a_main_title_layout2:
                backgroundAlpha(0f);
                tvTitle2.setTextColor(getResources().getColor(R.color.colorAccent));
                ivTitle2.setImageResource(R.mipmap.ic_arrow_drop_up_orange);
                window2.showAsDropDown(popupLayout2, 0, 0);
                break;
            case R.id.a_main_title_layout3:
                backgroundAlpha(0f);
                tvTitle3.setTextColor(getResources().getColor(R.color.colorAccent));
                ivTitle3.setImageResource(R.mipmap.ic_arrow_drop_up_orange);
                window3.showAsDropDown(popupLayout3, 0, 0);
                break;
            case R.id.toolbar_layout2:
                // Before any city list has loaded, a tap only retries loadData, and the dropdown
                // is not opened.
                if (popupData.size() == 0) {
                    loadData();
                    return;
                }
                backgroundAlpha(0f);
                window.showAsDropDown(layout, 0, 0);
                ivToolbar.setImageResource(R.mipmap.ic_black_expand_less);
                break;
            case R.id.a_main_editText:
                // The search result comes back through a StationSearchActivity_ event handled in
                // onMessageEvent.
                Intent intent = new Intent(this, StationSearchActivity.class);
                intent.putExtra("isFirst", false);
                startActivity(intent);
                break;
            case R.id.a_main_MyLocation_iv:
                // Without location permission this tap asks for it; with permission but location
                // services off, the notice is shown instead.
                if (!PermissionUtil.getLocationEnable(this)) {//没有定位权限时申请权限
                    requestPermission(true);
                    return;
                }

                if (!PermissionUtil.isLocationEnabled(this)) {//如果没有开启位置信息权限，点击的时候弹框提示
                    dialogLocation.show();
                    return;
                }
                // Centres on the device position at zoom 16.
                animateCameraToLatLng(latitude, longitude);
                break;
            case R.id.a_main_me_tv:
                startActivity(new Intent(MainActivity.this, MeActivity.class));
                break;
            case R.id.a_main_scan_iv:
                // A scanned code is kept in pileNum before beginCharge, so a later ConsumerNext
                // event can retry the charge.
                QrManager.getInstance().init(ScanCodeActivity.qrConfig).startScan(MainActivity.this, new QrManager.OnScanResultCallback() {
                    @Override
                    public void onScanSuccess(String result) {
                        pileNum = result;
                        beginCharge(result);
                    }
                }, ScanCodeActivity.class);
                break;
            case R.id.a_main_collect_tv:
                startActivity(new Intent(MainActivity.this, CollectListActivity.class));
                break;
        }
    }

    /**
     * Asks the server about the scanned pile and, on success, opens the charge confirmation screen
     * with the pile details from the result.
     */
    private void beginCharge(String pileNum) {
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .beginCharge(pileNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> dataMap) {
                        Map<String, Object> result = ValueUtils.getValue(dataMap.get("result"), new HashMap<String, Object>());

                        Intent intent = new Intent(MainActivity.this, ConfirmChargeActivity.class);
                        intent.putExtra("parkName", ValueUtils.getString(result.get("parkName")));
                        intent.putExtra("pileNum", ValueUtils.getString(result.get("pileNum")));
                        intent.putExtra("pileParkNum", ValueUtils.getString(result.get("pileParkNum")));
                        intent.putExtra("pileType", ValueUtils.getInt(result.get("pileType")));
                        startActivity(intent);
                        // Clearing the pending pile number keeps a later ConsumerNext event from
                        // starting this charge again.
                        MainActivity.this.pileNum = "";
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
        // Pull-to-refresh reloads the city and district lists, the filter options and the first
        // station page.
        loadData();
    }

    @Override
    public void onLoadMore() {
        // Load-more only queries when the last response reported another page; otherwise the
        // indicator is finished after a 100 ms delay.
        if (hasNextPage) {
            parkList(false);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setPullLoadMoreCompleted();
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case App.RequestPermissionCode:
            // Both request codes are handled the same way.
            case 1025:
                // Returning from the settings page with location granted rebuilds the location
                // client and starts it.
                if (XXPermissions.isGrantedPermission(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
                    initLocation();
                    mLocationClient.startLocation();
                } else {
                    ToastUtil.showMsg("没有在权限设置页授予权限");
                }
                break;
        }
    }

    private void requestPermission(boolean now) {
        // If permission is already granted, location starts right away.
        if (PermissionUtil.getLocationEnable(this)) {
            mLocationClient.startLocation();
            return;
        }
        // With now false, a missing permission is left alone, so only the location button actually
        // asks for it.
        if (!now) return;

        XXPermissions.with(this)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> granted, boolean all) {
                        // Either the fine or the coarse permission is enough to rebuild and start
                        // the location client.
                        if (granted.contains(Manifest.permission.ACCESS_FINE_LOCATION) || granted.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            initLocation();
                            mLocationClient.startLocation();
                        }
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean never) {
                        // A permanent denial offers the settings dialog; an ordinary denial only
                        // shows a toast.
                        if (never) {
                            dialogLocationEnable.show();
                        } else {
                            ToastUtil.showMsg("位置权限被拒绝");
                        }
                    }
                });
    }
}
