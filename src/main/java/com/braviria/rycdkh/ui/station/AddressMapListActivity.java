/*
 * Lists map points of interest that match a keyword in the app's current city, with each item's
 * distance from a one-time location fix. onStart and pull-to-refresh search page 0, and load-more
 * searches the next page. The search callback stores that page in poiInfos, and loadData turns it
 * into rows in mData, clearing them first on page 0. Tapping a row either opens MainActivity with
 * the point's coordinates, name and address, or posts the same values as one RefreshMessageEvent
 * and finishes. The isFirst extra chooses between the two.
 */
package com.braviria.rycdkh.ui.station;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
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
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.XRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AddressMapListActivity extends BaseActivity
        implements XRecyclerView.OnRefreshListener, XRecyclerView.LoadMoreListener {
    private XRecyclerView recyclerView;
    private XRecyclerView.XRecyclerViewAdapter adapter;
    /**
     * True, the default, opens MainActivity on tap; false posts an event and closes instead.
     */
    private boolean isFirst = true;
    private List<AdapterTypeBean> mData = new ArrayList<>();
    /**
     * Zero-based page index shared by searchInCity, its callback and loadData; load-more raises it
     * before searching, and a repeated page lowers it again.
     */
    private int pageNum = 0;
    /**
     * Null until a successful fix arrives; until then rows show no distance.
     */
    private AMapLocation location;
    /**
     * Holds only the most recently accepted page, not all rows shown.
     */
    private List<PoiItem> poiInfos = new ArrayList<>();
    private String keyword;
    private AMapLocationClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as true.
        isFirst = getIntent().getBooleanExtra("isFirst", true);
        keyword = getIntent().getStringExtra("keyword");
        setContentView(R.layout.activity_address_map_list);
        initView();
        initLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible, so coming back to it reloads page 0 and
        // drops the pages that were loaded earlier.
        pageNum = 0;
        searchInCity(App.getCity(), keyword);
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("相关目的地", toolbar);
        recyclerView = findViewById(R.id.a_address_map_list_RecyclerView);
        adapter = new XRecyclerView.XRecyclerViewAdapter(
                this,
                mData,
                new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, AdapterTypeBean adapterTypeBean, int position) {
                        Map<String, Object> data = adapterTypeBean.getData();
                        switch (adapterTypeBean.getType()) {
                            case 0: {
                                if (isFirst) {
                                    Intent intent = new Intent(AddressMapListActivity.this, MainActivity.class);
                                    LatLonPoint point = ValueUtils.getValue(data.get("location"), null);
                                    // Without a location, MainActivity is still started, but with
                                    // none of these extras.
                                    if (point != null) {
                                        intent.putExtra("longitude", point.getLongitude());
                                        intent.putExtra("latitude", point.getLatitude());
                                        intent.putExtra("name", ValueUtils.getString(data.get("name")));
                                        intent.putExtra("address", ValueUtils.getString(data.get("address")));
                                        // The same "5" and type 1 values are appended to the event
                                        // string in the other branch.
                                        intent.putExtra("param", "5");
                                        intent.putExtra("type", 1);
                                    }
                                    startActivity(intent);
                                } else {
                                    LatLonPoint point = ValueUtils.getValue(data.get("location"), null);
                                    if (point != null) {
                                        // Packs longitude, latitude, name, address, "5" and "1"
                                        // into a single underscore-joined name after the
                                        // "AddressMapListActivity" prefix, in the same order as
                                        // the extras of the other branch.
                                        RefreshMessageEvent message = new RefreshMessageEvent("AddressMapListActivity_"
                                                + ValueUtils.getString(point.getLongitude()) + "_"
                                                + ValueUtils.getString(point.getLatitude()) + "_"
                                                + ValueUtils.getString(data.get("name")) + "_"
                                                + ValueUtils.getString(data.get("address")) + "_"
                                                + "5_1");
                                        EventBus.getDefault().post(message);
                                    }
                                    // The screen closes even when the point has no location and no
                                    // event was posted.
                                    finish();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                },
                R.layout.item_address_map_list
        ) {
            @Override
            public void onBindViewHolder(XViewHolder xViewHolder, AdapterTypeBean adapterTypeBean, int position) {
                Map<String, Object> data = adapterTypeBean.getData();
                switch (adapterTypeBean.getType()) {
                    case 0: {
                        TextView nameTv = xViewHolder.getTextView(R.id.i_address_map_list_name_tv);
                        TextView addressTv = xViewHolder.getTextView(R.id.i_address_map_list_address_tv);
                        TextView distanceTv = xViewHolder.getTextView(R.id.i_address_map_list_distance_tv);
                        String name = ValueUtils.getString(data.get("name"));
                        String address = ValueUtils.getString(data.get("address"));
                        LatLonPoint point = ValueUtils.getValue(data.get("location"), null);
                        // Both the device fix and the point are needed; while the fix is missing
                        // the text is blank until the location listener redraws the list.
                        if (location != null && point != null) {
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            LatLng pointLatLng = new LatLng(point.getLatitude(), point.getLongitude());
                            // Straight-line distance in metres, shown with no decimals below 1000;
                            // for example, 2345 m becomes 2.345 and is shown with one decimal and
                            // "km".
                            float distance = AMapUtils.calculateLineDistance(pointLatLng, latLng);
                            String distanceText = (ValueUtils.toDecimal(distance, 0)) + "m";
                            if (distance >= 1000) {
                                distanceText = (ValueUtils.toDecimal(distance / 1000, 1)) + "km";
                            }
                            distanceText = "距离" + distanceText;
                            distanceTv.setText(distanceText);
                        } else {
                            distanceTv.setText("");
                        }
                        nameTv.setText(name);
                        addressTv.setText(address);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Load-more is switched on here and never switched off, even after a repeated page.
        recyclerView.setPullLoadEnable(true);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(this);
    }

    private void initLocation() {
        client = new AMapLocationClient(this);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A one-time fix (a failed one, error code other than 0, is not kept); the current
                // items are redrawn so their distances appear.
                if (aMapLocation.getErrorCode() == 0) location = aMapLocation;
                adapter.notifyDataSetChanged();
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();
        // A single fix is requested, so the listener sees one result and the distances are not
        // updated afterwards.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        client.setLocationOption(option);
        client.startLocation();
    }

    private void searchInCity(String city, String keyWord) {
        PoiSearch.Query query = new PoiSearch.Query(keyWord, "", city);
        // 设置每页最多返回多少条poiitem
        query.setPageSize(20);
        query.setPageNum(pageNum);
        PoiSearch poi = new PoiSearch(this, query);
        poi.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // Signalled first so the refresh or load-more indicator stops even when the search
                // failed.
                recyclerView.setPullLoadMoreCompleted();
                // A failed search (no result, code other than 1000) leaves the list as it was.
                if (poiResult == null || i != 1000) return;
                // A missing list is treated as an empty page.
                List<PoiItem> list = ValueUtils.getValue(poiResult.getPois(), new ArrayList<PoiItem>());
                // A later page the same size as the previous one is checked item by item. If any
                // item at the same index has the same title, city, district and snippet, the page
                // counts as repeated: pageNum is rolled back and the list is left unchanged. Page 0
                // always replaces the list.
                if (pageNum > 0 && list.size() == poiInfos.size()) {
                    // 数据已更新完
                    for (int index = 0; index < list.size(); index++) {
                        PoiItem newItem = list.get(index);
                        PoiItem oldItem = poiInfos.get(index);
                        if (newItem.getTitle().equals(oldItem.getTitle())
                                && newItem.getCityName().equals(oldItem.getCityName())
                                && newItem.getAdName().equals(oldItem.getAdName())
                                && newItem.getSnippet().equals(oldItem.getSnippet())) {
                            // Rolling back means the next load-more asks for this same page number
                            // again.
                            pageNum--;
                            return;
                        }
                    }
                }
                // Only the new page is kept; earlier pages already live as rows in mData.
                poiInfos = list;
                loadData();
            }

            @Override
            public void onPoiItemSearched(PoiItem item, int rcode) {

            }
        });
        // 异步搜索
        poi.searchPOIAsyn();
    }

    private void loadData() {
        // Page 0 replaces all rows, and later pages are appended; for example, three load-mores of
        // 20 items each give 80 rows after the first page.
        if (pageNum == 0) {
            mData.clear();
        }
        AdapterTypeBean bean;
        for (int i = 0; i < poiInfos.size(); i++) {
            PoiItem item = poiInfos.get(i);
            bean = new AdapterTypeBean();
            bean.setType(0);
            Map<String, Object> data = new HashMap<>();
            data.put("name", item.getTitle());
            data.put("address", item.getCityName() + item.getAdName() + item.getSnippet());
            data.put("location", item.getLatLonPoint());
            bean.setData(data);
            mData.add(bean);
        }

        // The empty-content layout appears only when no rows are left, for example when page 0
        // comes back empty.
        if (mData.size() > 0) {
            setNoContentLayoutVisibility(false);
        } else {
            setNoContentLayoutVisibility(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Releases the location client created in initLocation.
        client.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts again at page 0, so the next callback clears the rows.
        pageNum = 0;
        searchInCity(App.getCity(), keyword);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the search so the callback can tell a later page from page 0; an
        // empty later page adds nothing and leaves the index raised.
        pageNum++;
        searchInCity(App.getCity(), keyword);
    }
}
