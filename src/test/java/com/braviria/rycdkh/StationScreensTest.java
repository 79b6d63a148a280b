/*
 * Drives the station screens under Robolectric against a local stub server: each test starts the
 * server, fixes the device location and signs in, then opens a screen through AppRunner, acts on
 * its views and checks three things: what the screen shows, what it starts next, and, through a
 * Network service, what the server now holds. Screens fill asynchronously, so checks go through
 * helpers that pump the main looper for at most 80 rounds of 100 ms until the expected texts or
 * map markers appear. Started screens are read back as intents by started, and follow opens them
 * so a flow can go on inside them. tearDown closes the opened screens, clears the scan.code
 * property some tests set, and then stops the server.
 */
package com.braviria.rycdkh;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AmapRouteActivity;
import com.braviria.rycdkh.fragment.station.StationDetails0Fragment;
import com.braviria.rycdkh.fragment.station.StationDetails1Fragment;
import com.braviria.rycdkh.fragment.station.StationDetails2Fragment;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.CollectListActivity;
import com.braviria.rycdkh.ui.ScanCodeActivity;
import com.braviria.rycdkh.ui.scan.ConfirmChargeActivity;
import com.braviria.rycdkh.ui.station.AddressMapListActivity;
import com.braviria.rycdkh.ui.station.StationDetailsActivity;
import com.braviria.rycdkh.ui.station.StationSearchActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.braviria.rycdkh.AppRunner.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Station search, details, address list and favourites, with collect and navigate from these screens. Tall screen: every row is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class StationScreensTest {
    /**
     * Name of the one station the signed-in account has collected at the start of each test;
     * openDetails also expects it as the name of park-hz-01.
     */
    private static final String QJ = "钱江新城充电站";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server starts before anything else, so setUp and every test run against it. The
        // location fixed next is the origin that the 1.4km distances and the navigation start
        // latitude are checked against.
        AppRunner.startServer();
        app = RuntimeEnvironment.getApplication();
        AppRunner.setLocation(30.2592444615, 120.219375416);
        AppRunner.signIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        // Screens registered on EventBus must not outlive the test.
        AppRunner.closeAll();
        // Clears the scan code set by detailsNavigateToTheStationAndScanToCharge so that it cannot
        // reach a later test.
        System.clearProperty("scan.code");
        // Stopped only after every screen is closed, so no open screen is left working against it.
        AppRunner.stopServer();
    }

    @Test
    public void collectListShowsTheCollectsRefreshesAndOpensDetails() {
        // The list starts with the single collected station, shown 1.4km from the location fixed
        // in setUp.
        CollectListActivity list = AppRunner.open(CollectListActivity.class, new Intent(app, CollectListActivity.class));
        awaitTexts(root(list), R.id.i_station_distance_tv, "1.4km");
        awaitTexts(root(list), R.id.i_station_name_tv, QJ);

        // Collects a second station on the server through a fresh service, not through the screen,
        // so only the reload below can bring it into the list.
        Network.create("https://gw.example").collectPark("park-hz-03", 0).blockingFirst();
        // Called directly, as a pull-to-refresh would, and the list must then show both stations
        // in server order.
        list.onRefresh();
        awaitTexts(root(list), R.id.i_station_name_tv, QJ, "滨江物联网街充电站");
        // row returns the list row whose texts include the name, and a click on it must start the
        // details screen with that station's uuid.
        row(root(list), "滨江物联网街充电站").performClick();
        assertEquals("park-hz-03", started(StationDetailsActivity.class).getStringExtra("uuid"));
    }

    @Test
    public void uncollectingFromTheCollectListRemovesTheStation() {
        CollectListActivity list = AppRunner.open(CollectListActivity.class, new Intent(app, CollectListActivity.class));
        awaitTexts(root(list), R.id.i_station_name_tv, QJ);
        TextView name = row(root(list), QJ).findViewById(R.id.i_station_name_tv);
        // a finger put on the icon to scroll removes nothing
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched, at the same point that tapIcon uses, with no ACTION_UP
        // after it.
        name.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, name.getWidth() - 2, name.getHeight() / 2f, 0));
        AppRunner.pump(1000);
        // After a second of pumping the server still holds the collect, so a touch that only
        // starts a gesture removes nothing.
        assertEquals(1, serverCollects().size());
        // a tap removes it, even when a list reload starts before the answer
        tapIcon(name);
        // The reload starts right after the tap and before the uncollect answer arrives; the
        // station must still end up removed.
        list.onRefresh();
        AppRunner.awaitToast("取消收藏成功", 8000);
        // With no expected texts, this waits until no station name is shown at all.
        awaitTexts(root(list), R.id.i_station_name_tv);
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_content_layout).getVisibility());
        assertTrue(serverCollects().isEmpty());
    }

    @Test
    public void collectListWithoutAFixNavigatesNowhere() {
        // The string "location" is the value of Context.LOCATION_SERVICE.
        LocationManager lm = (LocationManager) app.getSystemService("location");
        // Clears the last known location of each provider, so the app has no position to start a
        // route from.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, null);
        CollectListActivity list = AppRunner.open(CollectListActivity.class, new Intent(app, CollectListActivity.class));
        awaitTexts(root(list), R.id.i_station_name_tv, QJ);
        AppRunner.pump(500);
        row(root(list), QJ).findViewById(R.id.i_station_navigation_layout).performClick();
        // The navigation click must start nothing at all, neither a route screen nor anything
        // else.
        assertNull(AppRunner.nextStarted());
    }

    @Test
    public void searchShowsCollectsWhenIdleFindsStationsAndPlacesAndOpensAStation() {
        StationSearchActivity search = AppRunner.open(StationSearchActivity.class,
                new Intent(app, StationSearchActivity.class).putExtra("isFirst", false));
        awaitTexts(root(search), R.id.i_collect_name_tv, QJ);
        // Id 0 collects every shown TextView, so the header with the count of collects, here 1, is
        // found wherever it sits.
        assertTrue(texts(root(search), 0).contains("我收藏的场站(1)"));

        // A keyword of only a space counts as empty: the prompt toast is shown.
        search(search, " ");
        assertEquals("请输入场站或目的地", ShadowToast.getTextOfLatestToast());
        // A keyword that matches nothing makes the empty layout visible.
        search(search, "北京");
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_content_layout).getVisibility());

        // Here one keyword finds a station row and a place row, each in its own section, and the
        // empty layout is hidden again.
        search(search, "西湖");
        awaitTexts(root(search), R.id.i_station_name_tv, "西湖文化广场充电站");
        awaitTexts(root(search), R.id.i_station_search_2_4_name_tv, "西湖风景名胜区");
        assertEquals(Collections.singletonList("杭州市西湖区龙井路1号"), texts(root(search), R.id.i_station_search_2_4_address_tv));
        assertEquals(View.GONE, search.findViewById(R.id.no_content_layout).getVisibility());
        // The click on the station row must start details for park-hz-02.
        row(root(search), "西湖文化广场充电站").performClick();
        assertEquals("park-hz-02", started(StationDetailsActivity.class).getStringExtra("uuid"));
    }

    @Test
    public void searchHistoryKeepsTheLastThreeDistinctKeywordsMostRecentFirstAcrossRuns() {
        StationSearchActivity first = AppRunner.open(StationSearchActivity.class, new Intent(app, StationSearchActivity.class));
        // Five searches with one repeat. The expected history is 滨江, 萧山, 西湖: the repeated keyword
        // moves to the front instead of appearing twice, and the oldest keyword, 钱江, falls off
        // once three remain.
        for (String keyword : new String[]{"钱江", "西湖", "滨江", "萧山", "滨江"}) {
            search(first, keyword);
        }
        // Closing the first screen and opening a new one checks that the history outlives the
        // activity instance.
        AppRunner.close(first);

        StationSearchActivity again = AppRunner.open(StationSearchActivity.class, new Intent(app, StationSearchActivity.class));
        awaitTexts(root(again), R.id.i_station_search_1_5_name_tv, "滨江", "萧山", "西湖");

        // Clicking a history row puts its keyword in the search field and runs the search.
        row(root(again), "萧山").performClick();
        assertEquals("萧山", ((EditText) again.findViewById(R.id.a_station_search_editText)).getText().toString());
        awaitTexts(root(again), R.id.i_station_name_tv, "萧山机场P2充电站");

        ((EditText) again.findViewById(R.id.a_station_search_editText)).setText("");
        // Pumping after clearing the field lets the history section, with its clear entry, show
        // again.
        AppRunner.pump(300);
        again.findViewById(R.id.i_station_search_1_4_clear_tv).performClick();
        // The clear entry asks for confirmation in a dialog; the history empties only after its
        // confirm button is clicked.
        AppRunner.shownDialog().findViewById(R.id.dialog_warn_confirm_tv).performClick();
        awaitTexts(root(again), R.id.i_station_search_1_5_name_tv);
    }

    @Test
    public void searchOnMapOrChoosingAPlaceReturnsToTheMap() {
        // openMain grants location permissions and checks that MainActivity starts nothing on its
        // own.
        MainActivity main = openMain();
        StationSearchActivity search = searchFromMain(main, "钱江");
        // The last row of the results shows all matching stations on the map. Choosing it finishes
        // the search screen, and main shows its station list filtered by the keyword, which is
        // kept in main's field.
        row(root(search), "在地图上查看全部相关场站").performClick();
        assertTrue(search.isFinishing());
        View stationList = main.findViewById(R.id.a_main_RecyclerView);
        awaitTexts(stationList, R.id.i_station_name_tv, QJ);
        assertEquals(View.VISIBLE, stationList.getVisibility());
        assertEquals("钱江", ((TextView) main.findViewById(R.id.a_main_editText)).getText().toString());

        // The keyword "站" matches places. Choosing one finishes the search screen and puts a
        // marker with that title on main's map at the place's latitude.
        search = searchFromMain(main, "站");
        awaitTexts(root(search), R.id.i_station_search_2_4_name_tv, "杭州东站", "杭州火车站");
        row(root(search), "杭州东站").performClick();
        assertTrue(search.isFinishing());
        assertEquals(30.29085, marker(main, "杭州东站").getPosition().latitude, 1e-6);
        assertEquals(View.VISIBLE, main.findViewById(R.id.a_main_MapView).getVisibility());
    }

    @Test
    public void placeListShowsEveryPlaceForTheKeywordAndTheChosenOneGoesToTheMap() {
        MainActivity main = openMain();
        StationSearchActivity search = searchFromMain(main, "杭州");
        awaitTexts(root(search), R.id.i_station_search_2_4_name_tv, "杭州东站", "杭州火车站", "杭州银泰百货(武林店)");
        // The search screen shows only three places; the row for more addresses starts a list of
        // every place for the keyword.
        row(root(search), "查看更多地址").performClick();
        AddressMapListActivity places = follow(AddressMapListActivity.class);
        // The address list holds all five places, including the two the search screen left out.
        awaitTexts(root(places), R.id.i_address_map_list_name_tv,
                "杭州东站", "杭州火车站", "杭州银泰百货(武林店)", "杭州市民中心", "杭州萧山国际机场");
        assertTrue(texts(root(places), R.id.i_address_map_list_address_tv).contains("杭州市萧山区空港大道"));

        // Choosing a place finishes the address list and the search screen, and main puts a marker
        // at the place's latitude and longitude.
        row(root(places), "杭州萧山国际机场").performClick();
        assertTrue(places.isFinishing());
        Marker marker = marker(main, "杭州萧山国际机场");
        assertTrue(search.isFinishing());
        assertEquals(30.23567, marker.getPosition().latitude, 1e-6);
        assertEquals(120.43283, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void detailsShowTheStationInfoAndThePilesOfEachTab() {
        StationDetailsActivity details = openDetails();
        assertEquals("杭州市上城区富春路188号", text(root(details), R.id.a_station_address_tv));
        assertEquals("1.4km", text(root(details), R.id.a_station_distance_tv));
        // Tags are read only under the details list, so TextViews with the same id elsewhere do
        // not count.
        assertEquals(Arrays.asList("地上", "充电限免"), texts(details.findViewById(R.id.a_station_details_recyclerView), R.id.i_station_tag_tv));
        // fragment returns the first attached fragment of the class and throws if none is
        // attached.
        View info = fragment(details, StationDetails0Fragment.class).getView();
        assertEquals("00:00至24:00", text(info, R.id.f_dcTime_tv));
        assertEquals("1.20", text(info, R.id.f_dcMoney_tv));
        assertEquals("1.00", text(info, R.id.f_acMoney_tv));
        assertEquals("5.00元/小时，充电享受120分钟免停优惠，仅供参考，以实际场站为准", text(info, R.id.f_parkingCharge_tv));
        assertEquals("00:00-24:00", text(info, R.id.f_operateTime_tv));

        TabLayout tabs = details.findViewById(R.id.a_station_details_TabLayout);
        ViewPager pager = details.findViewById(R.id.a_station_details_ViewPager);
        // A click on the tab's view must move the pager to that tab. Tab 1 holds the first two
        // piles and their states, and tab 2 holds the other two.
        tabs.getTabAt(1).view.performClick();
        assertEquals(1, pager.getCurrentItem());
        View dc = fragment(details, StationDetails1Fragment.class).getView();
        assertEquals(Arrays.asList("电桩10010001", "电桩10010002"), texts(dc, R.id.i_station_details_pileNum_tv));
        assertEquals(Arrays.asList("空闲", "充电中"), texts(dc, R.id.i_station_details_charging_pile_state));
        tabs.getTabAt(2).view.performClick();
        assertEquals(2, pager.getCurrentItem());
        View ac = fragment(details, StationDetails2Fragment.class).getView();
        assertEquals(Arrays.asList("电桩10010003", "电桩10010004"), texts(ac, R.id.i_station_details_pileNum_tv));
        assertEquals(Arrays.asList("空闲", "离线"), texts(ac, R.id.i_station_details_charging_pile_state));
    }

    @Test
    public void collectOnDetailsTogglesTheStationAndItsIcon() {
        StationDetailsActivity details = openDetails();
        TextView name = details.findViewById(R.id.a_station_name_tv);
        // icon reads the drawable resource on the name. It starts orange because the station is
        // collected in setUp.
        assertEquals(R.mipmap.ic_collect_orange, icon(name));
        // A tap on the star turns it gray and removes the station from the server. The next tap
        // brings both back.
        tapIcon(name);
        AppRunner.awaitToast("取消收藏成功", 8000);
        assertEquals(R.mipmap.ic_collect_gray, icon(name));
        assertTrue(serverCollects().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tapIcon(name);
        AppRunner.awaitToast("收藏成功", 8000);
        assertEquals(R.mipmap.ic_collect_orange, icon(name));
        assertEquals(1, serverCollects().size());
    }

    @Test
    public void detailsNavigateToTheStationAndScanToCharge() {
        StationDetailsActivity details = openDetails();
        LocationManager lm = (LocationManager) app.getSystemService("location");
        // With both providers turned off, the navigation click shows a dialog with the dwfw string
        // instead of starting a route.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        details.findViewById(R.id.a_station_navigation_layout).performClick();
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        // text with id 0 takes every shown text under the content view and requires exactly one.
        assertEquals(app.getString(R.string.dwfw), text(dialog.findViewById(R.id.dialog_warn_content_tv), 0));
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        assertFalse(dialog.isShowing());
        assertNull(AppRunner.nextStarted());

        // Once a fix is back, the route screen gets the station as its end, latitude 30.248, and
        // the fix from setUp as its start.
        AppRunner.setLocation(30.2592444615, 120.219375416);
        details.findViewById(R.id.a_station_navigation_layout).performClick();
        Intent route = started(AmapRouteActivity.class);
        assertEquals(QJ, route.getStringExtra("end_name"));
        assertEquals(30.248, route.getDoubleExtra("end_latitude", 0), 1e-6);
        assertEquals(30.2592444615, route.getDoubleExtra("start_latitude", 0), 1e-6);

        // With scan.code set, the scan screen opened from details is already finishing. The charge
        // confirmation then gets that code as pileNum, with this station as parkName.
        System.setProperty("scan.code", "10010001");
        details.findViewById(R.id.a_station_details_scan_iv).performClick();
        assertTrue(follow(ScanCodeActivity.class).isFinishing());
        Intent confirm = started(ConfirmChargeActivity.class);
        assertEquals("10010001", confirm.getStringExtra("pileNum"));
        assertEquals(QJ, confirm.getStringExtra("parkName"));
    }

    // ---- driving the screens ----

    /** Pumps until the app starts a screen, checks it is cls and returns its intent. */
    private static Intent started(Class<?> cls) {
        // Waits up to 5000 ms. The message names the class that was expected when nothing was
        // started.
        Intent intent = AppRunner.awaitStarted(5000);
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        // Compares the component's class name, so the app must start the screen with an explicit
        // component.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Unlike started, which only returns the intent, this opens the activity with that intent, so
     * a test can go on inside the started screen.
     */
    private static <T extends Activity> T follow(Class<T> cls) {
        return AppRunner.open(cls, started(cls));
    }

    private MainActivity openMain() {
        // Granted before opening, so MainActivity has no permission to ask for. The check below
        // expects it to start nothing during its first second.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = AppRunner.open(MainActivity.class, new Intent(app, MainActivity.class));
        AppRunner.pump(1000);
        assertNull(AppRunner.nextStarted());
        return main;
    }

    private StationSearchActivity searchFromMain(MainActivity main, String keyword) {
        // Clicking main's search field starts the search screen; that screen is opened and pumped
        // before the keyword is typed.
        main.findViewById(R.id.a_main_editText).performClick();
        StationSearchActivity search = follow(StationSearchActivity.class);
        AppRunner.pump(500);
        search(search, keyword);
        return search;
    }

    /**
     * Types the keyword, presses the search button and pumps one second. It does not wait for
     * results, so callers follow with awaitTexts.
     */
    private static void search(Activity search, String keyword) {
        ((EditText) search.findViewById(R.id.a_station_search_editText)).setText(keyword);
        search.findViewById(R.id.a_station_search_search_btn).performClick();
        AppRunner.pump(1000);
    }

    private StationDetailsActivity openDetails() {
        StationDetailsActivity details = AppRunner.open(StationDetailsActivity.class,
                new Intent(app, StationDetailsActivity.class).putExtra("uuid", "park-hz-01"));
        // Waits until the pile rows of both tabs appear in the window's tree, then checks the
        // station name.
        awaitTexts(root(details), R.id.i_station_details_pileNum_tv, "电桩10010001", "电桩10010002", "电桩10010003", "电桩10010004");
        assertEquals(QJ, text(root(details), R.id.a_station_name_tv));
        return details;
    }

    /** A tap on the star at the right end of a station name. */
    private static void tapIcon(TextView name) {
        // The point 2 px in from the right edge, at half height, lies on the star drawn at the end
        // of the name.
        AppRunner.tap(name, name.getWidth() - 2, name.getHeight() / 2f);
    }

    private static List<?> serverCollects() {
        // Reads the signed-in account's collects from the server; the result entry is a list, so
        // its size is the number of collected stations.
        return (List<?>) Network.create("https://gw.example").collectParkList().blockingFirst().get("result");
    }

    // ---- reading the screens ----

    private static View root(Activity activity) {
        // The decor view roots the whole window, so searches from it see every section and
        // fragment of the screen.
        return activity.getWindow().getDecorView();
    }

    private static Fragment fragment(StationDetailsActivity details, Class<?> cls) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    /** Pumps until the map shows a marker with the title (at most 8 s). */
    private static Marker marker(MainActivity main, String title) {
        // 80 rounds of 100 ms give the 8 s limit. The markers are read again each round, since the
        // map adds them asynchronously.
        for (int i = 0; i < 80; i++) {
            for (Marker m : ((MapView) main.findViewById(R.id.a_main_MapView)).getMap().getMapScreenMarkers()) {
                if (title.equals(m.getTitle())) return m;
            }
            AppRunner.pump(100);
        }
        throw new AssertionError("no marker " + title);
    }

    /** Pumps until the shown texts with the id are the expected ones (at most 8 s), then checks them. */
    private static void awaitTexts(View root, int id, String... expected) {
        List<String> want = Arrays.asList(expected);
        // Stops as soon as the texts match. The assert after the loop then reports the difference
        // when 8 s passed without a match.
        for (int i = 0; i < 80 && !want.equals(texts(root, id)); i++) {
            AppRunner.pump(100);
        }
        assertEquals(want, texts(root, id));
    }

    private static String text(View root, int id) {
        List<String> found = texts(root, id);
        // Exactly one shown TextView may carry the id; none, or more than one, fails the test.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Texts of the shown TextViews under view in tree order (only those with the id unless it is 0). */
    private static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        addTexts(view, id, out);
        return out;
    }

    private static void addTexts(View view, int id, List<String> out) {
        // A hidden or gone view is skipped with its whole subtree, so texts in hidden sections
        // never count.
        if (view.getVisibility() != View.VISIBLE) return;
        // Subclasses of TextView, such as EditText and Button, match too, so with id 0 field
        // contents and button labels are collected as well.
        if (view instanceof TextView && (id == 0 || view.getId() == id)) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) addTexts(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** The list row showing text. */
    private static View row(View view, String text) {
        // Inside a RecyclerView it returns the first direct child that has a shown text equal to
        // the whole string; a part of a text does not match.
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                View child = ((RecyclerView) view).getChildAt(i);
                if (texts(child, 0).contains(text)) return child;
            }
        }
        // Otherwise the search goes depth-first through the children. This includes a RecyclerView
        // in which no row matched, so a row of a nested list can be returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null means no row shows the text.
        return null;
    }
}
