/*
 * Robolectric tests for the order list, run against a fresh stub server with an account signed in
 * before each test. openOrders must run first, because showTab and openRow use the orders and list
 * fields that it sets. The first test reads the three tabs, then opens one row in the charging
 * screen and another in the details screen. The second test adds eight finished orders through the
 * API and checks that scrolling loads pages until the list ends. Each action is followed by
 * AppRunner.pump, so what the server returns is shown before the asserts run.
 */
package com.braviria.rycdkh;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.braviria.rycdkh.network.Api;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.charge.OrderDetailsActivity;
import com.braviria.rycdkh.ui.charge.OrderListActivity;
import com.braviria.rycdkh.ui.scan.ChargingActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.braviria.rycdkh.AppRunner.rowText;
import static com.braviria.rycdkh.AppRunner.text;
import static org.junit.Assert.assertEquals;

/** The order list with its tabs and pages, the ongoing order and the order details. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Set by openOrders; they point at the list screen and its RecyclerView.
     */
    private Activity orders;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        AppRunner.signIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    private void openOrders() {
        orders = AppRunner.open(OrderListActivity.class, new Intent());
        // 1000 ms lets the first page arrive before the RecyclerView is read.
        AppRunner.pump(1000);
        list = AppRunner.recycler(orders.findViewById(R.id.a_order_list_RecyclerView));
    }

    private void showTab(int position) {
        ((TabLayout) orders.findViewById(R.id.a_order_list_TabLayout)).getTabAt(position).select();
        // A new tab reloads the list, so the list is given 1000 ms before its rows are checked.
        AppRunner.pump(1000);
    }

    private Activity openRow(int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the row
        // is scrolled into view and laid out before it is clicked.
        list.scrollToPosition(position);
        AppRunner.pump(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Returns the screen the row click started, waiting up to 3000 ms.
        return AppRunner.follow(3000);
    }

    @Test
    public void tabsListOrdersByTypeAndRowsOpenTheChargingOrTheDetailsScreen() {
        openOrders();
        // Tab 0 holds one row, and its money block is INVISIBLE rather than GONE, so the row keeps
        // its layout without showing an amount.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("充电桩桩号：10010002", rowText(list, 0, R.id.i_order_charge_list_pileNum_tv));
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.i_order_charge_list_money_layout).getVisibility());
        showTab(1);
        // Tab 1 holds three completed rows. Tab 2 holds four, which is the one row of tab 0 plus
        // the three of tab 1.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("已完成", rowText(list, 0, R.id.i_order_charge_list_status_tv));
        assertEquals("55.35", rowText(list, 0, R.id.i_order_charge_list_totalMoney_tv));
        assertEquals("充电度数：41.0度", rowText(list, 0, R.id.i_order_charge_list_degree_tv));
        showTab(2);
        assertEquals(4, list.getAdapter().getItemCount());

        // In tab 2, row 0 opens the charging screen for its pile, while row 2 opens the order
        // details.
        Activity charging = openRow(0);
        assertEquals(ChargingActivity.class, charging.getClass());
        AppRunner.pump(1000);
        assertEquals("10010002", text(charging, R.id.a_charging_pileNum_tv));

        Activity details = openRow(2);
        assertEquals(OrderDetailsActivity.class, details.getClass());
        AppRunner.pump(1000);
        assertEquals("CD202405220002", text(details, R.id.a_payment_details_orderNum_tv));
        assertEquals("交流", text(details, R.id.a_payment_details_pileType_tv));
        assertEquals("拔枪停止", text(details, R.id.a_payment_details_stopReason_tv));
        // The details show the charge amount, a discount block with its remark, and the paid
        // amount: ￥15.00 less ￥5.00 gives ￥10.00. The total line still reads ￥15.00.
        assertEquals("150分钟", text(details, R.id.a_payment_details_duration_tv));
        assertEquals("15.0度", text(details, R.id.a_payment_details_degree_tv));
        assertEquals("￥15.00", text(details, R.id.a_payment_details_chargeMoney_tv));
        assertEquals(View.VISIBLE, details.findViewById(R.id.a_payment_details_discount_layout).getVisibility());
        assertEquals("新用户优惠", text(details, R.id.a_payment_details_remark_tv));
        assertEquals("-￥5.00", text(details, R.id.a_payment_details_discount_tv));
        assertEquals("￥10.00", text(details, R.id.a_payment_details_paidMoney_tv));
        assertEquals("￥15.00", text(details, R.id.a_order_details_totalMoney_tv));
        assertEquals("支付成功", text(details, R.id.a_payment_details_payStatus_tv));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilThereIsNone() {
        Api api = Network.create("http://x");
        // Eight charges, each started and then ended on the same pile, add eight orders to the
        // four already there, for 12 in tab 2.
        for (int i = 0; i < 8; i++) {
            api.charge("10010001", "HZ0001", "浙A12345").blockingFirst();
            api.endChargeByPileNum("10010001").blockingFirst();
        }
        openOrders();
        showTab(2);
        // The first page holds 10 rows. Scrolling to the last one (9) loads the remaining 2 (12),
        // and scrolling to row 11 loads nothing, because no page is left.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        AppRunner.pump(1000);
        assertEquals(12, list.getAdapter().getItemCount());
        list.scrollToPosition(11);
        AppRunner.pump(1000);
        assertEquals(12, list.getAdapter().getItemCount());
        // The last row carries the earliest start time, so the list runs from newest to oldest.
        assertEquals("2024-05-20 08:10:00", rowText(list, 11, R.id.i_order_charge_list_time_tv));
    }
}
