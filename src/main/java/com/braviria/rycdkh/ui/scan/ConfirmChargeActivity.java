/*
 * Shows the scanned pile's details and starts a charging session once the user has picked a plate
 * number. The plate comes back from CarNumberActivity through EventBus as a RefreshMessageEvent
 * named "CarNumberActivity_" plus the plate. It fills the read-only text field, and that field's
 * text enables or disables the start button. A successful charge request leads after 2 s to
 * ChargingActivity in the charging state.
 */
package com.braviria.rycdkh.ui.scan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfirmChargeActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView tvBtn;
    /**
     * Intent extras; pileNum and pileParkNum must both be non-empty before a charge request is
     * sent.
     */
    private String pileNum, parkName, pileParkNum;
    /**
     * Plate number sent with the charge request; it is set only from the CarNumberActivity event.
     */
    private String carCode;
    private int pileType;
    private EditText etCarCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        parkName = intent.getStringExtra("parkName");
        pileNum = intent.getStringExtra("pileNum");
        pileParkNum = intent.getStringExtra("pileParkNum");
        // Type 1 is shown as DC and 2 as AC; any other value, including the default 0, leaves the
        // label blank.
        pileType = intent.getIntExtra("pileType", 0);

        // Registered here and unregistered in onDestroy, so plate events still arrive while
        // CarNumberActivity is in front.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_confirm_charge);
        initView();

    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("充电确认", toolbar);

        tvBtn = findViewById(R.id.a_btn_tv);
        tvBtn.setOnClickListener(this);
        // The start button stays disabled until a plate number appears in the text field.
        btnRefresh(false);

        TextView tvParkName = findViewById(R.id.a_confirm_charge_parkName_tv);
        TextView tvPileNumber = findViewById(R.id.a_confirm_charge_pileNum_tv);
        TextView tvPileType = findViewById(R.id.a_confirm_charge_pileType_tv);
        TextView tvParkSpaceNum = findViewById(R.id.a_confirm_charge_parkSpace_tv);

        tvParkName.setText(parkName);
        tvPileNumber.setText(pileNum);
        String type = "";

        switch (pileType) {
            case 1:
                type = "直流";
                break;
            case 2:
                type = "交流";
                break;
        }

        tvPileType.setText(type);
        tvParkSpaceNum.setText("无");

        etCarCode = findViewById(R.id.a_confirm_charge_editText);
        etCarCode.setOnClickListener(this);
        // The field cannot take focus, so no keyboard opens; a tap reaches onClick, which opens
        // CarNumberActivity to choose the plate.
        etCarCode.setCursorVisible(false);
        etCarCode.setFocusable(false);
        etCarCode.setFocusableInTouchMode(false);

        etCarCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text, which onMessageEvent sets, enables the start button, and empty
                // text disables it.
                if (!StringUtils.isEmpty(editable.toString())) {
                    btnRefresh(true);
                } else {
                    btnRefresh(false);
                }
            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent messageEvent) {
        String from = messageEvent.getRefreshName();
        // The plate follows the first underscore: "CarNumberActivity_A12345" gives "A12345", and
        // only the part up to any next underscore is kept.
        if (from.startsWith("CarNumberActivity_")) {
            carCode = from.split("_")[1];
            // Setting the text triggers afterTextChanged, which enables the start button.
            etCarCode.setText(carCode);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    private void btnRefresh(boolean operable) {
        if (operable) {
            tvBtn.setClickable(true);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_344955_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvBtn.setClickable(false);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_e4e4e4_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.textColor3));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_btn_tv:
                if (StringUtils.isEmpty(pileNum)) {
                    toastGo("充电桩编号获取失败", Toast.LENGTH_SHORT);
                    return;
                }
                if (StringUtils.isEmpty(pileParkNum)) {
                    toastGo("充电场站编号获取失败", Toast.LENGTH_SHORT);
                    return;
                }
                //开始充电
                btnRefresh(false);
                // The button is disabled first, so further taps send no second charge request
                // while one is in flight.
                charge();
                break;
            case R.id.a_confirm_charge_editText:
                //输入车牌号码
                startActivity(new Intent(this, CarNumberActivity.class));
                break;
        }
    }

    //充电
    private void charge() {
        // unSubscribe is called before the disposable field is replaced by the new charge request.
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .charge(pileNum, pileParkNum, carCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {

                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Waits 2 s after the server accepts the request before it opens the
                        // charging page.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnRefresh(true);
                                goCharging();
                            }
                        }, 2000);
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        // A failed start re-enables the button so the user can try again.
                        btnRefresh(true);
                        super.onFail(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        btnRefresh(true);
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    //跳到 充电中
    private void goCharging() {
        // Status 2 makes ChargingActivity treat the session as charging and poll every 5 s from
        // the start.
        Intent intent = new Intent(this, ChargingActivity.class);
        intent.putExtra("status", 2);
        intent.putExtra("pileNum",pileNum);
        intent.putExtra("parkName",parkName);
        startActivity(intent);
        // Posts a refresh event named "ConfirmChargeActivity" before this page finishes.
        EventBus.getDefault().post(new RefreshMessageEvent("ConfirmChargeActivity"));
        finish();
    }

}
