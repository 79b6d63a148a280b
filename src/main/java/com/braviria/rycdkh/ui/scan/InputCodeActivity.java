/*
 * Lets the user type a charging-pile code and ask the server to begin charging on it. A successful
 * reply opens ConfirmChargeActivity with the pile details taken from the reply. The action button
 * is clickable only while the field holds text. The activity registers with EventBus in onCreate
 * and unregisters in onDestroy, and it closes itself when a RefreshMessageEvent named
 * "ConfirmChargeActivity" arrives. It also carries a torch switch that uses camera2 on API 24 and
 * up and the old Camera API below that.
 */
package com.braviria.rycdkh.ui.scan;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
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
import com.braviria.rycdkh.utils.StatusBarUtil;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InputCodeActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvBtn;
    private EditText etInputCode;
    private boolean openOrClose = false;
    /**
     * Old-API camera, used only by changeFlashLight below API 24; null until the first torch
     * switch on such a device.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setImmersiveStatusBar(this, false);
        // Registration must be matched by the unregister in onDestroy, or the bus keeps a
        // reference to the finished activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_input_code);
        initView();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("输入编号", toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_white_back);
        tvBtn = findViewById(R.id.a_btn_tv);
        tvBtn.setOnClickListener(this);
        // The field starts empty, so the button starts grey and unclickable.
        btnRefresh(false);
        etInputCode = findViewById(R.id.a_input_code_et);
        etInputCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                // Runs after every edit, so the button state follows the field: typing the first
                // character enables it, and clearing the field disables it again.
                btnRefresh(!StringUtils.isEmpty(code));
            }
        });
    }

    /**
     * Disabling only turns off clicks and swaps the orange background for grey with a dimmer text
     * colour; the listener stays attached.
     */
    private void btnRefresh(boolean clickAble) {
        if (clickAble) {
            tvBtn.setClickable(true);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_ff9900_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvBtn.setClickable(false);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_bbbbbb_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.textColor3));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_btn_tv:
                // Surrounding spaces are trimmed before the code is sent.
                String code = etInputCode.getText().toString().trim();
                beginCharge(code);
                break;
        }
    }

    private void beginCharge(String code) {
        // Called before disposable is reassigned, so the earlier subscription is not left
        // untracked when the button is tapped again.
        unSubscribe();
        // The request runs on the io scheduler, and both callbacks are delivered on the main
        // thread, where starting an activity and showing a toast are allowed.
        disposable = Network
                .create("https://gw.charging.example")
                .beginCharge(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> value) {
                        // A reply without a "result" map falls back to an empty map, so each extra
                        // gets whatever ValueUtils returns for a missing key.
                        Map<String, Object> result = ValueUtils.getValue(value.get("result"), new HashMap<String, Object>());
                        Intent intent = new Intent(InputCodeActivity.this, ConfirmChargeActivity.class);
                        intent.putExtra("parkName", ValueUtils.getString(result.get("parkName")));
                        intent.putExtra("pileNum", ValueUtils.getString(result.get("pileNum")));
                        intent.putExtra("pileParkNum", ValueUtils.getString(result.get("pileParkNum")));
                        intent.putExtra("pileType", ValueUtils.getInt(result.get("pileType")));
                        startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every failure, whatever its cause, shows the same short "network error"
                        // toast and leaves the user on this screen.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Turns the torch on or off; open true selects torch mode and false turns the flash off.
     */
    public void changeFlashLight(boolean open) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Boolean isFlashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // Cameras that do not report flash availability are skipped; a missing
                    // lens-facing value fails the back-camera test below.
                    if (isFlashAvailable == null)
                        continue;

                    // The loop does not stop at the first match: every back-facing camera with a
                    // flash has its torch set.
                    if (isFlashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraManager.setTorchMode(id, open);
                    }
                }
            } catch (Exception e) {
                // Camera errors are printed and swallowed, so a torch change can fail without the
                // caller being told.
                e.printStackTrace();
            }

        } else {
            // The camera is opened once and kept until onDestroy releases it.
            if (camera == null) camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent message) {
        // Only this refresh name closes the screen; events with any other name are ignored.
        if (message.getRefreshName().equals("ConfirmChargeActivity")) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Only the old-API camera is released here; a torch set through camera2 is not switched
        // off.
        if (camera != null) {
            camera.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
