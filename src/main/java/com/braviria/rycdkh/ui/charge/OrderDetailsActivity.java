/*
 * Shows the details of one finished charging order, identified by the "uuid" extra of the
 * launching Intent. Each onStart calls details(), which disposes any requests still running and
 * then starts two independent requests with the same uuid. The queryOne response fills the order
 * fields: money, station, pile, stop reason, times, duration and energy. The chargeOrderOne
 * response fills the payment fields and the optional discount row. Both requests run on an io
 * thread and deliver on the main thread, and the no-content layout stays up until a response
 * carrying a non-empty result hides it.
 */
package com.braviria.rycdkh.ui.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单详情
 */
public class OrderDetailsActivity extends BaseActivity {
    /**
     * Read once in onCreate and passed unchanged to both requests, so a missing extra reaches the
     * server as null.
     */
    private String uuid;
    /**
     * Each request has its own handle because both run at the same time, and a single field would
     * lose the first one's handle.
     */
    public Disposable disposable1, disposable2;
    private TextView tvTotalMoney, tvOrderNum, tvName, tvPileNum, tvPileType, tvStopReason,
            tvBeginTime, tvEndTime, tvDuration, tvDegree, tvNum, tvPayType, tvPayTime, tvPayStatus,
            tvChargeMoney, tvRemark, tvDiscount, tvPaidMoney;
    private View layoutDiscount;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra("uuid");
        setContentView(R.layout.activity_order_charge_details);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here rather than in onCreate reloads the data every time the screen becomes
        // visible again.
        details();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops late callbacks from writing into views of a
        // destroyed activity.
        unSubscribeNew();
        super.onDestroy();
    }

    /**
     * This can be called repeatedly: the null check covers the first load, before any request
     * exists, and the isDisposed check skips handles that have already ended.
     */
    public void unSubscribeNew() {
        if (disposable1 != null && !disposable1.isDisposed()) {
            disposable1.dispose();
        }
        if (disposable2 != null && !disposable2.isDisposed()) {
            disposable2.dispose();
        }
    }

    private void details() {
        // The screen starts as empty, and only a response with data hides the placeholder, so it
        // stays if both responses are empty or fail.
        setNoContentLayoutVisibility(true);
        unSubscribeNew();
        disposable1 = Network.create("https://api.example")
                .queryOne(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Object result = map.get("result");
                        // A result that is null, or that turns into an empty string, leaves every
                        // view of this section untouched.
                        if (result != null && !StringUtils.isEmpty(ValueUtils.getString(result))) {
                            setNoContentLayoutVisibility(false);
                            // An empty HashMap is passed as the default value, so the lookups
                            // below run against a map even when the result has another shape.
                            Map<String, Object> order = ValueUtils.getValue(result, new HashMap<>());
                            // The amount arrives in cents, so dividing by 100 turns 1234 into
                            // 12.34, which is shown as "￥12.34".
                            double totalMoney = ValueUtils.getDouble(order.get("totalMoney")) / 100;
                            tvTotalMoney.setText("￥" + ValueUtils.toDecimal(totalMoney, 2));
                            tvOrderNum.setText(ValueUtils.getString(order.get("orderNum")));
                            tvName.setText(ValueUtils.getString(order.get("parkName")));
                            tvPileNum.setText(ValueUtils.getString(order.get("pileNum")));
                            String pileType = "";
                            // Only codes 1 and 2 have labels, and any other code leaves the pile
                            // type blank.
                            int iPileType = ValueUtils.getInt(order.get("pileType"));
                            switch (iPileType) {
                                case 1:
                                    pileType = "直流";
                                    break;
                                case 2:
                                    pileType = "交流";
                                    break;
                            }
                            tvPileType.setText(pileType);
                            String stopReason = "";
                            // Codes 0 to 5 map to stop-reason labels, and any other code shows an
                            // empty reason.
                            int iStopReason = ValueUtils.getInt(order.get("stopReason"));
                            switch (iStopReason) {
                                case 0:
                                    stopReason = "用户主动停止";
                                    break;
                                case 1:
                                    stopReason = "余额不足";
                                    break;
                                case 2:
                                    stopReason = "下位机自动停止";
                                    break;
                                case 3:
                                    stopReason = "拔枪停止";
                                    break;
                                case 4:
                                    stopReason = "刷卡停止";
                                    break;
                                case 5:
                                    stopReason = "其它";
                                    break;
                            }
                            tvStopReason.setText(stopReason);
                            tvBeginTime.setText(ValueUtils.getString(order.get("beginTime")));
                            tvEndTime.setText(ValueUtils.getString(order.get("endTime")));
                            // Dividing by 60 turns the value into minutes with no decimals, so
                            // 5400 is shown as "90分钟".
                            double duration = ValueUtils.getDouble(order.get("duration")) / 60;
                            tvDuration.setText(ValueUtils.toDecimal(duration, 0) + "分钟");
                            // The energy arrives in units of 0.1 kWh, so 235 becomes 23.5 and is
                            // shown with one decimal as "23.5度".
                            double degree = ValueUtils.getDouble(order.get("degree")) / 10;
                            tvDegree.setText(ValueUtils.toDecimal(degree, 1) + "度");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure only shows a toast, and the fields of the other request are
                        // still filled if that request succeeds.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });


        // This request starts straight away without waiting for the first one, so the two
        // callbacks can arrive in either order.
        disposable2 = Network.create("https://api.example")
                .chargeOrderOne(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Object result = map.get("result");
                        if (result != null && !StringUtils.isEmpty(ValueUtils.getString(result))) {
                            // Either response alone is enough to hide the placeholder.
                            setNoContentLayoutVisibility(false);
                            Map<String, Object> payment = ValueUtils.getValue(result, new HashMap<>());
                            tvNum.setText(ValueUtils.getString(payment.get("num")));
                            String payType = "";
                            // Only code 0 has a label, so any other payment type is shown blank.
                            int iPayType = ValueUtils.getInt(payment.get("payType"));
                            switch (iPayType) {
                                case 0:
                                    payType = "余额支付";
                                    break;
                            }
                            tvPayType.setText(payType);
                            tvPayTime.setText(ValueUtils.getString(payment.get("payTime")));
                            String payStatus = "";
                            // As with the payment type, only code 0 has a label, and any other
                            // status shows an empty text.
                            int iPayStatus = ValueUtils.getInt(payment.get("payStatus"));
                            switch (iPayStatus) {
                                case 0:
                                    payStatus = "支付成功";
                                    break;
                            }
                            tvPayStatus.setText(payStatus);
                            // The charge also arrives in cents, so 1500 is shown as "￥15.00".
                            double chargeMoneyD = ValueUtils.getDouble(payment.get("chargeMoney")) / 100;
                            String chargeMoney = "￥" + ValueUtils.toDecimal(chargeMoneyD, 2);
                            tvChargeMoney.setText(chargeMoney);
                            // A non-zero flag shows the discount row and fills it, while 0 hides
                            // the whole row with GONE so it takes no space.
                            int iIsDiscount = ValueUtils.getInt(payment.get("isDiscount"));
                            if (iIsDiscount == 0) {// 0=否，1=是
                                layoutDiscount.setVisibility(View.GONE);
                            } else {
                                layoutDiscount.setVisibility(View.VISIBLE);
                                tvRemark.setText(ValueUtils.getString(payment.get("remark")));
                                double discountD = ValueUtils.getDouble(payment.get("discount")) / 100;
                                // The discount is shown as a negative amount, so 300 cents becomes
                                // "-￥3.00".
                                String discount = "-￥" + ValueUtils.toDecimal(discountD, 2);
                                tvDiscount.setText(discount);
                            }
                            double paidMoneyD = ValueUtils.getDouble(payment.get("paidMoney")) / 100;//实付金额/分
                            String paidMoney = "￥" + ValueUtils.toDecimal(paidMoneyD, 2);
                            tvPaidMoney.setText(paidMoney);
                            // The total is the charge before any discount, as the first request gives it.
                            String totalMoney = "￥" + ValueUtils.toDecimal(chargeMoneyD, 2);
                            // The first callback also writes tvTotalMoney from totalMoney, so the
                            // text left on screen comes from whichever callback runs last.
                            tvTotalMoney.setText(totalMoney);

                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * This must run after setContentView so that findViewById can resolve the views. It runs in
     * onCreate, before onStart starts the requests whose callbacks write into these fields.
     */
    private void initView() {
        initToolbar("订单详情", findViewById(R.id.toolbar));
        tvTotalMoney = findViewById(R.id.a_order_details_totalMoney_tv);
        tvOrderNum = findViewById(R.id.a_payment_details_orderNum_tv);
        tvName = findViewById(R.id.a_payment_details_name_tv);
        tvPileNum = findViewById(R.id.a_payment_details_pileNum_tv);
        tvPileType = findViewById(R.id.a_payment_details_pileType_tv);
        tvStopReason = findViewById(R.id.a_payment_details_stopReason_tv);
        tvBeginTime = findViewById(R.id.a_payment_details_beginTime_tv);
        tvEndTime = findViewById(R.id.a_payment_details_endTime_tv);
        tvDuration = findViewById(R.id.a_payment_details_duration_tv);
        tvDegree = findViewById(R.id.a_payment_details_degree_tv);
        tvNum = findViewById(R.id.a_payment_details_num_tv);
        tvPayType = findViewById(R.id.a_payment_details_payType_tv);
        tvPayTime = findViewById(R.id.a_payment_details_payTime_tv);
        tvPayStatus = findViewById(R.id.a_payment_details_payStatus_tv);
        tvChargeMoney = findViewById(R.id.a_payment_details_chargeMoney_tv);

        // tvRemark and tvDiscount sit inside this layout and are only filled when the discount
        // flag is set.
        layoutDiscount = findViewById(R.id.a_payment_details_discount_layout);
        tvRemark = findViewById(R.id.a_payment_details_remark_tv);
        tvDiscount = findViewById(R.id.a_payment_details_discount_tv);
        tvPaidMoney = findViewById(R.id.a_payment_details_paidMoney_tv);
    }
}
