/*
 * Runs a station and address search screen. With the box empty it lists the current location,
 * favourite stations and recent searches; after a search it lists stations from the backend and up
 * to three AMap place matches. The location fix, the favourites request, the station request and
 * the place search each store their data in a shared field and then rebuild mData1 or mData2.
 * Those lists feed adapter1 and adapter2 on one RecyclerView. isSearch decides what onRefresh
 * fetches. A chosen place opens MainActivity when isFirst is true; otherwise it is posted as an
 * underscore-joined RefreshMessageEvent and the screen finishes.
 */
package com.braviria.rycdkh.ui.station;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.braviria.rycdkh.App;
import com.braviria.rycdkh.MainActivity;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.KeyboardUtils;
import com.braviria.rycdkh.utils.PermissionUtil;
import com.braviria.rycdkh.utils.SPUtils;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.WarnDialogView;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pull-to-refresh on the list calls onRefresh through OnRefreshListener, and the search button
 * reaches onClick through View.OnClickListener.
 */
public class StationSearchActivity extends BaseActivity implements XRecyclerView.OnRefreshListener, View.OnClickListener {

    /**
     * When true, a chosen place starts MainActivity; when false, the choice goes back as a
     * RefreshMessageEvent and this screen finishes. onCreate reads it from the intent and falls
     * back to true.
     */
    private boolean isFirst = true;

    /**
     * dialog asks before clearing the search history; dialogLocation is shown whenever a tap needs
     * location but location services are off.
     */
    private WarnDialogView dialog,dialogLocation;

    private EditText etSearch;
    /**
     * Newest keyword first. A new search trims the list to three entries before inserting, and
     * onStop stores it as one underscore-joined string.
     */
    private List<String> searchHistoryList = new ArrayList<>();//搜索历史
    /**
     * Filled only by collectParkList from the favourites request; loadData1 turns each entry into
     * a type 3 row.
     */
    private List<Map<String, Object>> collectList = new ArrayList<>();//收藏场站
    /**
     * Filled only by parkList while in search mode; loadData2 turns each entry into a type 1 row.
     */
    private List<Map<String, Object>> stationList = new ArrayList<>();//附近场站
    private AMapLocationClient mLocationClient;
    /**
     * Last fix whose error code was 0. It stays null until the first such fix, and the
     * current-location row, distances, navigation and the station request all depend on it.
     */
    private AMapLocation location;
    private XRecyclerView recyclerView;

    /**
     * Rows for the default list, rebuilt from scratch by loadData1. mData2 below is the search
     * list built by loadData2.
     */
    private List<AdapterTypeBean> mData1 = new ArrayList<>();
    private XRecyclerView.XRecyclerViewAdapter adapter1;

    private List<AdapterTypeBean> mData2 = new ArrayList<>();
    private XRecyclerView.XRecyclerViewAdapter adapter2;
    /**
     * The text watcher sets this to true whenever the box holds text and to false when it is
     * cleared. onRefresh and loadData2 branch on it.
     */
    private boolean isSearch = false;//搜索状态

    /**
     * Counts taken in loadData1 so the binder can show the favourites total and decide whether the
     * clear-history link is visible.
     */
    private int favoriteNum = 0, historyNum = 0;

