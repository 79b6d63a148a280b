/*
 * Drives the charging flow under Robolectric against a local stub server. Each test starts the
 * server and signs in a fixed account. It then opens a screen with the extras a scan would pass,
 * clicks through it, and asserts on view texts, toasts, dialogs and the next started activity.
 * Responses arrive asynchronously, so the tests pump the main looper for fixed spans, or use
 * waitFor until a view shows the expected text. The scan.code system property supplies the code
 * the scan screen reports. Server state carries through a test, so a charge started through
 * Network changes what the charging and order screens later read.
 */
package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.braviria.rycdkh.AppRunner.rowText;
import static com.braviria.rycdkh.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Scan to charge, confirm and start charging, charging progress. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    @Before
    public void setUp() throws Exception {
        // The server has to be up before signIn, because signing in goes over the network to it.
        AppRunner.startServer();
        AppRunner.signIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        // Cleared so that a scan code set by one test never feeds the scan screen of the next
        // test.
        System.clearProperty("scan.code");
        // Closes the activities the test opened before the server they talk to is stopped.
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    /** The confirm screen for a DC pile of 钱江新城, as the scan opens it. */
    private Activity confirm(String pileNum) {
        // Only pileNum varies between callers; the park name and park number HZ0001 are those of
        // the 钱江新城 station the server knows, so the confirm screen can look the pile up.
        return AppRunner.open(ConfirmChargeActivity.class, new Intent().putExtra("parkName", "钱江新城充电站")
                .putExtra("pileNum", pileNum).putExtra("pileParkNum", "HZ0001").putExtra("pileType", 1));
    }

    private Activity charging(String pileNum) {
        // The charging screen polls the server for the session on this pile, so these extras only
        // pick the pile and the title.
        return AppRunner.open(ChargingActivity.class, new Intent().putExtra("status", 2).putExtra("pileNum", pileNum)
                .putExtra("parkName", "钱江新城充电站"));
    }

    /** Pumps until the view shows the text or ms runs out. */
    private static void waitFor(Activity activity, int id, String expected, long ms) {
        // The deadline is wall-clock time. The loop ends silently on timeout, so callers assert
        // afterwards and a timeout shows up as a failed equality.
        long end = System.currentTimeMillis() + ms;
        while (!expected.equals(text(activity, id)) && System.currentTimeMillis() < end) {
            AppRunner.pump(100);
        }
    }

    @Test
    public void scanningAPileOnTheMapOpensTheConfirmScreenAndAnUnknownPileToastsTheServersMsg() {
        // The first scan uses a known pile via the main screen's scan icon; the second scan,
        // further down, uses an unknown code.
        Activity main = AppRunner.open(MainActivity.class, new Intent());
        // Lets the main screen finish its startup requests before the scan click.
        AppRunner.pump(1000);
        System.setProperty("scan.code", "10010001");
        main.findViewById(R.id.a_main_scan_iv).performClick();
        Activity scan = AppRunner.follow(1000);
        assertEquals(ScanCodeActivity.class, scan.getClass());
        // The scan screen finishes itself once it has reported the code.
        assertTrue(scan.isFinishing());
        // The 5 s allowance covers the pile lookup round trip before the confirm screen starts.
        Activity confirm = AppRunner.follow(5000);
        assertEquals(ConfirmChargeActivity.class, confirm.getClass());
        assertEquals("钱江新城充电站", text(confirm, R.id.a_confirm_charge_parkName_tv));
        assertEquals("10010001", text(confirm, R.id.a_confirm_charge_pileNum_tv));
        assertEquals("直流", text(confirm, R.id.a_confirm_charge_pileType_tv));

        // This pile number is unknown to the server, which answers with a message instead of pile
        // data.
        System.setProperty("scan.code", "99999999");
        main.findViewById(R.id.a_main_scan_iv).performClick();
        AppRunner.follow(1000);
        AppRunner.pump(1500);
        assertEquals("充电桩不存在", ShadowToast.getTextOfLatestToast());
        // No activity follows the scan screen, so the toast is the only outcome.
        assertNull(AppRunner.nextStarted());
    }

    @Test
    public void typingTheCodeOnTheScanScreenOpensTheConfirmScreen() {
        Activity scan = AppRunner.open(ScanCodeActivity.class, new Intent());
        // Opened directly, the scan screen stays open until a code leads somewhere.
        assertFalse(scan.isFinishing());
        scan.findViewById(R.id.a_scan_code_input_tv).performClick();
        Activity input = AppRunner.follow(1000);
        assertEquals(InputCodeActivity.class, input.getClass());
        TextView go = input.findViewById(R.id.a_btn_tv);
        // The go button is not clickable while the code field is empty and becomes clickable once
        // text is entered.
        assertFalse(go.isClickable());
        ((EditText) input.findViewById(R.id.a_input_code_et)).setText("10020003");
        assertTrue(go.isClickable());
        go.performClick();
        Activity confirm = AppRunner.follow(5000);
        assertEquals(ConfirmChargeActivity.class, confirm.getClass());
        assertEquals("西湖文化广场充电站", text(confirm, R.id.a_confirm_charge_parkName_tv));
        assertEquals("10020003", text(confirm, R.id.a_confirm_charge_pileNum_tv));
        assertEquals("交流", text(confirm, R.id.a_confirm_charge_pileType_tv));
        // The scan screen is finished by the time the typed code has opened the confirm screen.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void pickingAPlateAndConfirmingStartsChargingOnThePile() {
        Activity confirm = confirm("10010001");
        TextView go = confirm.findViewById(R.id.a_btn_tv);
        // Without a plate the confirm button is not clickable.
        assertFalse(go.isClickable());
        confirm.findViewById(R.id.a_confirm_charge_editText).performClick();
        Activity plates = AppRunner.follow(1000);
        AppRunner.pump(1000);
        RecyclerView list = AppRunner.recycler(plates.findViewById(R.id.a_car_number_RecyclerView));
        // The server lists five plates for this account before any filter is typed.
        assertEquals(5, list.getAdapter().getItemCount());
        ((EditText) plates.findViewById(R.id.a_car_number_editText)).setText("浙A");
        // Typing 浙A narrows the list to the matching plates, so 5 rows become 3, and the third of
        // them is 浙AD12345.
        AppRunner.pump(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("浙AD12345", rowText(list, 2, R.id.i_car_number_tv));
        // Tapping a row finishes the picker and writes the plate back into the confirm screen,
        // which then enables its button.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(plates.isFinishing());
        assertEquals("浙AD12345", text(confirm, R.id.a_confirm_charge_editText));
        assertTrue(go.isClickable());

        // Confirming starts a charge on the server and replaces the confirm screen with the
        // charging screen.
        go.performClick();
        Activity charging = AppRunner.follow(5000);
        assertEquals(ChargingActivity.class, charging.getClass());
        assertTrue(confirm.isFinishing());
        // The charging screen's first poll finds the session the server started.
        waitFor(charging, R.id.a_charging_pileNum_tv, "10010001", 3000);
        assertEquals("10010001", text(charging, R.id.a_charging_pileNum_tv));
        assertEquals("30.00%", text(charging, R.id.a_charging_soc_tv));
    }

    @Test
    public void aRefusedChargeToastsTheServersMsgAndLetsTheUserRetry() {
        // The server refuses a charge on 10010002 as already in use.
        Activity confirm = confirm("10010002");
        confirm.findViewById(R.id.a_confirm_charge_editText).performClick();
        Activity plates = AppRunner.follow(1000);
        AppRunner.pump(1000);
        // Any plate will do; the first row is picked only to enable the button.
        AppRunner.recycler(plates.findViewById(R.id.a_car_number_RecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView go = confirm.findViewById(R.id.a_btn_tv);
        go.performClick();
        // The button is disabled while the request is in flight and is enabled again once the
        // refusal arrives.
        assertFalse(go.isClickable());
        AppRunner.pump(1500);
        assertEquals("充电桩正在使用中", ShadowToast.getTextOfLatestToast());
        assertTrue(go.isClickable());
        assertFalse(confirm.isFinishing());
        // The confirm screen stays open and no charging screen starts, so the user can tap again.
        assertNull(AppRunner.nextStarted());
    }

    @Test
    public void chargingShowsEachPollAndEndingItClosesTheScreenAndRefreshesOrders() {
        // Starts a session on 10010001 straight through the network client so the screens below
        // find it. blockingFirst waits for the answer before any screen opens.
        Network.create("http://x").charge("10010001", "HZ0001", "浙A12345").blockingFirst();
        Activity orders = AppRunner.open(OrderListActivity.class, new Intent());
        AppRunner.pump(1000);
        RecyclerView list = AppRunner.recycler(orders.findViewById(R.id.a_order_list_RecyclerView));
        // Two orders exist while the session runs.
        assertEquals(2, list.getAdapter().getItemCount());

        Activity charging = charging("10010001");
        TextView end = charging.findViewById(R.id.a_btn_tv);
        // 1.5 s covers the first poll; later polls run on the screen's own timers.
        AppRunner.pump(1500);
        // First poll: waiting for the car
        assertTrue(end.isClickable());
        assertEquals("直流", text(charging, R.id.a_charging_type_tv));
        assertEquals("获取中", text(charging, R.id.a_charging_chargeMoney_tv));
        assertEquals("--", text(charging, R.id.a_charging_currentOutputCurrent_tv));
        // The wave view stays hidden until the session is actually charging.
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

        // Ending asks for confirmation first; only the dialog's confirm button sends the stop.
        end.performClick();
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        assertEquals("确定要终止充电吗？", text(dialog, R.id.dialog_warn_content_tv));
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        // 3.5 s allows for the stop request and the reload of the order list that is still open
        // behind.
        AppRunner.pump(3500);
        assertTrue(charging.isFinishing());
        // Once the session has ended, only the 10010002 order is left, so the 10010001 order is
        // gone from this list.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("充电桩桩号：10010002", rowText(list, 0, R.id.i_order_charge_list_pileNum_tv));
    }

    @Test
    public void anEndedSessionShowsTheEndDialogWhoseConfirmClosesTheScreen() {
        // The server reports the session on 10030001 as ended, so the first poll brings up the end
        // dialog instead of progress.
        Activity charging = charging("10030001");
        AppRunner.pump(1500);
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        assertEquals("充电已结束", text(dialog, R.id.dialog_warn_content_tv));
        // The end dialog offers only confirm; its cancel button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_warn_cancel_tv).getVisibility());
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        assertTrue(charging.isFinishing());
        // No dialog is left showing once the screen closes.
        assertNull(AppRunner.shownDialog());
    }

    @Test
    public void theFinishScreenShowsTheFinishedSession() {
        // The screen fills its fields from the server's record for this pile after opening, which
        // is why the test pumps before reading them.
        Activity finish = AppRunner.open(ChargeFinishActivity.class, new Intent().putExtra("pileNum", "10010001")
                .putExtra("parkName", "钱江新城充电站").putExtra("status", 1));
        AppRunner.pump(1500);
        // The title comes from the parkName extra.
        assertEquals("钱江新城充电站", text(finish, R.id.title));
        assertEquals("充电结束", text(finish, R.id.a_charge_finish_status_tv));
        assertEquals("10010001", text(finish, R.id.a_charge_finish_pileNum_tv));
        assertEquals("直流", text(finish, R.id.a_charge_finish_type_tv));
        assertEquals("35.2", text(finish, R.id.a_charge_finish_degree_tv));
        assertEquals("42.24", text(finish, R.id.a_charge_finish_chargeMoney_tv));
        assertEquals("50", text(finish, R.id.a_charge_finish_chargeTime_tv));
        // The second button closes the screen.
        finish.findViewById(R.id.a_btn_tv2).performClick();
        assertTrue(finish.isFinishing());
    }
}
