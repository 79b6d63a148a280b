/*
 * Exercises the main station screen against the stub server. Location permission is granted and
 * the device has a fixed position near 西湖文化广场, so stations come back nearest first, as in
 * BY_DISTANCE. Each test opens MainActivity, waits until the list adapter holds the expected
 * count, and then drives map markers, list rows, the three filter popups, the city popup and
 * search events posted on EventBus. Results are read from the map's on-screen markers and the
 * RecyclerView. Every helper reads main, so helpers work only after the screen has been opened.
 * ShanghaiGeocoder replaces the geocoder in one test so that the located city differs from the
 * chosen one.
 */
package com.braviria.rycdkh;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AmapRouteActivity;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.ui.station.StationDetailsActivity;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

import static com.braviria.rycdkh.AppRunner.icon;
import static com.braviria.rycdkh.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: stations on the map and as a list, filters, collect and navigate from a list row and the map sheet, search result events. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Expected order of both the markers and the list rows for the fixed position, nearest first.
     */
    private static final String[] BY_DISTANCE = {"西湖文化广场充电站", "钱江新城充电站", "滨江物联网街充电站", "萧山机场P2充电站"};
    /**
     * The screen under test, set by openMain or by a direct open; every helper reads it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        // Granted before the screen opens, since the station distances are measured from the
        // device position.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 441 m from 西湖文化广场, 7.275 km from 钱江新城, 10.557 km from 滨江, 28.095 km from 萧山机场
        AppRunner.setLocation(30.2750, 120.1450);
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    @Test
    public void firstFixPutsOneMarkerPerStationAndATapOpensTheSheetAndDetails() {
        // Waits for the four 杭州市 stations.
        openMain(4);
        List<String> titles = new ArrayList<>();
        // Markers appear in the same nearest-first order as the list, one per station.
        for (Marker marker : map().getMapScreenMarkers()) titles.add(marker.getTitle());
        assertEquals(Arrays.asList(BY_DISTANCE), titles);

        Dialog sheet = tapMarker("钱江新城充电站");
        // 7.275 km is rounded to one decimal and shown as 7.3km.
        assertEquals("7.3km", text(sheet, R.id.i_station_distance_tv));
        assertEquals("杭州市上城区富春路188号", text(sheet, R.id.i_station_address_tv));
        assertEquals("1.20元/度", text(sheet, R.id.i_station_chargePrice_tv));
        assertEquals("5.00元/小时(充电免停120分钟，实际为准)", text(sheet, R.id.i_station_parkingCharge_tv));
        // Joined as free/total direct, then free/total alternating, then open berths.
        assertEquals("1/2 1/2 12", text(sheet, R.id.i_station_freeDirectCount_tv) + "/" + text(sheet, R.id.i_station_directCount_tv)
                + " " + text(sheet, R.id.i_station_freeAlternatingCount_tv) + "/" + text(sheet, R.id.i_station_alternatingCount_tv)
                + " " + text(sheet, R.id.i_station_openBerthNum_tv));
        // Each tag view is shown only for a tag this station has.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.i_station_tag_tv1).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.i_station_tag_tv2).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.i_station_tag_tv4).getVisibility());

        // Tapping the sheet body starts the details screen with the station's uuid; nextStarted
        // reads that intent.
        sheet.findViewById(R.id.view_dialog_layout).performClick();
        Intent details = AppRunner.nextStarted();
        assertEquals(StationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("park-hz-01", details.getStringExtra("uuid"));
    }

    @Test
    @Config(shadows = MainScreenTest.ShanghaiGeocoder.class)
    public void aLocatedCityOtherThanTheChosenOneOffersToSwitch() {
        // ShanghaiGeocoder puts the position in 上海市 while 杭州市 is the chosen city, so the screen
        // offers to switch.
        openMain(4);
        Dialog prompt = AppRunner.shownDialog();
        assertNotNull(prompt);
        assertEquals("检测到当前定位城市为上海市，是否由杭州市切换到上海市？", text(prompt, R.id.dialog_warn_content_tv));
        prompt.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        // After the switch, the list reloads with the two 上海市 stations, and the city is saved in
        // App.
        awaitRows(2);
        assertEquals("上海市", text(main, R.id.toolbar_tv));
        assertEquals("上海市", App.getCity());
        assertEquals(2, map().getMapScreenMarkers().size());
    }

    @Test
    public void listToggleShowsRowsAndARowOpensDetails() {
        openMain(4);
        // The title icon toggles between list and map. The hidden one becomes INVISIBLE rather
        // than GONE.
        main.findViewById(R.id.a_main_title_iv).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.a_main_RecyclerView).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.a_main_MapView).getVisibility());
        for (int i = 0; i < BY_DISTANCE.length; i++) assertEquals(BY_DISTANCE[i], text(row(i), R.id.i_station_name_tv));

        // Row 1 is 钱江新城, the station with uuid park-hz-01 in the marker test.
        row(1).performClick();
        Intent details = AppRunner.nextStarted();
        assertEquals(StationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("park-hz-01", details.getStringExtra("uuid"));

        main.findViewById(R.id.a_main_title_iv).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.a_main_MapView).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.a_main_RecyclerView).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndRefreshStartsOver() throws Exception {
        // 1001 stations in 杭州市: a refresh asks for 1000, so there is exactly one more page
        AppRunner.stopServer();
        Gson gson = new Gson();
        @SuppressWarnings("unchecked")
        Map<String, Object> seed = gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8), Map.class);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> stations = (List<Map<String, Object>>) seed.get("stations");
        // 997 copies of the first station, each with its own uuid, bring 杭州市 to the 1001 stations
        // the test needs.
        for (int i = 0; i < 997; i++) {
            Map<String, Object> copy = new LinkedHashMap<>(stations.get(0));
            copy.put("uuid", "park-x-" + i);
            stations.add(copy);
        }
        File file = File.createTempFile("seed", ".json");
        // The temporary seed file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), gson.toJson(seed).getBytes(StandardCharsets.UTF_8));
        StubServer server = StubServer.start(0, file.getPath());
        // Points the app at this server before MainActivity opens.
        System.setProperty("server.url", "http://127.0.0.1:" + server.getPort());
        try {
            openMain(1000);
            main.findViewById(R.id.a_main_title_iv).performClick();
            // Scrolling to the last row of the first page loads the next page, which adds the
            // 1001st row.
            recycler().scrollToPosition(999);
            awaitRows(1001);
            // Calling onLoadMore once everything is loaded adds nothing, so the count stays 1001.
            main.onLoadMore();
            AppRunner.pump(1000);
            assertEquals(1001, recycler().getAdapter().getItemCount());

            // A refresh starts over from the first page, so the count goes back to 1000.
            main.onRefresh();
            awaitRows(1000);
        } finally {
            // Stopped in finally so a failed assertion does not leave this server running.
            server.stop();
        }
    }

    @Test
    public void eachFilterReplacesTheOthersAndTheCityPopupSavesTheCity() {
        openMain(4);
        // 10km keeps the stations at 441 m and 7.3 km; 滨江 at 10.6 km falls outside.
        choose(R.id.a_main_title_layout1, "10km");
        assertNames("西湖文化广场充电站", "钱江新城充电站");
        assertEquals("10km", text(main, R.id.a_main_title_tv1));

        // the district drops the distance: 滨江 is 10.6 km away
        choose(R.id.a_main_title_layout2, "滨江区");
        assertNames("滨江物联网街充电站");
        // The distance title resets to 全市 once a district is set.
        assertEquals("全市 滨江区", text(main, R.id.a_main_title_tv1) + " " + text(main, R.id.a_main_title_tv2));

        // The pile filter clears the district and keeps the stations that have a free direct pile,
        // which drops 滨江.
        choose(R.id.a_main_title_layout3, "直流桩空闲");
        assertNames("西湖文化广场充电站", "钱江新城充电站", "萧山机场P2充电站");
        assertEquals("全市 行政区 直流桩空闲", text(main, R.id.a_main_title_tv1) + " " + text(main, R.id.a_main_title_tv2)
                + " " + text(main, R.id.a_main_title_tv3));

        // Opens the city popup, which choose(0, …) then reads as the popup already showing.
        main.findViewById(R.id.toolbar_layout2).performClick();
        choose(0, "宁波市");
        assertNames("鄞州万达充电站");
        assertEquals("宁波市", text(main, R.id.toolbar_tv));
        assertEquals("宁波市", App.getCity());
        // Changing the city resets the pile filter title to 所有桩.
        assertEquals("所有桩", text(main, R.id.a_main_title_tv3));
    }

    @Test
    public void collectIconTogglesFromTheRowAndTheSheet() {
        // Collecting needs a signed-in account.
        AppRunner.signIn("13800000001", "123456");
        openMain(4);
        main.findViewById(R.id.a_main_title_iv).performClick();
        TextView name = row(1).findViewById(R.id.i_station_name_tv);
        // Row 1 starts out collected, with the orange icon.
        assertEquals(R.mipmap.ic_collect_orange, icon(name));
        touchIcon(name);
        AppRunner.awaitToast("取消收藏成功", 10000);
        // Waits for the list reload so that row 1 shows the new icon.
        AppRunner.pump(1000); // the station list the app reloads after it
        assertEquals(R.mipmap.ic_collect_gray, icon((TextView) row(1).findViewById(R.id.i_station_name_tv)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog sheet = tapMarker("西湖文化广场充电站");
        assertEquals(R.mipmap.ic_collect_gray, icon((TextView) sheet.findViewById(R.id.i_station_name_tv)));
        touchIcon((TextView) sheet.findViewById(R.id.i_station_name_tv));
        // Collecting from the sheet dismisses the sheet, so it is opened again to read the new
        // state.
        assertFalse(sheet.isShowing());
        AppRunner.awaitToast("收藏成功", 10000);
        AppRunner.pump(1000);
        sheet = tapMarker("西湖文化广场充电站");
        assertEquals(R.mipmap.ic_collect_orange, icon((TextView) sheet.findViewById(R.id.i_station_name_tv)));
    }

    @Test
    public void navigationOpensTheRoutePageOrRemindsThatLocationIsOff() {
        openMain(4);
        main.findViewById(R.id.a_main_title_iv).performClick();
        // With both providers off, navigation shows the location reminder instead of routing.
        LocationManager lm = (LocationManager) app().getSystemService("location");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        row(0).findViewById(R.id.i_station_navigation_layout).performClick();
        Dialog reminder = AppRunner.shownDialog();
        assertEquals(main.getString(R.string.dwfw), text(reminder, R.id.dialog_warn_content_tv));
        reminder.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        // Confirming the reminder starts nothing.
        assertNull(AppRunner.nextStarted());

        // Once a position is set again, navigation starts the route page with the station as the
        // end point and the position as the start point.
        AppRunner.setLocation(30.2750, 120.1450);
        row(0).findViewById(R.id.i_station_navigation_layout).performClick();
        Intent route = AppRunner.nextStarted();
        assertEquals(AmapRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("西湖文化广场充电站", route.getStringExtra("end_name"));
        assertEquals(30.278, route.getDoubleExtra("end_latitude", 0), 1e-9);
        assertEquals(30.2750, route.getDoubleExtra("start_latitude", 0), 1e-9);

        // Switches back to the map to navigate from a marker's sheet.
        main.findViewById(R.id.a_main_title_iv).performClick();
        tapMarker("萧山机场P2充电站").findViewById(R.id.i_station_navigation_layout).performClick();
        route = AppRunner.nextStarted();
        assertEquals("萧山机场P2充电站", route.getStringExtra("end_name"));
        assertEquals(120.434, route.getDoubleExtra("end_longitude", 0), 1e-9);
    }

    @Test
    public void searchResultEventsPickListOrMapFilterAndAddressMarker() {
        openMain(4);
        // a place (StationSearchActivity / AddressMapListActivity): map, 5 km around the place, its marker
        EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_120.18266_30.24358_杭州火车站_环城东路1号_5_1"));
        awaitRows(1);
        assertEquals("5km", text(main, R.id.a_main_title_tv1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.a_main_MapView).getVisibility());
        List<Marker> markers = map().getMapScreenMarkers();
        // One station lies within 5 km of the place, plus the place's own marker.
        assertEquals(2, markers.size());
        assertEquals("杭州火车站", markers.get(1).getTitle());
        // The place marker sits below the station markers at z-index -1.
        assertEquals(-1f, markers.get(1).getZIndex(), 0);
        // Distances are now measured from the place, not from the device position.
        assertEquals("3.1km", text(tapMarker("钱江新城充电站"), R.id.i_station_distance_tv));
        map().performMarkerClick(markers.get(1));
        assertEquals("杭州火车站", text(AppRunner.shownDialog(), R.id.view_station_map_dialogButtom_name_tv));
        assertEquals("环城东路1号", text(AppRunner.shownDialog(), R.id.view_station_map_dialogButtom_address_tv));

        // a station keyword: list, keyword in the box, distance filter gone
        EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_0_0_ _ _西湖_0"));
        assertNames("西湖文化广场充电站");
        assertEquals(View.VISIBLE, main.findViewById(R.id.a_main_RecyclerView).getVisibility());
        assertEquals("西湖 全市", text(main, R.id.a_main_editText) + " " + text(main, R.id.a_main_title_tv1));

        // "search on map": the map with every station and no address marker
        EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_0_0_ _ _ _ "));
        // All four stations come back, with only their markers on the map.
        awaitRows(4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.a_main_MapView).getVisibility());
        assertEquals(4, map().getMapScreenMarkers().size());
        assertEquals("", text(main, R.id.a_main_editText));

        // a place with no search type: the map, every station and the place's marker
        EventBus.getDefault().post(new RefreshMessageEvent("StationSearchActivity_120.18266_30.24358_杭州火车站_环城东路1号__"));
        // The row count does not change here, so a fixed pump replaces awaitRows.
        AppRunner.pump(1000);
        assertEquals(5, map().getMapScreenMarkers().size());
        // The place marker is added after the four station markers.
        assertEquals("杭州火车站", map().getMapScreenMarkers().get(4).getTitle());
    }

    @Test
    public void aStoredCityMissingFromTheCityListCanStillBeChanged() {
        // The stored city is one that the popup does not list, and the user can still switch away
        // from it.
        App.setCity("温州市");
        main = AppRunner.open(MainActivity.class, new Intent());
        // A fixed pump replaces awaitRows because no row count is expected for 温州市.
        AppRunner.pump(1500);
        main.findViewById(R.id.toolbar_layout2).performClick();
        choose(0, "杭州市");
        assertEquals("杭州市", App.getCity());
        awaitRows(4);
    }

    @Test
    public void rowTextsFormatDistancePriceAndParking() {
        openMain(4);
        main.findViewById(R.id.a_main_title_iv).performClick();
        // Distances under 1 km show in metres, as in 441m; others show one decimal in km. The
        // free-parking note appears only for stations that have free minutes.
        String[] expected = {
                "441m|1.35元/度|6.00元/小时",
                "7.3km|1.20元/度|5.00元/小时(充电免停120分钟，实际为准)",
                "10.6km|1.00元/度|3.00元/小时(充电免停60分钟，实际为准)",
                "28.1km|1.50元/度|10.00元/小时"};
        for (int i = 0; i < expected.length; i++) {
            View row = row(i);
            assertEquals(expected[i], text(row, R.id.i_station_distance_tv) + "|" + text(row, R.id.i_station_chargePrice_tv)
                    + "|" + text(row, R.id.i_station_parkingCharge_tv));
        }
        // 萧山 has no tags: none of the recycled row's tags stay visible
        assertEquals(View.GONE, row(3).findViewById(R.id.i_station_tag_tv4).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.i_station_tag_tv5).getVisibility());
    }

    /** A Geocoder that places every fix in 上海市. */
    @Implements(Geocoder.class)
    public static class ShanghaiGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("上海市");
            return Collections.singletonList(address);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void openMain(int stations) {
        main = AppRunner.open(MainActivity.class, new Intent());
        awaitRows(stations);
    }

    private AMap map() {
        // Markers read through this map are those currently on screen.
        return ((MapView) main.findViewById(R.id.a_main_MapView)).getMap();
    }

    private RecyclerView recycler() {
        return AppRunner.recycler(main.findViewById(R.id.a_main_RecyclerView));
    }

    private void awaitRows(int count) {
        // Polls every 50 ms for up to 10 s. The last pump lets a final rebind settle, and the
        // assert then reports the count if it never matched.
        long end = System.currentTimeMillis() + 10000;
        while (recycler().getAdapter().getItemCount() != count && System.currentTimeMillis() < end) AppRunner.pump(50);
        AppRunner.pump(100);
        assertEquals(count, recycler().getAdapter().getItemCount());
    }

    private View row(int position) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row that has
        // not been laid out.
        recycler().scrollToPosition(position);
        AppRunner.pump(50);
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the rows to become names (the count may stay the same while a reload is on its way). */
    private void assertNames(String... names) {
        long end = System.currentTimeMillis() + 10000;
        // Stops early once the count matches and row 0 shows the first expected name; every row is
        // compared afterwards.
        while (System.currentTimeMillis() < end && (recycler().getAdapter().getItemCount() != names.length
                || !names[0].equals(text(row(0), R.id.i_station_name_tv)))) {
            AppRunner.pump(50);
        }
        awaitRows(names.length);
        for (int i = 0; i < names.length; i++) assertEquals(names[i], text(row(i), R.id.i_station_name_tv));
    }

    private Dialog tapMarker(String title) {
        for (Marker marker : map().getMapScreenMarkers()) {
            // Clicks every marker that has this title, so the sheet returned is the one shown
            // last.
            if (title.equals(marker.getTitle())) map().performMarkerClick(marker);
        }
        AppRunner.pump(50);
        return AppRunner.shownDialog();
    }

    /** Opens the filter popup under layoutId (0: the one already shown) and taps the entry showing name. */
    private void choose(int layoutId, String name) {
        if (layoutId != 0) main.findViewById(layoutId).performClick();
        // The latest popup is either the one just opened or, for 0, the one already showing.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.view_main_popup_wiindow_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry view is built from the adapter, so entries need not be laid out in the
            // list.
            View item = list.getAdapter().getView(i, null, list);
            TextView label = item.findViewById(R.id.i_main_popup_name_tv);
            // Entries use one of two label ids, depending on which popup they belong to.
            if (label == null) label = item.findViewById(R.id.i_main_popup_tv);
            if (name.equals(label.getText().toString())) {
                // The chosen entry has to close the popup.
                list.performItemClick(item, i, i);
                assertFalse(popup.isShowing());
                return;
            }
        }
        // Fails when no entry shows the name.
        throw new AssertionError("no entry " + name);
    }

    private static void touchIcon(TextView name) {
        // The touch lands 2 px in from the right edge at mid height, where the name's collect icon
        // sits.
        AppRunner.tap(name, name.getWidth() - 2, name.getHeight() / 2f);
    }
}
