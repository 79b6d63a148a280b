package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.ScanCodeActivity;
import com.braviria.rycdkh.ui.charge.OrderListActivity;
import com.braviria.rycdkh.ui.scan.ChargeFinishActivity;
import com.braviria.rycdkh.ui.scan.ChargingActivity;
import com.braviria.rycdkh.ui.scan.ConfirmChargeActivity;
import com.braviria.rycdkh.ui.scan.InputCodeActivity;
import com.braviria.rycdkh.utils.ValueUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 15 to 17: scan to charge, confirm and start charging, charging progress. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        Map<String, Object> login = Network.createLogin("http://x").loginV2("13800000001", "123456").blockingFirst();
        App.setLoginToken(ValueUtils.getString(((Map<?, ?>) login.get("result")).get("authToken")));
    }

    @After
    public void tearDown() {
        System.clearProperty("scan.code");
        // Ends every screen as the system would, so timers stop and nothing stays on the EventBus.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        AppRunner.stopServer();
    }

    /** Opens a screen like AppRunner.open, keeping its controller so tearDown can end it. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent, List<ActivityController<? extends Activity>> opened) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like AppRunner.follow: pumps until the app starts a screen, then opens it. */
    static Activity follow(long ms, List<ActivityController<? extends Activity>> opened) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            AppRunner.pump(50);
            Intent intent = AppRunner.nextStarted();
            if (intent != null && intent.getComponent() != null) {
                return open(intent, opened);
            }
        }
        return null;
    }

    static RecyclerView rows(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = rows(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private Activity open(Class<? extends Activity> cls, Intent intent) {
        return open(intent.setClass(RuntimeEnvironment.getApplication(), cls), opened);
    }

    private Activity charging(String pileNum) {
        return open(ChargingActivity.class, new Intent().putExtra("status", 2).putExtra("pileNum", pileNum)
                .putExtra("parkName", "钱江新城充电站"));
    }

    /** Pumps until the view shows the text or ms runs out. */
    private static void waitFor(Activity activity, int id, String expected, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!expected.equals(text(activity, id)) && System.currentTimeMillis() < end) {
            AppRunner.pump(100);
        }
    }

    // Job 15

    @Test
    public void scanningAPileOnTheMapOpensTheConfirmScreenAndAnUnknownPileToastsTheServersMsg() {
        Activity main = open(MainActivity.class, new Intent());
        AppRunner.pump(1000);
        System.setProperty("scan.code", "10010001");
        main.findViewById(R.id.a_main_scan_iv).performClick();
        Activity scan = follow(1000, opened);
        assertEquals(ScanCodeActivity.class, scan.getClass());
        assertTrue(scan.isFinishing());
        Activity confirm = follow(5000, opened);
        assertEquals(ConfirmChargeActivity.class, confirm.getClass());
        assertEquals("钱江新城充电站", text(confirm, R.id.a_confirm_charge_parkName_tv));
        assertEquals("10010001", text(confirm, R.id.a_confirm_charge_pileNum_tv));
        assertEquals("直流", text(confirm, R.id.a_confirm_charge_pileType_tv));

        System.setProperty("scan.code", "99999999");
        main.findViewById(R.id.a_main_scan_iv).performClick();
        follow(1000, opened);
        AppRunner.pump(1500);
        assertEquals("充电桩不存在", ShadowToast.getTextOfLatestToast());
        assertNull(AppRunner.nextStarted());
    }

    @Test
    public void typingTheCodeOnTheScanScreenOpensTheConfirmScreen() {
        Activity scan = open(ScanCodeActivity.class, new Intent());
        assertFalse(scan.isFinishing());
        scan.findViewById(R.id.a_scan_code_input_tv).performClick();
        Activity input = follow(1000, opened);
        assertEquals(InputCodeActivity.class, input.getClass());
        TextView go = input.findViewById(R.id.a_btn_tv);
        assertFalse(go.isClickable());
        ((EditText) input.findViewById(R.id.a_input_code_et)).setText("10020003");
        assertTrue(go.isClickable());
        go.performClick();
        Activity confirm = follow(5000, opened);
        assertEquals(ConfirmChargeActivity.class, confirm.getClass());
        assertEquals("西湖文化广场充电站", text(confirm, R.id.a_confirm_charge_parkName_tv));
        assertEquals("10020003", text(confirm, R.id.a_confirm_charge_pileNum_tv));
        assertEquals("交流", text(confirm, R.id.a_confirm_charge_pileType_tv));
    }

    // Job 16

    @Test
    public void pickingAPlateAndConfirmingStartsChargingOnThePile() {
        Activity confirm = open(ConfirmChargeActivity.class, new Intent().putExtra("parkName", "钱江新城充电站")
                .putExtra("pileNum", "10010001").putExtra("pileParkNum", "HZ0001").putExtra("pileType", 1));
        TextView go = confirm.findViewById(R.id.a_btn_tv);
        assertFalse(go.isClickable());
        confirm.findViewById(R.id.a_confirm_charge_editText).performClick();
        Activity plates = follow(1000, opened);
        AppRunner.pump(1000);
        RecyclerView list = rows(plates.findViewById(R.id.a_car_number_RecyclerView));
        assertEquals(5, list.getAdapter().getItemCount());
        ((EditText) plates.findViewById(R.id.a_car_number_editText)).setText("浙A");
        AppRunner.pump(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("浙AD12345", rowText(list, 2, R.id.i_car_number_tv));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(plates.isFinishing());
        assertEquals("浙AD12345", text(confirm, R.id.a_confirm_charge_editText));
        assertTrue(go.isClickable());

        go.performClick();
        Activity charging = follow(5000, opened);
        assertEquals(ChargingActivity.class, charging.getClass());
        assertTrue(confirm.isFinishing());
        // The charging screen's first poll finds the session the server started.
        waitFor(charging, R.id.a_charging_pileNum_tv, "10010001", 3000);
        assertEquals("10010001", text(charging, R.id.a_charging_pileNum_tv));
        assertEquals("30.00%", text(charging, R.id.a_charging_soc_tv));
    }

    @Test
    public void aRefusedChargeToastsTheServersMsgAndLetsTheUserRetry() {
        Activity confirm = open(ConfirmChargeActivity.class, new Intent().putExtra("parkName", "钱江新城充电站")
                .putExtra("pileNum", "10010002").putExtra("pileParkNum", "HZ0001").putExtra("pileType", 1));
        confirm.findViewById(R.id.a_confirm_charge_editText).performClick();
        Activity plates = follow(1000, opened);
        AppRunner.pump(1000);
        rows(plates.findViewById(R.id.a_car_number_RecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView go = confirm.findViewById(R.id.a_btn_tv);
        go.performClick();
        assertFalse(go.isClickable());
        AppRunner.pump(1500);
        assertEquals("充电桩正在使用中", ShadowToast.getTextOfLatestToast());
        assertTrue(go.isClickable());
        assertFalse(confirm.isFinishing());
        assertNull(AppRunner.nextStarted());
    }

    // Job 17

    @Test
    public void chargingShowsEachPollAndEndingItClosesTheScreenAndRefreshesOrders() {
        Network.create("http://x").charge("10010001", "HZ0001", "浙A12345").blockingFirst();
        Activity orders = open(OrderListActivity.class, new Intent());
        AppRunner.pump(1000);
        RecyclerView list = rows(orders.findViewById(R.id.a_order_list_RecyclerView));
        assertEquals(2, list.getAdapter().getItemCount());

        Activity charging = charging("10010001");
        TextView end = charging.findViewById(R.id.a_btn_tv);
        AppRunner.pump(1500);
        // First poll: waiting for the car
        assertTrue(end.isClickable());
        assertEquals("直流", text(charging, R.id.a_charging_type_tv));
        assertEquals("获取中", text(charging, R.id.a_charging_chargeMoney_tv));
        assertEquals("--", text(charging, R.id.a_charging_currentOutputCurrent_tv));
        assertEquals(View.INVISIBLE, charging.findViewById(R.id.waveView).getVisibility());
        // The 5 s timer polls again: charging now, which restarts polling at once on the 30 s timer.
        waitFor(charging, R.id.a_charging_soc_tv, "50.00%", 9000);
        assertEquals("50.00%", text(charging, R.id.a_charging_soc_tv));
        assertEquals("4.0", text(charging, R.id.a_charging_degree_tv));
        assertEquals("4.80", text(charging, R.id.a_charging_chargeMoney_tv));
        assertEquals("10", text(charging, R.id.a_charging_chargeTime_tv));
        assertEquals("125.0", text(charging, R.id.a_charging_currentOutputCurrent_tv));
        assertEquals("25分钟", text(charging, R.id.a_charging_remainChargeTime_tv));
        assertEquals(View.VISIBLE, charging.findViewById(R.id.waveView).getVisibility());

        end.performClick();
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        assertEquals("确定要终止充电吗？", ((TextView) dialog.findViewById(R.id.dialog_warn_content_tv)).getText().toString());
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        AppRunner.pump(3500);
        assertTrue(charging.isFinishing());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("充电桩桩号：10010002", rowText(list, 0, R.id.i_order_charge_list_pileNum_tv));
    }

    @Test
    public void anEndedSessionShowsTheEndDialogWhoseConfirmClosesTheScreen() {
        Activity charging = charging("10030001");
        AppRunner.pump(1500);
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        assertEquals("充电已结束", ((TextView) dialog.findViewById(R.id.dialog_warn_content_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_warn_cancel_tv).getVisibility());
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        assertTrue(charging.isFinishing());
        assertNull(AppRunner.shownDialog());
    }

    @Test
    public void theFinishScreenShowsTheFinishedSession() {
        Activity finish = open(ChargeFinishActivity.class, new Intent().putExtra("pileNum", "10010001")
                .putExtra("parkName", "钱江新城充电站").putExtra("status", 1));
        AppRunner.pump(1500);
        assertEquals("钱江新城充电站", text(finish, R.id.title));
        assertEquals("充电结束", text(finish, R.id.a_charge_finish_status_tv));
        assertEquals("10010001", text(finish, R.id.a_charge_finish_pileNum_tv));
        assertEquals("直流", text(finish, R.id.a_charge_finish_type_tv));
        assertEquals("35.2", text(finish, R.id.a_charge_finish_degree_tv));
        assertEquals("42.24", text(finish, R.id.a_charge_finish_chargeMoney_tv));
        assertEquals("50", text(finish, R.id.a_charge_finish_chargeTime_tv));
        finish.findViewById(R.id.a_btn_tv2).performClick();
        assertTrue(finish.isFinishing());
    }
}
