// Stand-in for cn.bertsir.zbar QrManager (the QR scanner entry point): startScan keeps the callback and opens the
// given scan screen, which hands the scanned text back through getResultCallback().onScanSuccess(..).
package cn.bertsir.zbar;

import android.app.Activity;
import android.content.Intent;

public class QrManager {
    private static final QrManager INSTANCE = new QrManager();
    private QrConfig config;
    private OnScanResultCallback resultCallback;

    public interface OnScanResultCallback {
        void onScanSuccess(String result);
    }

    public static QrManager getInstance() {
        return INSTANCE;
    }

    public QrManager init(QrConfig config) {
        this.config = config;
        return this;
    }

    public void startScan(Activity activity, OnScanResultCallback callback, Class<?> scanActivity) {
        resultCallback = callback;
        activity.startActivity(new Intent(activity, scanActivity));
    }

    public OnScanResultCallback getResultCallback() {
        return resultCallback;
    }
}