    /**
     * Replaced as a whole on each place search. It becomes an empty list when the search returns
     * nothing, so loadData2 never sees null.
     */
    private List<PoiItem> poiInfos = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for events before anything else so picks made on AddressMapListActivity can
        // reach onMessageEvent.
        EventBus.getDefault().register(this);
        isFirst=getIntent().getBooleanExtra("isFirst",true);
        setContentView(R.layout.activity_station_search);
        // History is stored as a single string. For example "b_a_c" splits back into [b, a, c],
        // and an empty value leaves the list empty.
        String searchHistory = SPUtils.getSearchHistory(this);
        if (!StringUtils.isEmpty(searchHistory)) {
            String[] arr = searchHistory.split("_");
            searchHistoryList.clear();
            searchHistoryList.addAll(Arrays.asList(arr));
        }
        // initView must run before initLocation, because the location callback calls loadData1 and
        // loadData2, and those need the adapters that initView builds.
        initDialogView();
        initView();
        initDialogViewLocation();
        initLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes every time the screen becomes visible. Depending on isSearch this reloads
        // favourites or stations, so changes made on the details screen show up on return.
        onRefresh();
    }

    @Override
    protected void onStop() {
        // Joins history with "_" in list order. For example [b, a, c] is saved as "b_a_c", and an
        // empty list saves "".
        String searchHistory = "";
        if (searchHistoryList.size() > 0) {
            searchHistory = searchHistoryList.get(0);
            if (searchHistoryList.size() > 1) {
                for (int i = 1; i < searchHistoryList.size(); i++) {
                    searchHistory = searchHistory + "_" + searchHistoryList.get(i);
                }
            }
        }
        SPUtils.setSearchHistory(this, searchHistory);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Handles only results from AddressMapListActivity. After splitting on "_", fields 1 to 6
        // are read as longitude, latitude, name, address, tag and uuid.
        if (event.getRefreshName().startsWith("AddressMapListActivity_")) {
            String[] arr = event.getRefreshName().split("_");
            // Coordinates that do not parse fall back to 0.0 before being written back out.
            double longitude = ValueUtils.getDouble(arr[1], 0.0), latitude = ValueUtils.getDouble(arr[2], 0.0);
            String name =arr[3].trim(),address =arr[4].trim(),tag=arr[5].trim(),uuid=arr[6].trim();
            // Re-posts the same fields under this screen's own prefix and then closes. A place
            // picked on AddressMapListActivity therefore leaves through the same event as a place
            // picked directly here.
            EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_" + ValueUtils.getString(longitude) + "_" + ValueUtils.getString(latitude) + "_" + ValueUtils.getString(name)+"_"+ValueUtils.getString(address)+"_"+ValueUtils.getString(tag)+"_"+uuid));
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The favourites request is held in its own disposable, so it is disposed here separately
        // from the list loads.
        if (disposableCollect != null) disposableCollect.dispose();
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    /**
     * Builds the one-button notice shown when location services are off; its button only dismisses
     * the dialog.
     */
    private void initDialogViewLocation() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm, null);
        TextView titleTv = dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView contentTv = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView confirmTv = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        titleTv.setText("提醒");
        contentTv.setText(getString(R.string.dwfw));
        confirmTv.setText("知道了");
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogLocation.dismiss();
            }
        });
        dialogLocation = new WarnDialogView(this, dialogView, true, true);
    }

    private void initView() {
        initToolbar("选择场站地址", findViewById(R.id.toolbar));

        etSearch = findViewById(R.id.a_station_search_editText);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box returns to default mode. It hides the no-content view, switches
                // back to adapter1 and rebuilds its rows from the data already held, without a
                // network call. It also hides the keyboard.
                if (StringUtils.isEmpty(editable.toString())) {
                    isSearch=false;
                    setNoContentLayoutVisibility(false);
                    recyclerView.setAdapter(adapter1);
                    loadData1();
                    KeyboardUtils.hideSoftInput(StationSearchActivity.this);
                }else{
                    isSearch=true;
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's search action repeats the search-button steps in onClick.
                // Returning false on an empty keyword leaves the key event unhandled.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = etSearch.getText().toString().trim();
                    if (StringUtils.isEmpty(keyword)) {
                        toastGo("请输入场站或目的地", Toast.LENGTH_SHORT);
                        return false;
                    }
                    // Keeps history unique and at most three long. [a, b, c] plus "d" drops c and
                    // gives [d, a, b], while [a, b, c] plus "b" removes b first and gives [b, a,
                    // c].
                    searchHistoryList.remove(keyword);
                    if (searchHistoryList.size() >= 3) searchHistoryList.remove(searchHistoryList.size() - 1);
                    searchHistoryList.add(0, keyword);
                    searchInCity(App.getCity(), keyword);
                    KeyboardUtils.hideSoftInput(StationSearchActivity.this);
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.a_station_search_search_btn).setOnClickListener(this);

        recyclerView = findViewById(R.id.a_station_search_RecyclerView);
        // Row taps on the default list are dispatched by row type. Types 0, 2 and 4 are headers
        // and do nothing here.
        adapter1 = new XRecyclerView.XRecyclerViewAdapter(this, mData1, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item, int position) {
                Map<String, Object> maps = item.getData();
                // A current-location row with a name or address means a fix exists, so tapping it
                // picks the current location. Without either, the tap only asks for a new fix, and
                // the location callback rebuilds the row.
                if (1 == item.getType()) {
                    //当前位置
                    if (!PermissionUtil.isLocationEnabled(StationSearchActivity.this)) {
                        dialogLocation.show();
                        return;
                    }
                    String name = ValueUtils.getString(maps.get("name")),
                            address = ValueUtils.getString(maps.get("address"));
                    if (StringUtils.isEmpty(name) && StringUtils.isEmpty(address)) {
                        mLocationClient.startLocation();
                    } else {
                        if (isFirst){
                            Intent intent=new Intent(StationSearchActivity.this, MainActivity.class);
                            startActivity(intent);
                        }else{
                            // Sends zero coordinates with single-space fields. The spaces keep
                            // every field present, because String.split on "_" drops trailing
                            // empty strings, so a parser laid out like onMessageEvent still finds
                            // seven parts.
                            EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_0_0_ _ _ _ "));
                            finish();
                        }
                    }
                } else if (3 == item.getType()) {
                    //收藏场站
                    if (!StringUtils.isEmpty(ValueUtils.getString(maps.get("name")))) {
                        Intent intent = new Intent(StationSearchActivity.this, StationDetailsActivity.class);
                        intent.putExtra("uuid", ValueUtils.getString(maps.get("uuid")));
                        startActivity(intent);
                    }
                } else if (5 == item.getType()) {
                    //搜索历史
                    String name = ValueUtils.getString(maps.get("name"));
                    // setText fires afterTextChanged first. A non-empty name therefore sets
                    // isSearch to true before searchInCity runs, and its onRefresh fetches
                    // stations. An empty name resets to default mode and stops here.
                    etSearch.setText(name);
                    if (StringUtils.isEmpty(name)) return;
                    searchInCity(App.getCity(), name);
                }
            }
        }, R.layout.item_station_search_1_0, R.layout.item_station_search_1_1, R.layout.item_station_search_1_2, R.layout.item_station_search_1_3, R.layout.item_station_search_1_4, R.layout.item_station_search_1_5) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean item, int position) {
                Map<String, Object> maps = item.getData();
                // Name and address are each hidden when empty, so before the first successful fix
                // the row shows neither.
                if (1 == item.getType()) {
                    //当前位置
                    TextView nameTv = holder.getTextView(R.id.i_station_search_1_1_name_tv);
                    TextView addressTv = holder.getTextView(R.id.i_station_search_1_1_address_tv);
                    View layout = holder.get(R.id.i_station_search_1_1_layout);

                    String name = ValueUtils.getString(maps.get("name"));
                    if (StringUtils.isEmpty(name)) {
                        nameTv.setVisibility(View.GONE);
                    }else{
                        nameTv.setVisibility(View.VISIBLE);
                        nameTv.setText(name);
                    }
                    String address = ValueUtils.getString(maps.get("address"));
                    if (StringUtils.isEmpty(address)) {
                        addressTv.setVisibility(View.GONE);
                    }else{
                        addressTv.setVisibility(View.VISIBLE);
                        addressTv.setText(address);
                    }
                    // Tapping the inner layout blanks the shown name and address and asks for a
                    // new fix. onLocationChanged then rebuilds the list with the new values.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nameTv.setVisibility(View.GONE);
                            addressTv.setVisibility(View.GONE);
                            if (!PermissionUtil.isLocationEnabled(StationSearchActivity.this)) {
                                dialogLocation.show();
                                return;
                            }
                            mLocationClient.startLocation();
                        }
                    });
                } else if (2 == item.getType()) {
                    //收藏场站标题
                    TextView titleTv = holder.getTextView(R.id.i_station_search_1_2_tv);
                    // favoriteNum is set by loadData1 just before the rows are bound, so the title
                    // count matches collectList. A placeholder row does not count.
                    titleTv.setText("我收藏的场站(" + ValueUtils.toDecimal(favoriteNum, 0) + ")");
                } else if (3 == item.getType()) {
                    //收藏场站
                    String name = ValueUtils.getString(maps.get("name"));
                    View nullTv = holder.get(R.id.i_station_search_1_3_null_tv);
                    TextView collectTv = holder.getTextView(R.id.i_collect_name_tv);
                    // An empty name marks the single placeholder row and shows the no-favourites
                    // text in place of a station name.
                    if (StringUtils.isEmpty(name)) {
                        collectTv.setText("");
                        nullTv.setVisibility(View.VISIBLE);
                    } else {
                        collectTv.setText(name);
                        nullTv.setVisibility(View.GONE);
                    }
                } else if (4 == item.getType()) {
                    //清除历史
                    TextView clearTv = holder.getTextView(R.id.i_station_search_1_4_clear_tv);
                    // INVISIBLE instead of GONE keeps the header's layout the same size when there
                    // is no history.
                    if (historyNum > 0) {
                        clearTv.setVisibility(View.VISIBLE);
                    } else {
                        clearTv.setVisibility(View.INVISIBLE);
                    }
                    clearTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.show();
                        }
                    });
                } else if (5 == item.getType()) {
                    //搜索历史
                    TextView nameTv = holder.getTextView(R.id.i_station_search_1_5_name_tv);
                    String name = ValueUtils.getString(maps.get("name"));
                    nameTv.setText(name);
                    holder.getImageView(R.id.i_station_search_1_5_clear_iv);
                    holder.get(R.id.i_station_search_1_5_clear_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the entry by its text and rebuilds the default rows. The
                            // change reaches storage only in onStop.
                            searchHistoryList.remove(name);
                            loadData1();
                        }
                    });
                }
            }
        };

        // Row taps on the search list, dispatched by the type codes loadData2 assigns.
        adapter2 = new XRecyclerView.XRecyclerViewAdapter(this, mData2, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item, int position) {
                Map<String, Object> maps = item.getData();
                // Station rows open the details screen by uuid. The empty placeholder row is
                // ignored.
                if (1 == item.getType()) {
                    //场站
                    if (!StringUtils.isEmpty(ValueUtils.getString(maps.get("name")))) {
                        Intent intent = new Intent(StationSearchActivity.this, StationDetailsActivity.class);
                        intent.putExtra("uuid", ValueUtils.getString(maps.get("uuid")));
                        startActivity(intent);
                    }
                } else if (2 == item.getType()) {
                    //根据关键字查找到的场站
                    String keyword = etSearch.getText().toString().trim();
                    if (isFirst){
                        Intent intent=new Intent(StationSearchActivity.this, MainActivity.class);
                        intent.putExtra("param", keyword);
                        intent.putExtra("type", 0);
                        startActivity(intent);
                    }else{
                        EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_0_0_ _ _"+keyword+"_0"));
                        finish();
                    }
                } else if (4 == item.getType()) {
                    //关键字搜索到的地址
                    if (isFirst){
                        Intent intent = new Intent(StationSearchActivity.this, MainActivity.class);
                        LatLonPoint latLonPoint = ValueUtils.getValue(maps.get("location"), null);
                        if (latLonPoint != null) {
                            intent.putExtra("longitude", latLonPoint.getLongitude());
                            intent.putExtra("latitude", latLonPoint.getLatitude());
                            intent.putExtra("name", ValueUtils.getString(maps.get("name")));
                            intent.putExtra("address", ValueUtils.getString(maps.get("address")));
                            intent.putExtra("param", "5");
                            intent.putExtra("type", 1);
                        }
                        startActivity(intent);
                    }else{
                        LatLonPoint latLonPoint = ValueUtils.getValue(maps.get("location"), null);
                        if (latLonPoint != null) {
                            // Posts coordinates, name and address, with "5" and "1" in the tag and
                            // uuid fields, matching the "5" and type 1 put into the MainActivity
                            // intent.
                            EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_"+ValueUtils.getString(latLonPoint.getLongitude())+
                                    "_"+ValueUtils.getString(latLonPoint.getLatitude())+
                                    "_"+ValueUtils.getString(maps.get("name"))+"_"+ValueUtils.getString(maps.get("address"))+"_5_1"));
                        }
                        finish();
                    }
                } else if (5 == item.getType()) {
                    //更多地址
                    String keyword = etSearch.getText().toString().trim();
                    Intent intent=new Intent(StationSearchActivity.this, AddressMapListActivity.class);
                    intent.putExtra("isFirst",isFirst);
                    intent.putExtra("keyword",keyword);
                    startActivity(intent);
                }
            }
        }, R.layout.item_station_search_2_0, R.layout.item_station, R.layout.item_station_search_2_2, R.layout.item_station_search_2_3, R.layout.item_station_search_2_4, R.layout.item_station_search_2_5) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean item, int position) {
                Map<String, Object> maps = item.getData();
                int type = item.getType();
                // The single placeholder row from loadData2 has an empty name, which hides the
                // station card and shows the no-stations text.
                if (1 == type) {
                    //场站
                    View layout = holder.get(R.id.i_station_layout);
                    View nullTv = holder.get(R.id.i_station_null_tv);
                    String name = ValueUtils.getString(maps.get("name"));
                    if (StringUtils.isEmpty(name)) {
                        layout.setVisibility(View.GONE);
                        nullTv.setVisibility(View.VISIBLE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                        nullTv.setVisibility(View.GONE);
                        TextView nameTv = holder.getTextView(R.id.i_station_name_tv);
                        nameTv.setText(name);
                        TextView addressTv = holder.getTextView(R.id.i_station_address_tv);
                        addressTv.setText(ValueUtils.getString(maps.get("address")));
                        TextView distanceTv = holder.getTextView(R.id.i_station_distance_tv);
                        double distance = ValueUtils.getDouble(maps.get("distance"));
                        // The distance is read as kilometres. 0 shows the no-value label, 2.3
                        // takes the km branch with one decimal place, and 0.45 takes the metre
                        // branch as 450 with no decimals.
                        distanceTv.setText(distance == 0 ? "无" : distance >= 1 ? (ValueUtils.toDecimal(distance, 1) + "km") : ValueUtils.toDecimal(distance * 1000, 0) + "m");
                        TextView operateTimeTv = holder.getTextView(R.id.i_station_operateTime_tv);
                        String operateTime = ValueUtils.getString(maps.get("operateTime"));
                        if (StringUtils.isEmpty(operateTime)) {
                            operateTimeTv.setVisibility(View.GONE);
                        } else {
                            operateTimeTv.setVisibility(View.VISIBLE);
                        }
                        operateTimeTv.setText(operateTime);
                        TextView tagTv1 = holder.getTextView(R.id.i_station_tag_tv1);
                        TextView tagTv2 = holder.getTextView(R.id.i_station_tag_tv2);
                        TextView tagTv3 = holder.getTextView(R.id.i_station_tag_tv3);
                        TextView tagTv4 = holder.getTextView(R.id.i_station_tag_tv4);
                        TextView tagTv5 = holder.getTextView(R.id.i_station_tag_tv5);
                        // All five tags are hidden first, because recycled holders may still show
                        // tags from another station.
                        tagTv1.setVisibility(View.GONE);
                        tagTv2.setVisibility(View.GONE);
                        tagTv3.setVisibility(View.GONE);
                        tagTv4.setVisibility(View.GONE);
                        tagTv5.setVisibility(View.GONE);
                        String tag = ValueUtils.getString(maps.get("tag"));
                        if (!StringUtils.isEmpty(tag)) {
                            String[] tags = tag.split(",");
                            // Tag "1,3" shows tagTv1 and tagTv3. Any other code, or text that is
                            // not a code, shows tagTv5 with the whole tag string instead of the
                            // single code.
                            for (String str : tags) {
                                int intValue = ValueUtils.getInt(str);
                                switch (intValue) {
                                    case 1:
                                        tagTv1.setVisibility(View.VISIBLE);
                                        break;
                                    case 2:
                                        tagTv2.setVisibility(View.VISIBLE);
                                        break;
                                    case 3:
                                        tagTv3.setVisibility(View.VISIBLE);
                                        break;
                                    case 4:
                                        tagTv4.setVisibility(View.VISIBLE);
                                        break;
                                    default:
                                        tagTv5.setVisibility(View.VISIBLE);
                                        tagTv5.setText(tag);
                                        break;
                                }
                            }
                        }
                        //快充空闲
                        holder.getTextView(R.id.i_station_freeDirectCount_tv).setText(ValueUtils.toDecimal(maps.get("freeDirectCount"), 0));
                        //快充总数
                        holder.getTextView(R.id.i_station_directCount_tv).setText(ValueUtils.toDecimal(maps.get("directCount"), 0));
                        //慢充空闲
                        holder.getTextView(R.id.i_station_freeAlternatingCount_tv).setText(ValueUtils.toDecimal(maps.get("freeAlternatingCount"), 0));
                        //慢充总数
                        holder.getTextView(R.id.i_station_alternatingCount_tv).setText(ValueUtils.toDecimal(maps.get("alternatingCount"), 0));
                        //开放车位
                        holder.getTextView(R.id.i_station_openBerthNum_tv).setText(ValueUtils.toDecimal(maps.get("openBerthNum"), 0));
                        //单价
                        holder.getTextView(R.id.i_station_chargePrice_tv).setText(ValueUtils.getString(maps.get("chargePrice"), "- - ") + "元/度");
                        //占位费
                        TextView parkingChargeTv = holder.getTextView(R.id.i_station_parkingCharge_tv);
                        // parkingCharge is divided by 100 and shown with two decimal places, so
                        // 250 displays as 2.50 per hour.
                        String parkingCharge = ValueUtils.toDecimal(ValueUtils.getDouble(maps.get("parkingCharge")) / 100, 2) + "元/小时";
                        double chargeFree = ValueUtils.getDouble(maps.get("chargeFree"));
                        // Free-parking minutes from chargeFree are appended only for this exact
                        // tag text or a tag whose comma-separated codes include 4.
                        if ("充电限免".equals(tag) || ("," + tag + ",").contains(",4,")) {
                            parkingCharge = parkingCharge + "(充电免停" + ValueUtils.toDecimal(chargeFree, 0) + "分钟，实际为准)";
                        }
                        parkingChargeTv.setText(parkingCharge);
                        int isCollect = ValueUtils.getInt(maps.get("isCollect"));
                        // Only 0 and 1 set a right-hand icon, and the touch handler below acts
                        // only when that icon exists.
                        switch (isCollect) {
                            case 0:
                                nameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_collect_gray), null);
                                break;
                            case 1:
                                nameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_collect_orange), null);
                                break;
                        }
                        // The uuid and isCollect captured here are the values at bind time. After
                        // a favourite request the refresh rebinds the row with the new state.
                        String uuid = ValueUtils.getString(maps.get("uuid"));
                        nameTv.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                // Index 2 of getCompoundDrawables is the right-hand drawable, the
                                // favourite icon.
                                if (nameTv.getCompoundDrawables()[2] == null) {
                                    return false;
                                }
                                // Only a tap (the finger lifting) within the drawable's width from
                                // the right edge toggles the favourite. Returning true consumes the
                                // gesture for that area.
                                if (event.getX() > nameTv.getWidth() - nameTv.getCompoundDrawables()[2].getBounds().width()) {
                                    // Returning true for the down and move events inside the icon
                                    // area keeps the gesture coming to this listener, so the up
                                    // event arrives and triggers the toggle.
                                    if (event.getAction() != MotionEvent.ACTION_UP) return true;
                                    switch (isCollect) {
                                        case 0:
                                            //收藏场站
                                            collectPark(uuid, 0);
                                            break;
                                        case 1:
                                            //取消收藏场站
                                            collectPark(uuid, 1);
                                            break;
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                        View vLayout = holder.get(R.id.i_station_navigation_layout);
                        vLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!PermissionUtil.isLocationEnabled(StationSearchActivity.this)) {
                                    dialogLocation.show();
                                    return;
                                }
                                // Without a fix the tap only asks for one, and the user taps again
                                // once the location has arrived.
                                if (location == null) {
                                    mLocationClient.startLocation();
                                } else {
                                    // Disables the button for three seconds so quick repeated taps
                                    // do not open the route screen more than once.
                                    vLayout.setClickable(false);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            vLayout.setClickable(true);
                                        }
                                    }, 3000);
                                    Poi start = new Poi("我的位置", new LatLng(location.getLatitude(), location.getLongitude()), "我的位置");
                                    // LatLng takes latitude before longitude, so the station's two
                                    // fields are passed in that order.
                                    Poi end = new Poi(ValueUtils.getString(maps.get("name")), new LatLng(ValueUtils.getDouble(maps.get("latitude")), ValueUtils.getDouble(maps.get("longitude"))), ValueUtils.getString(maps.get("name")));
                                    AmapNaviPage.getInstance().showRouteActivity(StationSearchActivity.this, new AmapNaviParams(start, null, end, AmapNaviType.DRIVER), null);
                                }
                            }
                        });
                    }
                } else if (4 == item.getType()) {
                    //关键字搜索的地址列表
                    TextView nameTv = holder.getTextView(R.id.i_station_search_2_4_name_tv);
                    TextView addressTv = holder.getTextView(R.id.i_station_search_2_4_address_tv);
                    TextView distanceTv = holder.getTextView(R.id.i_station_search_2_4_distance_tv);
                    String name = ValueUtils.getString(maps.get("name"));
                    String address = ValueUtils.getString(maps.get("address"));
                    LatLonPoint latLonPoint = ValueUtils.getValue(maps.get("location"), null);
                    if (location != null && latLonPoint != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        float distance = AMapUtils.calculateLineDistance(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()), latLng);
                        String metresText = ValueUtils.toDecimal(distance, 0) + "m";
                        distanceTv.setText("距离" + ((distance >= 1000) ? ValueUtils.toDecimal(distance / 1000, 1) + "km" : metresText));
                    } else {
                        distanceTv.setText("");
                    }
                    nameTv.setText(name);
                    addressTv.setText(address);
                }
            }
        };


        // The screen starts in default mode with only pull-to-refresh; loading more pages is
        // turned off.
        recyclerView.setAdapter(adapter1);
        recyclerView.setPullLoadEnable(false);
        recyclerView.setOnRefreshListener(this);
    }

    /**
     * Blocks a second favourite request while one is pending and for three seconds after its
     * reply.
     */
    private boolean isCollectParking = false;
    // The favourite request, kept apart from the list loads so that a refresh does not cancel it
    private Disposable disposableCollect;
    /**
     * 取消或收藏场站
     *
     * @param uuid 场站UUID
     * @param type 收藏类型 0 收藏  1 取消收藏
     */
    private void collectPark(String uuid, int type) {
        // A tap while the guard is set is dropped without feedback.
        if (isCollectParking) return;
        isCollectParking = true;
        // Each outcome, whether success, failure reply or error, refreshes the current list and
        // then schedules the guard's release.
        disposableCollect = Network.create("https://gw.station-service.example").collectPark(uuid, type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> maps) {
                switch (type) {
                    case 0:
                        toastGo("收藏成功", Toast.LENGTH_SHORT);
                        break;
                    case 1:
                        toastGo("取消收藏成功", Toast.LENGTH_SHORT);
                        break;
                }
                // onRefresh reloads favourites or stations according to isSearch, which rebinds
                // the row with the new favourite icon.
                onRefresh();
                setCollectParking();
            }

            @Override
            public void onFail(Map<String, Object> maps) {
                super.onFail(maps);
                onRefresh();
                setCollectParking();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                toastGo("网络错误", Toast.LENGTH_SHORT);
                onRefresh();
                setCollectParking();
            }
        });
    }

    /**
     * Releases the guard 3000 ms later on the main thread, so taps within three seconds after a
     * reply are ignored.
     */
    private void setCollectParking() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isCollectParking = false;
            }
        }, 3000);
    }

    /**
     * Builds the confirm dialog for clearing history. Confirming empties the list and rebuilds the
     * rows; storage is updated in onStop.
     */
    private void initDialogView() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
        TextView contentTv = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView confirmTv = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView cancelTv = dialogView.findViewById(R.id.dialog_warn_cancel_tv);
        contentTv.setText("确定要清除搜索记录吗");
        confirmTv.setText("确定");
        cancelTv.setText("取消");
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchHistoryList.clear();
                loadData1();
                dialog.dismiss();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog = new WarnDialogView(this, dialogView, true, true);
    }

    private void initLocation() {
        // One client serves the first fix, taps on the current-location row and navigation taps
        // that find no fix. Each startLocation call leads to one onLocationChanged.
        mLocationClient = new AMapLocationClient(this);
        AMapLocationListener locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // With once-location set, each startLocation call gives one callback, and both
                // lists are rebuilt; a failed fix (error code other than 0) is not kept. Station
                // data is not refetched here.
                if (aMapLocation.getErrorCode() == 0) location = aMapLocation;
                loadData1();
                loadData2();
            }
        };
        mLocationClient.setLocationListener(locationListener);
        AMapLocationClientOption clientOption = new AMapLocationClientOption();
        clientOption.setOnceLocation(true);
        clientOption.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(clientOption);
        mLocationClient.startLocation();
    }
    /**
     * Calls onRefresh first so that, in search mode and with a fix, the station request runs
     * alongside the place search. Both finish by calling loadData2, so the list can fill in two
     * steps.
     */
    private void searchInCity(String city,String keyword){
        onRefresh();
        // 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);
        // Asks for three results per page, the same cap that loadData2 applies when building place
        // rows.
        query.setPageSize(3);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // 搜索失败时结果为空
                poiInfos = ValueUtils.getValue(poiResult == null ? null : poiResult.getPois(), new ArrayList<PoiItem>());
                // The view switches to adapter2 only when the place search answers. A station
                // reply that arrives earlier rebuilds mData2 while adapter1 is still shown.
                recyclerView.setAdapter(adapter2);
                loadData2();
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        poiSearch.searchPOIAsyn();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Search button: rejects an empty keyword, updates history the same way as the
            // keyboard action, then starts the place and station search.
            case R.id.a_station_search_search_btn:
                //开始搜索
                String keyword = etSearch.getText().toString().trim();
                if (StringUtils.isEmpty(keyword)) {
                    toastGo("请输入场站或目的地", Toast.LENGTH_SHORT);
                    return;
                }
                searchHistoryList.remove(keyword);
                if (searchHistoryList.size() >= 3) searchHistoryList.remove(searchHistoryList.size() - 1);
                searchHistoryList.add(0, keyword);
                searchInCity(App.getCity(), keyword);
                KeyboardUtils.hideSoftInput(StationSearchActivity.this);
                break;
        }
    }

    /**
     * Builds the default list in fixed order: header 0, current location 1, favourites title 2,
     * favourites 3, history title 4 and history entries 5.
     */
    private void loadData1() {
        mData1.clear();
        AdapterTypeBean adapterTypeBean0 = new AdapterTypeBean();
        adapterTypeBean0.setType(0);
        mData1.add(adapterTypeBean0);
        AdapterTypeBean adapterTypeBean1 = new AdapterTypeBean();
        adapterTypeBean1.setType(1);
        Map<String, Object> stringObjectMap1 = new HashMap<>();
        // Without a fix the map stays empty, which makes the row hide its texts and makes a tap
        // ask for a fix.
        if (location != null) {
            stringObjectMap1.put("name", location.getPoiName());
            stringObjectMap1.put("address", location.getAddress());
            stringObjectMap1.put("longitude", location.getLongitude());
            stringObjectMap1.put("latitude", location.getLatitude());
        }
        adapterTypeBean1.setData(stringObjectMap1);
        mData1.add(adapterTypeBean1);
        AdapterTypeBean adapterTypeBean2 = new AdapterTypeBean();
        adapterTypeBean2.setType(2);
        mData1.add(adapterTypeBean2);
        favoriteNum = collectList.size();
        // With no favourites, one type 3 row with an empty name is added so the section shows its
        // no-favourites text.
        if (favoriteNum == 0) {
            AdapterTypeBean adapterTypeBeanC = new AdapterTypeBean();
            adapterTypeBeanC.setType(3);
            Map<String, Object> stringObjectMap = new HashMap<>();
            stringObjectMap.put("name", "");
            adapterTypeBeanC.setData(stringObjectMap);
            mData1.add(adapterTypeBeanC);
        }
        for (Map<String, Object> collect : collectList) {
            AdapterTypeBean adapterTypeBeanC = new AdapterTypeBean();
            adapterTypeBeanC.setType(3);
            adapterTypeBeanC.setData(collect);
            mData1.add(adapterTypeBeanC);
        }
        AdapterTypeBean adapterTypeBean4 = new AdapterTypeBean();
        adapterTypeBean4.setType(4);
        mData1.add(adapterTypeBean4);
        // historyNum decides whether the clear link is visible. An empty history adds no type 5
        // rows.
        historyNum = searchHistoryList.size();
        for (String str : searchHistoryList) {
            AdapterTypeBean adapterTypeBeanH = new AdapterTypeBean();
            adapterTypeBeanH.setType(5);
            Map<String, Object> stringObjectMap = new HashMap<>();
            stringObjectMap.put("name", str);
            adapterTypeBeanH.setData(stringObjectMap);
            mData1.add(adapterTypeBeanH);
        }

        adapter1.notifyDataSetChanged();
    }

    /**
     * Builds the search list in fixed order: header 0, stations 1 or one empty placeholder,
     * keyword row 2 only when stations exist, places title 3, up to three places 4, and the
     * more-addresses row 5 only when places exist.
     */
    private void loadData2() {
        mData2.clear();
        // The no-content view is updated only in search mode, and is shown only when both stations
        // and places are empty.
        if (isSearch) {
            //搜索状态时没有搜索结果显示没有数据位置
            if (stationList.size() == 0 && poiInfos.size() == 0) {
                setNoContentLayoutVisibility(true);
            } else {
                setNoContentLayoutVisibility(false);
            }
        }
        AdapterTypeBean adapterTypeBean0 = new AdapterTypeBean();
        adapterTypeBean0.setType(0);
        mData2.add(adapterTypeBean0);
        if (stationList.size() != 0) {
            for (int i = 0; i < stationList.size(); i++) {
                Map<String, Object> objectMap = stationList.get(i);
                AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                adapterTypeBean.setType(1);
                adapterTypeBean.setData(objectMap);
                mData2.add(adapterTypeBean);
            }
            AdapterTypeBean adapterTypeBean1 = new AdapterTypeBean();
            adapterTypeBean1.setType(2);
            mData2.add(adapterTypeBean1);
        } else {
            AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
            adapterTypeBean.setType(1);
            Map<String, Object> map = new HashMap<>();
            map.put("name", "");
            adapterTypeBean.setData(map);
            mData2.add(adapterTypeBean);
        }
        AdapterTypeBean adapterTypeBean3 = new AdapterTypeBean();
        adapterTypeBean3.setType(3);
        mData2.add(adapterTypeBean3);
        if (poiInfos.size() != 0) {
            for (int i = 0; i < poiInfos.size(); i++) {
                // Stops after three places even if the search returned more.
                if (i==3) break;
                PoiItem poiItem = poiInfos.get(i);
                AdapterTypeBean adapterTypeBean4 = new AdapterTypeBean();
                adapterTypeBean4.setType(4);
                Map<String, Object> map = new HashMap<>();
                map.put("name", poiItem.getTitle());
                // The shown address is city name, district name and snippet joined with no
                // separator.
                map.put("address", poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet());
                map.put("location", poiItem.getLatLonPoint());
                adapterTypeBean4.setData(map);
                mData2.add(adapterTypeBean4);
            }
            AdapterTypeBean adapterTypeBean5 = new AdapterTypeBean();
            adapterTypeBean5.setType(5);
            mData2.add(adapterTypeBean5);
        }
        adapter2.notifyDataSetChanged();


    }

    @Override
    public void onRefresh() {
        // In search mode the station request needs coordinates. Without a fix the refresh
        // indicator is closed and nothing is fetched.
        if (isSearch){
            if (location == null) {
                recyclerView.setPullLoadMoreCompleted();
                return;
            }
            parkList();
        }else{
            collectParkList();
        }

    }

    /**
     * 查询收藏列表
     */
    private void collectParkList() {
        // Calls unSubscribe before storing the new request in disposable, the field shared with
        // parkList.
        unSubscribe();
        disposable = Network.create("https://gw.station-service.example").collectParkList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> objectMap) {
                recyclerView.setPullLoadMoreCompleted();
                // A missing or mistyped result falls back to an empty list, which clears the
                // favourites.
                List<Map<String, Object>> list = ValueUtils.getValue(objectMap.get("result"), new ArrayList<Map<String, Object>>());
                collectList.clear();
                collectList.addAll(list);
                loadData1();
            }

            @Override
            public void onFail(Map<String, Object> maps) {
                recyclerView.setPullLoadMoreCompleted();
                super.onFail(maps);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                recyclerView.setPullLoadMoreCompleted();
                toastGo("网络错误", Toast.LENGTH_SHORT);
            }
        });
    }

    private void parkList() {
        unSubscribe();
        // Sends the city, current coordinates and trimmed keyword. Because this runs only after
        // the null check in onRefresh, location is set here.
        disposable = Network.create("https://gw.station-service.example").parkList(3, 1, App.getCity(), location.getLongitude(), location.getLatitude(), 0, etSearch.getText().toString().trim()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> objectMap) {
                recyclerView.setPullLoadMoreCompleted();
                // Stations are read from result.list, and each missing level falls back to an
                // empty value, so a bad reply empties stationList.
                Map<String, Object> result = ValueUtils.getValue(objectMap.get("result"), new HashMap<String, Object>());
                List<Map<String, Object>> list = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());


                stationList.clear();
                stationList.addAll(list);
                loadData2();
            }

            @Override
            public void onFail(Map<String, Object> maps) {
                recyclerView.setPullLoadMoreCompleted();
                super.onFail(maps);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                recyclerView.setPullLoadMoreCompleted();
                toastGo("网络错误", Toast.LENGTH_SHORT);
            }
        });
    }


}
