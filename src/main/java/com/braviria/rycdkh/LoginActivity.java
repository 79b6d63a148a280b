/*
 * Runs a sign-in screen. Two text watchers keep the submit button usable only while both fields
 * hold text. A tap on it checks the fields and the agreement checkbox before calling the login
 * service. The reply, handled on the main thread, does one of three things: it stores the returned
 * account data in App and closes the screen, it opens a warning dialog built in onCreate that
 * leads to the password change screen, or it shows the server message. onStart fills empty fields
 * from App, and a layout listener scrolls the form up when its height shrinks.
 */
package com.braviria.rycdkh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.WebViewActivity;
import com.braviria.rycdkh.ui.login.RegisterActivity;
import com.braviria.rycdkh.ui.me.RePasswordActivity;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ToastUtil;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvBtn;
    private TextInputLayout layoutUsername;
    private EditText etUsername;
    private TextInputLayout layoutPassword;
    private EditText etPassword;
    private WarnDialogView dialogLogin;
    private CheckBox checkbox;
    /**
     * Read from the launching intent. When true, a successful login also starts MainActivity
     * before this screen finishes.
     */
    private boolean isFirstLogin = false;
    /**
     * Mirrors the checkbox through its change listener. The login tap refuses to go on while this
     * is false.
     */
    private boolean isAgreePrivacy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the launching intent carries no such extra.
        isFirstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
        setContentView(R.layout.activity_login);
        ScrollView scrollView = findViewById(R.id.a_ScrollView);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reacts only when the bottom edge moved up by more than 100 pixels between two
                // non-zero layouts, as when a soft keyboard shrinks the window. For example,
                // oldBottom 1800 and bottom 1000 differ by 800 and trigger the scroll, while a
                // change of 60 does not.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > 100)) {
                    final View decorView = getWindow().getDecorView();
                    // Posting defers the scroll past the current layout pass, so the heights read
                    // in run() reflect the new size.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (v == null) return;
                            // Scrolls by the decor view height minus the view height, clamped to
                            // zero. For example, a decor of 1920 and a view of 1000 scroll the
                            // content 920 pixels up.
                            int offset = decorView.getMeasuredHeight() - v.getHeight();
                            if (offset < 0) {
                                offset = 0;
                            }
                            v.scrollTo(0, offset);
                        }
                    });
                }
            }
        });
        findViewById(R.id.a_login_tv_register).setOnClickListener(this);
        tvBtn = findViewById(R.id.a_btn_tv);
        tvBtn.setOnClickListener(this);
        // The button starts in its disabled look until both watchers see text.
        btnRefresh(false);
        layoutUsername = findViewById(R.id.a_login_username_layout);
        etUsername = findViewById(R.id.a_login_username_et);
        layoutPassword = findViewById(R.id.a_login_password_layout);
        etPassword = findViewById(R.id.a_login_password_et);
        checkbox = findViewById(R.id.checkbox);

        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String usernameStr = s.toString();
                // Usable only when this field is non-empty and the other field, trimmed, is
                // non-empty. The click handler repeats both checks on trimmed values, since a
                // disabled look does not stop validation.
                btnRefresh(!StringUtils.isEmpty(usernameStr) && !StringUtils.isEmpty(etPassword.getText().toString().trim()));
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String passwordStr = s.toString();
                // The same rule, mirrored for the password field.
                btnRefresh(!StringUtils.isEmpty(passwordStr) && !StringUtils.isEmpty(etUsername.getText().toString().trim()));
            }
        });
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgreePrivacy = isChecked;
            }
        });
        findViewById(R.id.a_ysqzc_tv).setOnClickListener(this);
        findViewById(R.id.a_yhxy_tv).setOnClickListener(this);
        // Built once here and shown only later, when the login reply carries code 101.
        initDialogViewLogin();
    }

    /**
     * 初始化登录dialog
     */
    private void initDialogViewLogin() {
        // Inflated with a null parent, so the dialog view takes no layout params from a parent.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm, null);
        TextView titleTv = dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView contentTv = dialogView.findViewById(R.id.dialog_warn_content_tv);
        titleTv.setText("提示");
        contentTv.setText("初始化密码过于简单容易泄漏，请您立即修改密码！");
        TextView confirmTv = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        confirmTv.setText("去修改");
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the trimmed username to the password change screen, then finishes this
                // screen so that back does not return to login.
                Intent i = new Intent(LoginActivity.this, RePasswordActivity.class);
                i.putExtra("username", etUsername.getText().toString().trim());
                startActivity(i);
                finish();
            }
        });
        dialogLogin = new WarnDialogView(this, dialogView, false, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored account fills only empty fields, so text typed before leaving the screen stays.
        if (etUsername.length() == 0) etUsername.setText(App.getLoginUserName());
        if (etPassword.length() == 0) etPassword.setText(App.getLoginUserPassword());
    }

    /**
     * Toggles clickability together with background and text colour, so the button's look matches
     * whether taps reach onClick.
     */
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
        // The checks run in order: username, then password, then agreement. The first failure
        // returns before any network call, and a field that passes has its earlier error text
        // cleared.
        switch (v.getId()) {
            case R.id.a_yhxy_tv: {
                Intent webIntent = new Intent(this, WebViewActivity.class);
                // Both agreement links open WebViewActivity and differ only in the urlType value
                // they pass.
                webIntent.putExtra("urlType", 5);
                startActivity(webIntent);
                break;
            }
            case R.id.a_ysqzc_tv: {
                Intent webIntent = new Intent(this, WebViewActivity.class);
                webIntent.putExtra("urlType", 4);
                startActivity(webIntent);
                break;
            }
            case R.id.a_btn_tv: {
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                if (StringUtils.isEmpty(username)) {
                    layoutUsername.setError("用户名不能为空");
                    return;
                } else {
                    layoutUsername.setError("");
                }
                if (StringUtils.isEmpty(password)) {
                    layoutPassword.setError("密码不能为空");
                    return;
                } else {
                    layoutPassword.setError("");
                }
                if (!isAgreePrivacy) {
                    LinearLayout layout = findViewById(R.id.ly_agreePrivacy);
                    // Shakes the agreement row as a hint: a 5 pixel horizontal move cycled 7 times
                    // over 700 ms.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 5, 0, 0);
                    translateAnimation.setDuration(700);
                    translateAnimation.setInterpolator(new CycleInterpolator(7f));
                    layout.startAnimation(translateAnimation);
                    ToastUtil.showMsg("登录需勾选同意相关协议");
                    return;
                }
                homeGo(username, password);
                break;
            }
            case R.id.a_login_tv_register:
                registerGo();
                break;
        }
    }

    /**
     * 去注册
     */
    private void registerGo() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * 去首页
     */
    private void homeGo(final String username, final String password) {
        // Runs the request on an IO thread and delivers the reply on the main thread, where views,
        // dialogs and activity starts are allowed.
        disposable = Network.createLogin("https://gw.charging.example").loginV2(username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, Object>>() {
                               @Override
                               public void accept(Map<String, Object> dataMap) throws Exception {
                                   // Only code 1 takes the success path. An empty HashMap is given
                                   // as the fallback for a missing result, so the reads below work
                                   // on a map rather than null.
                                   if (1 == ValueUtils.getInt(dataMap.get("code"))) {
                                       Map<String, Object> dataInfo = ValueUtils.getValue(dataMap.get("result"), new HashMap<String, Object>());
                                       App.setLoginToken(ValueUtils.getString(dataInfo.get("authToken")));
                                       // The typed username and password are stored so that
                                       // onStart can fill them in on a later visit.
                                       App.setLoginUserName(username);
                                       App.setLoginUserPassword(password);
                                       App.setAccount(ValueUtils.getString(dataInfo.get("account")));
                                       App.setChargeCard(ValueUtils.toDecimal(dataInfo.get("chargeCard"), 0));
                                       App.setGroupChargeCard(ValueUtils.toDecimal(dataInfo.get("groupChargeCard"), 0));
                                       App.setGroupName(ValueUtils.getString(dataInfo.get("groupName")));
                                       App.setName(ValueUtils.getString(dataInfo.get("name")));
                                       App.setUuid(ValueUtils.getString(dataInfo.get("uuid")));
                                       // Status is read with -1 as its given default, and both
                                       // card values above use 0.
                                       App.setStatus(ValueUtils.getInt(dataInfo.get("status"), -1));
                                       App.setExpiredTime(ValueUtils.getString(dataInfo.get("expiredTime")));
                                       // Without the isFirstLogin flag the screen only finishes,
                                       // returning to the activity that opened it.
                                       if (isFirstLogin) {
                                           Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                           startActivity(i);
                                       }
                                       finish();
                                   } else if (101 == ValueUtils.getInt(dataMap.get("code"))) {         // 用户口令初始化
                                       dialogLogin.show();
                                   } else {
                                       toastGo(ValueUtils.getString(dataMap.get("msg")), Toast.LENGTH_SHORT);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   // Any error from the request, including a failed connection,
                                   // gives the same generic toast and leaves the form unchanged
                                   // for another try.
                                   toastGo("网络错误", Toast.LENGTH_SHORT);
                               }
                           }
                );


    }

}
