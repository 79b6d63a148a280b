/*
 * Shared base for activities: subclasses store their current Rx request in disposable, and
 * unSubscribe disposes it if it is still live. It also keeps a static current-activity reference
 * and offers helpers for a back-arrow toolbar, toasts and an empty-state layout.
 */
package com.braviria.rycdkh.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.utils.StatusBarUtil;
import com.braviria.rycdkh.utils.ToastUtil;

import io.reactivex.disposables.Disposable;

/**
 * Base activity that records the most recently created or resumed instance and disposes its one tracked
 * request on destroy.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Only one request is tracked; assigning a new one replaces the reference, so call unSubscribe
     * first if the earlier one must be cancelled.
     */
    public Disposable disposable;
    //活动的Activity
    private static BaseActivity mCurrentActivity;

    public void unSubscribe(){
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
    /**
     * 获取当前活动的Activity
     *
     * @return 当前活动的Activity
     */
    public static BaseActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set on every onCreate and onResume, and cleared when that activity is destroyed.
        mCurrentActivity = this;
        super.onCreate(savedInstanceState);
        StatusBarUtil.setImmersiveStatusBar(this, true);//沉浸式状态栏
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCurrentActivity = this;
    }

    @Override
    protected void onDestroy() {
        //取消请求
        unSubscribe();
        // Cleared only when it still points here, so a newer activity that was created or resumed
        // before this one is destroyed stays current.
        if (mCurrentActivity == this) mCurrentActivity = null;
        super.onDestroy();
    }

    protected void initToolbar(String title, Toolbar toolbar) {
        // Looked up in the activity layout, not inside toolbar, so the layout must contain a
        // TextView with id title.
        TextView toolbar_title = findViewById(R.id.title);
        toolbar_title.setText(title);
        toolbar.setNavigationIcon(R.mipmap.ic_gray_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void toastGo(String text, int time) {
        ToastUtil.showMsg(text);
    }

    protected void setNoContentLayoutVisibility(boolean visibility){
        if (visibility) {
            findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_content_layout).setVisibility(View.GONE);
        }
    }
}
