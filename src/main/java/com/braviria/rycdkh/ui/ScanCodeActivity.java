package com.braviria.rycdkh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.ui.scan.InputCodeActivity;
import com.braviria.rycdkh.utils.StringUtils;

import cn.bertsir.zbar.QrConfig;
import cn.bertsir.zbar.QrManager;

/**
 * Scan screen opened by QrManager.startScan. There is no camera here: the code text comes from the system
 * property scan.code and goes back through the QrManager callback. The button opens manual entry.
 */
public class ScanCodeActivity extends BaseActivity {
    public static QrConfig qrConfig = new QrConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("扫码充电", toolbar);
        findViewById(R.id.a_scan_code_input_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ScanCodeActivity.this, InputCodeActivity.class));
                finish();
            }
        });

        String code = System.getProperty("scan.code");
        if (!StringUtils.isEmpty(code)) {
            QrManager.OnScanResultCallback callback = QrManager.getInstance().getResultCallback();
            if (callback != null) callback.onScanSuccess(code);
            finish();
        }
    }
}
