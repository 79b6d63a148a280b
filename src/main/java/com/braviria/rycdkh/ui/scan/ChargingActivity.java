/*
 * Shows a live view of one charging session and lets the user stop it. A Timer polls the server
 * for the pile's charging state, every 5 s while the state is 2 and every 30 s while it is 0. Each
 * successful poll goes through success, which fills the labels, progress and wave views and may
 * restart the timer at a new interval or show the "charging ended" dialog. The stop button, the
 * warning dialog and endChargeByPileNum share one dialog view and one request slot with polling.
 * Finishing the page always posts a RefreshMessageEvent.
 */
package com.braviria.rycdkh.ui.scan;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StatusBarUtil;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.CircleProgressView;
import com.braviria.rycdkh.widget.WarnDialogView;
import com.braviria.rycdkh.widget.WaveProgressView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class ChargingActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPileNum,tvType,tvDegree,tvRemainChargeTime,tvChargeMoney,tvChargeMoney2,tvBtn,tvChargeTime,
            tvCurrentOutputCurrent,tvSoc;
    private CircleProgressView cpv;
    private WaveProgressView mWaveView,mWaveView2;
    /**
     * Last charging state known to the page: 0 and 2 choose the 30 s and 5 s polling intervals in
     * startTimer, and 1 means charging ended. It starts from the intent extra and is changed only
     * in success, when the server reports 0 or 2.
     */
    private int status = 2;
    private Timer timer;
    private MyTimerTask task;
    private String pileNum, parkName = "";
    /**
     * State of charge from the latest poll, fed to the circular view and both wave views; it is 0
     * until the first poll answers.
     */
    private int progress = 0;

    private WarnDialogView dialog;
    private TextView tvContent, tvConfirm, tvCancel;
    private View vCancel;

    //开启定时器
    private void startTimer() {
        // A TimerTask cannot be scheduled again once it has been scheduled or cancelled, so a new
        // one is built on every start; cancelling the old one keeps two tasks from polling at
        // once.
        if (task != null) {
            task.cancel();
        }
        task = new MyTimerTask(this);
        // stopTimer cancels and nulls the Timer, and a cancelled Timer accepts no more tasks, so a
        // fresh one is created here after each stop.
        if (timer == null) {
            timer = new Timer();
        }
        //charging = 2
        if (status == 2) {
            // A zero initial delay makes a poll fire as soon as the timer starts; any status other
            // than 0 or 2 schedules nothing, so polling stays off.
            timer.schedule(task, 0, 5000);
        } else if (status == 0) {
            timer.schedule(task, 0, 30000);
        }
    }

    //停止定时器
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Runs on the Timer's background thread and only starts the request, which chargePolling
     * delivers back on the main thread through observeOn. The activity is held only weakly.
     */
    class MyTimerTask extends TimerTask {
        WeakReference<ChargingActivity> weakReference;
        MyTimerTask(ChargingActivity activity){
            weakReference = new WeakReference<>(activity);
        }
        @Override
        public void run() {
            weakReference.get().chargePolling();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setImmersiveStatusBar(this, false);
        // Defaults to 2, the charging state, which also gives the 5 s polling interval;
        // ConfirmChargeActivity passes 2 explicitly.
        status = getIntent().getIntExtra("status", 2);
        pileNum = getIntent().getStringExtra("pileNum");
        parkName = getIntent().getStringExtra("parkName");
        setContentView(R.layout.activity_charging);
        initView();
        initDialogView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The wave views are visible only in state 0; success keeps them in step after each poll.
        if (status == 0) {
            mWaveView.setVisibility(View.VISIBLE);
            mWaveView2.setVisibility(View.VISIBLE);
        } else {
            mWaveView.setVisibility(View.INVISIBLE);
            mWaveView2.setVisibility(View.INVISIBLE);
        }
        // Polling runs only between onStart and onStop, so returning to the page restarts it with
        // an immediate poll.
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
    }

    private void initDialogView() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
        tvContent = view.findViewById(R.id.dialog_warn_content_tv);
        tvConfirm = view.findViewById(R.id.dialog_warn_confirm_tv);
        tvCancel = view.findViewById(R.id.dialog_warn_cancel_tv);
        vCancel = view.findViewById(R.id.dialog_warn_cancel_v);
        // Cancelling the stop prompt re-enables the button that onClick disabled before it showed
        // the dialog.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRefresh(true);
                dialog.dismiss();
            }
        });
        dialog = new WarnDialogView(this, view, false, false);
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("充电详情", toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_white_back);
        cpv = findViewById(R.id.a_charging_cpv);
        cpv.setMax(100);
        cpv.setProgress(progress);
        mWaveView = findViewById(R.id.waveView);
        mWaveView.setProgress(progress);
        mWaveView.startAnimation(1000);
        mWaveView2 = findViewById(R.id.waveView2);
        mWaveView2.setProgress(progress);
        // The second wave starts 300 ms after the first, so the two animations stay out of step.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWaveView2.startAnimation(1000);
            }
        },300);
        tvBtn = findViewById(R.id.a_btn_tv);
        tvBtn.setOnClickListener(this);
        // The stop button stays disabled until the first successful poll enables it.
        btnRefresh(false);
        tvPileNum = findViewById(R.id.a_charging_pileNum_tv);
        tvType = findViewById(R.id.a_charging_type_tv);
        tvDegree = findViewById(R.id.a_charging_degree_tv);
        tvRemainChargeTime = findViewById(R.id.a_charging_remainChargeTime_tv);
        tvChargeMoney = findViewById(R.id.a_charging_chargeMoney_tv);
        tvChargeMoney2 = findViewById(R.id.a_charging_chargeMoney_tv2);
        tvChargeTime = findViewById(R.id.a_charging_chargeTime_tv);
        tvCurrentOutputCurrent = findViewById(R.id.a_charging_currentOutputCurrent_tv);
        tvSoc = findViewById(R.id.a_charging_soc_tv);
    }

    /**
     * Clickability and look always change together: an orange background with white text when the
     * button can be used, grey otherwise.
     */
    private void btnRefresh(boolean operable) {
        if (operable) {
            tvBtn.setClickable(true);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_ff9900_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvBtn.setClickable(false);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_bbbbbb_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.textColor3));
        }
    }

    private void setDialogView(boolean confirmStop) {
        if (confirmStop) {
            tvContent.setText("确定要终止充电吗？");
            tvConfirm.setText("确定");
            tvCancel.setVisibility(View.VISIBLE);
            vCancel.setVisibility(View.VISIBLE);
            tvCancel.setText("取消");
            // The confirm listener is replaced on every call, so it always matches whichever
            // prompt setDialogView last built.
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    endChargeByPileNum();
                    dialog.dismiss();
                }
            });
        } else {
            // Used when a poll reports status 1; confirming re-enables the button and closes the
            // page through goOrderDetails.
            tvContent.setText("充电已结束");
            tvConfirm.setText("知道了");
            tvCancel.setVisibility(View.GONE);
            vCancel.setVisibility(View.GONE);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnRefresh(true);
                    goOrderDetails();
                    dialog.dismiss();
                }
            });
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
                //终止充电
                btnRefresh(false);
                setDialogView(true);
                dialog.show();
                break;
        }
    }

    //终止电桩充电
    private void endChargeByPileNum() {
        // Calls the inherited unSubscribe, then replaces the request in the shared disposable
        // field, which chargePolling also uses.
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .endChargeByPileNum(pileNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // After a successful stop the page waits 2 s before it closes and posts
                        // the refresh event.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnRefresh(true);
                                goOrderDetails();
                            }
                        }, 2000);
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        // On a failed stop the button stays disabled; the next successful poll
                        // enables it again.
                        btnRefresh(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        btnRefresh(false);
                    }
                });
    }

    //充电任务查询
    private void chargePolling() {
        // Called every 5 or 30 s from the timer thread, and each poll takes over the same
        // disposable field that endChargeByPileNum uses.
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .chargePolling(pileNum, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Every successful poll re-enables the stop button, including after a
                        // failed stop.
                        success(map);
                        btnRefresh(true);
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        btnRefresh(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        btnRefresh(false);
                    }
                });
    }

    private void success(Map<String, Object> map) {
        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
        tvPileNum.setText(ValueUtils.getString(result.get("pileNum"), "--"));
        int typeCode = ValueUtils.getInt(result.get("type"));
        String type = "--";
        switch (typeCode) {
            case 1:
                type = "直流";
                break;
            case 2:
                type = "交流";
                break;
        }
        tvType.setText(type);
        // Power arrives in tenths and is shown with one decimal, so 125 becomes 12.5; a zero
        // reading shows "--".
        double power = ValueUtils.getDouble(result.get("chargePower")) / 10;
        if (power == 0) {
            tvDegree.setText("--");
        } else {
            tvDegree.setText(ValueUtils.toDecimal(power, 1));
        }

        double remainTime = ValueUtils.getDouble(result.get("remainChargeTime"));
        if (remainTime == 0) {
            tvRemainChargeTime.setText("--");
        } else {
            tvRemainChargeTime.setText(ValueUtils.toDecimal(remainTime, 0) + "分钟");
        }

        // Money arrives in cents, so 1250 becomes 12.50. A zero amount counts as not yet known, so
        // the second money label is hidden and a loading text is shown.
        double money = ValueUtils.getDouble(result.get("chargeMoney")) / 100;
        if (money == 0) {
            tvChargeMoney2.setVisibility(View.GONE);
            tvChargeMoney.setText("获取中");
        } else {
            tvChargeMoney2.setVisibility(View.VISIBLE);
            tvChargeMoney.setText(ValueUtils.toDecimal(money, 2));
        }

        double time = ValueUtils.getDouble(result.get("chargeTime"));
        if (time == 0) {
            tvChargeTime.setText("--");
        } else {
            tvChargeTime.setText(ValueUtils.toDecimal(time, 0));
        }

        // Current also arrives in tenths, so 320 becomes 32.0; zero shows "--".
        double current = ValueUtils.getDouble(result.get("currentOutputCurrent")) / 10;
        if (current == 0) {
            tvCurrentOutputCurrent.setText("--");
        } else {
            tvCurrentOutputCurrent.setText(ValueUtils.toDecimal(current, 1));
        }

        // soc is a whole percentage and is used as progress against the maximum of 100 set in
        // initView.
        progress = ValueUtils.getInt(result.get("soc"));
        if (progress == 0) {
            tvSoc.setText("--");
        } else {
            tvSoc.setText(ValueUtils.toDecimal(progress, 2) + "%");
        }
        cpv.setProgress(progress);
        mWaveView.setProgress(progress);
        mWaveView2.setProgress(progress);

        int newStatus = ValueUtils.getInt(result.get("status"));
        switch (newStatus) {
            case 0:
                mWaveView.setVisibility(View.VISIBLE);
                mWaveView2.setVisibility(View.VISIBLE);
                // Only a real change of state restarts the timer, which switches between the 5 s
                // and 30 s intervals and polls at once.
                if (newStatus != status) {
                    status = newStatus;
                    stopTimer();
                    startTimer();
                }
                break;
            case 1: //充电结束
                // status is not updated here, so polling goes on at the current interval while the
                // ended dialog is shown.
                setDialogView(false);
                dialog.show();
                break;
            case 2: //充电中
                mWaveView.setVisibility(View.INVISIBLE);
                mWaveView2.setVisibility(View.INVISIBLE);
                if (newStatus != status) {
                    status = newStatus;
                    stopTimer();
                    startTimer();
                }
                break;
        }
    }

    //关闭页面并通知刷新
    private void goOrderDetails() {
        // After finishing, posts a RefreshMessageEvent named "ChargingActivity" for its
        // subscribers.
        finish();
        EventBus.getDefault().post(new RefreshMessageEvent("ChargingActivity"));
    }

}
