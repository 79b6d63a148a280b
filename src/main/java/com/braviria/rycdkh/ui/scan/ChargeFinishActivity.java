/*
 * Shows the live state of a charging session. status, pileNum and parkName come from the intent.
 * Each onStart sends chargePolling(pileNum, status) once, and success copies the "result" map into
 * the text views and the progress ring. The status field carries the last reported status into the
 * next request.
 */
package com.braviria.rycdkh.ui.scan;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StatusBarUtil;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.CircleProgressView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class ChargeFinishActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Defaults to 2, the same fallback used for the intent extra; 2 is shown as the waiting state.
     */
    private int status = 2;
    private String pileNum;
    private String parkName = "";
    /**
     * Holds the last "soc" value, drawn on a ring whose maximum is 100.
     */
    private int progress = 0;

    private CircleProgressView cpv;

    private TextView tvStatus;
    private TextView tvPileNum;
    private TextView tvType;
    private TextView tvChargeTime;
    private TextView tvDegree;
    private TextView tvChargeMoney;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setImmersiveStatusBar(this, false);

        status = getIntent().getIntExtra("status", 2);
        pileNum = getIntent().getStringExtra("pileNum");
        // getStringExtra returns null when the extra is absent, which overrides the "" default, so
        // the toolbar title can be null.
        parkName = getIntent().getStringExtra("parkName");

        setContentView(R.layout.activity_charge_finish);
        initView();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen fetches the state again using the
        // last stored status.
        chargePolling();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar(parkName, toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_white_back);

        cpv = findViewById(R.id.a_charging_cpv);
        cpv.setMax(100);
        cpv.setProgress(progress);

        findViewById(R.id.a_btn_tv1).setOnClickListener(this);
        findViewById(R.id.a_btn_tv2).setOnClickListener(this);

        tvStatus = findViewById(R.id.a_charge_finish_status_tv);
        tvPileNum = findViewById(R.id.a_charge_finish_pileNum_tv);
        tvType = findViewById(R.id.a_charge_finish_type_tv);
        tvChargeTime = findViewById(R.id.a_charge_finish_chargeTime_tv);
        tvDegree = findViewById(R.id.a_charge_finish_degree_tv);
        tvChargeMoney = findViewById(R.id.a_charge_finish_chargeMoney_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the back button is handled here; it closes the screen.
            case R.id.a_btn_tv2://返回
                finish();
                break;
        }
    }

    private void chargePolling() {
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .chargePolling(pileNum, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        success(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void success(Map<String, Object> map) {
        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());

        // Shows "无" (none) as the fallback text for the pile number.
        tvPileNum.setText(ValueUtils.getString(result.get("pileNum"), "无"));

        int type = ValueUtils.getInt(result.get("type"));
        String text = "无";
        // Type 1 is shown as DC (直流) and type 2 as AC (交流); any other value, including a missing
        // one, keeps "无".
        if(type == 1){
            text = "直流";
        }else if(type == 2){
            text = "交流";
        }
        tvType.setText(text);

        double degree = ValueUtils.getDouble(result.get("chargePower"));
        // chargePower arrives in tenths. A raw value of 125 becomes 12.5, shown with one decimal
        // place.
        text = ValueUtils.toDecimal(degree / 10.00D, 1);
        tvDegree.setText(text);

        double chargeMoney = ValueUtils.getDouble(result.get("chargeMoney"));
        // chargeMoney arrives in hundredths. A raw value of 1234 becomes 12.34, shown with two
        // decimal places.
        text = ValueUtils.toDecimal(chargeMoney / 100.00D, 2);
        tvChargeMoney.setText(text);

        double chargeTime = ValueUtils.getDouble(result.get("chargeTime"));
        // chargeTime is not scaled, only formatted with no decimals.
        text = ValueUtils.toDecimal(chargeTime, 0);
        tvChargeTime.setText(text);

        progress = ValueUtils.getInt(result.get("soc"));
        cpv.setProgress(progress);

        int status = ValueUtils.getInt(result.get("status"));
        // Saved so the next chargePolling request sends the status the server last reported.
        if(status != this.status){
            this.status = status;
        }

        // Only 0 (charging), 1 (finished) and 2 (waiting) have labels. Any other value leaves the
        // previous label unchanged.
        switch (status){
            case 0://充电中
                tvStatus.setText("充电中");
                break;
            case 1://充电结束
                tvStatus.setText("充电结束");
                break;
            case 2://充电等待
                tvStatus.setText("充电等待");
                break;
        }
    }
}
