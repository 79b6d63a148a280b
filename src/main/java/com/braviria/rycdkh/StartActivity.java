/*
 * Runs the launch screen: it can first ask for privacy consent, then after a two-second delay asks
 * the server for the newest version, and finally routes to the login, password-change or main
 * screen. The update check either shows an update dialog, whose confirm button starts a package
 * download tracked by a progress bar, or falls through to checkLogin. checkLogin uses the stored
 * credentials and token to decide whether to go straight home, open the login screen or log in
 * again in the background. The three dialogs are built in onCreate before any request runs,
 * because the network callbacks fill and show them.
 */
package com.braviria.rycdkh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.me.RePasswordActivity;
import com.braviria.rycdkh.utils.ApkUtils;
import com.braviria.rycdkh.utils.SPUtils;
import com.braviria.rycdkh.utils.StartClickText;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class StartActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private WarnDialogView dialog;
    /**
     * Shown only when a background login answers with code 101; its button opens the password
     * change screen with the stored user name.
     */
    private WarnDialogView dialogLogin;
    private WarnDialogView dialogUpdate;

    private ProgressBar proBar;
    private View layoutProBar;

    private TextView tvVersion;
    private TextView tvContent;
    private ImageView ivCancel;
    /**
     * Set by checkUpdate from the server reply and read by the update dialog's confirm button; an
     * empty value makes confirm skip the download and continue to checkLogin.
     */
    private String downloadUrl;
    /**
     * Carries only the delayed update check, so onDestroy can drop it.
     */
    private final Handler handler = new Handler();

    private void initEvent() {
        // Waits 2000 ms before the update check; this runs either straight from onCreate or after
        // the privacy dialog is accepted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 2000);
    }

    private void checkUpdate() {
        // Clears any earlier request before the shared disposable field is reassigned to this one.
        unSubscribe();
        disposable = Network.create("https://gateway.example")
                .checkUpdate(0, 1, App.VERSION)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> data = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        String serverVersion = ValueUtils.getString(data.get("version"));

                        // checkVersion returns true when no update is needed, so this branch
                        // continues to login; otherwise the update dialog is filled from the same
                        // reply.
                        if (checkVersion(App.VERSION, serverVersion)) {
                            checkLogin();
                        } else {
                            downloadUrl = ValueUtils.getString(data.get("downloadUrl"));
                            String isForce = ValueUtils.getString(data.get("isForce"));

                            tvContent.setText(ValueUtils.getString(data.get("content")));
                            tvVersion.setText(ValueUtils.getString(data.get("version")));
                            // A force flag of "1" hides the cancel icon, which leaves confirm as
                            // the only way out of the dialog; any other value lets the user skip
                            // the update.
                            if (isForce.equals("1")) {
                                ivCancel.setVisibility(View.GONE);
                            } else {
                                ivCancel.setVisibility(View.VISIBLE);
                            }

                            dialogUpdate.show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed update check does not block start-up: after the toast the flow
                        // goes on as if no update were needed.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        checkLogin();
                    }
                });
    }

    /**
     * Returns true when the installed version is current or newer, and false when the server has a
     * higher one. Both strings are expected to have at least three dot-separated parts; only the
     * first three are compared, most significant first. Example: 1.2.3 against 1.3.0 has equal
     * first parts and 2 < 3, so it returns false; 2.0.0 against 1.9.9 passes all three tests and
     * returns true.
     */
    private boolean checkVersion(String currentVersion, String serverVersion) {
        //没有版本号，则表示服务器不存在版本
        if (StringUtils.isEmpty(serverVersion)) {
            return true;
        }

        String[] currentV = currentVersion.split("\\.");
        String[] serverV = serverVersion.split("\\.");

        int current1 = ValueUtils.getInt(currentV[0]);
        int server1 = ValueUtils.getInt(serverV[0]);
        int current2 = ValueUtils.getInt(currentV[1]);
        int server2 = ValueUtils.getInt(serverV[1]);
        int current3 = ValueUtils.getInt(currentV[2]);
        int server3 = ValueUtils.getInt(serverV[2]);

        //如果当前版本小于服务器版本，则需要更新
        if (current1 < server1) {
            return false;
        } else if (current1 == server1 && current2 < server2) {
            return false;
        } else if (current1 == server1 && current2 == server2 && current3 < server3) {
            return false;
        }

        return true;
    }

    /**
     * Routes by stored state: a missing user name or password goes to the login screen, a stored
     * pair without a token triggers a background login, and a stored token goes straight home
     * without contacting the server.
     */
    private void checkLogin() {
        String userName = App.getLoginUserName();
        String password = App.getLoginUserPassword();

        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
            loginGo();
        } else {
            String token = App.getLoginToken();
            if (StringUtils.isEmpty(token)) {
                login(userName, password);
            } else {
                homeGo();
            }
        }
    }
    private void login(String userName, String password) {
        unSubscribe();
        // On code 1 the session fields are saved into App before the main screen opens; code 101
        // keeps the user here and shows the password change prompt; any other code, or a network
        // error, sends the user to the login screen.
        disposable = Network.createLogin("https://gateway.example")
                .loginV2(userName, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, Object>>() {
                    @Override
                    public void accept(Map<String, Object> map) throws Exception {
                        int code = ValueUtils.getInt(map.get("code"));
                        if (1 == code) {
                            Map<String, Object> data = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                            App.setLoginToken(ValueUtils.getString(data.get("authToken")));
                            App.setAccount(ValueUtils.getString(data.get("account")));
                            // The card amounts are read with 0 passed as their default, and status
                            // below with -1.
                            App.setChargeCard(ValueUtils.toDecimal(data.get("chargeCard"), 0));
                            App.setGroupChargeCard(ValueUtils.toDecimal(data.get("groupChargeCard"), 0));
                            App.setGroupName(ValueUtils.getString(data.get("groupName")));
                            App.setName(ValueUtils.getString(data.get("name")));
                            App.setUuid(ValueUtils.getString(data.get("uuid")));
                            App.setStatus(ValueUtils.getInt(data.get("status"), -1));
                            App.setExpiredTime(ValueUtils.getString(data.get("expiredTime")));

                            homeGo();
                        } else if (101 == ValueUtils.getInt(map.get("code"))) {
                            dialogLogin.show();
                        } else {
                            loginGo();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                        loginGo();
                    }
                });
    }
    private void splashGo() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
    /**
     * Each route here finishes this activity after starting the next one, so back navigation does
     * not return to the start screen; the login screen also receives the isFirstLogin flag.
     */
    private void loginGo() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isFirstLogin", true);
        startActivity(intent);
        finish();
    }
    private void homeGo() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // The update and login dialogs are built before either branch below, because the update
        // and login callbacks fill and show them, and initEvent may start right away.
        initView();
        initDialogViewUpdate();
        initDialogViewLogin();

        // While the stored consent flag still asks for the dialog, the update check waits until
        // the user agrees; declining closes the activity without sending any request.
        if (SPUtils.showStartDialog(this)) {
            initDialogView();
        } else {
            initEvent();
        }
    }

    @Override
    protected void onDestroy() {
        // A start screen left before the delay ends runs no update check and opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initDialogView() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm_1, null);
        TextView tvTitle = dialogView.findViewById(R.id.dialog_warn_title_tv);
        // This local tvContent shadows the field, so the field keeps pointing at the update
        // dialog's text view.
        TextView tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView tvCancel = dialogView.findViewById(R.id.dialog_warn_refuse_tv);

        tvTitle.setText("用户隐私保护提示");
        SpannableString spannableString = new SpannableString("您好，感谢您使用融e充大客户APP！融e充大客户非常重视用户的隐私保护和个人信息保护\n我们根据最新的法律法规要求，更新并制定了《隐私政策》和《用户协议》其中有对您权利义务的特别规定以及管辖约定等重要条款，请您重点阅读。\n在您使用融e充大客户APP及服务前，请您务必阅读并透彻理解该政策，您同意并接受全部条款后可开始使用我们的服务。\n您可点击下述链接阅读完整的《隐私政策》和《用户协议》了解具体内容。如您对隐私政策和用户协议内容有任何疑问、意见或建议，您可通过客服与我们联系。\n软件在使用过程中需要联网，可能产生流量费用，具体资费标准请咨询当地运营商。为维持产品的正常运行和实现特定功能，我们根据具体情况分别向系统申请以下权限：查看移动网络状态；查看WLAN状态；申请使用手机设备信息权限；申请使用相机权限；申请使用位置权限；申请蓝牙权限；读写SD卡数据");
        // The span start and end values are fixed character offsets into the text above, so any
        // change to the wording means recomputing them; the last span runs to the end of the text.
        spannableString.setSpan(new StartClickText(this, true, 0), 179, 185, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StartClickText(this, true, 1), 186, 192, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StartClickText(this, false), 238, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannableString);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tapped link from showing a coloured background.
        tvContent.setHighlightColor(getResources().getColor(R.color.transparent));

        tvConfirm.setText("同意");
        tvCancel.setText("不同意");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing false means later launches skip this dialog and go straight to initEvent
                // in onCreate.
                SPUtils.setStartDialog(App.getContext(), false);
                dialog.dismiss();
                initEvent();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dialog = new WarnDialogView(this, dialogView, false, false);
        dialog.show();
    }

    private void initView() {
        layoutProBar = findViewById(R.id.a_start_proBar_layout);
        proBar = findViewById(R.id.a_start_proBar);
    }

    /**
     * Receives download messages through the handler passed to ApkUtils.downloadAPK: what 1
     * carries the progress in obj, and what 2 marks the end, hides the bar, starts installation
     * and closes this activity.
     */
    private Handler mUpdateProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // download progress
                case 1:
                    int mProgress = ValueUtils.getInt(msg.obj);
                    proBar.setProgress(mProgress);
                    break;
                // download finished
                case 2: {
                    layoutProBar.setVisibility(View.INVISIBLE);
                    ApkUtils.installAPK(StartActivity.this);
                    finish();
                    break;
                }
            }
        }
    };

    private void initDialogViewUpdate() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_update, null);
        tvVersion = dialogView.findViewById(R.id.dialog_warn_version_tv);
        // Kept in fields because checkUpdate writes the server's content and version into them
        // before showing this dialog.
        tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        ivCancel = dialogView.findViewById(R.id.dialog_warn_cancel_iv);

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogUpdate.dismiss();
                if (StringUtils.isEmpty(downloadUrl)) {
                    checkLogin();
                } else {
                    // The download and progress bar start only when inspectAPK returns false;
                    // otherwise the dialog just closes and nothing more follows here.
                    if (!ApkUtils.inspectAPK(StartActivity.this)) {
                        layoutProBar.setVisibility(View.VISIBLE);
                        ApkUtils.downloadAPK(mUpdateProgressHandler, downloadUrl);
                    }
                }
            }
        });
        // Skipping the update continues the normal start-up path; this icon is hidden for forced
        // updates.
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogUpdate.dismiss();

                checkLogin();
            }
        });

        dialogUpdate = new WarnDialogView(this, dialogView, false, false);
    }
    private void initDialogViewLogin() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm, null);
        TextView tvTitle = dialogView.findViewById(R.id.dialog_warn_title_tv);
        // Also a local that shadows the field of the same name.
        TextView tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
        tvTitle.setText("提示");
        tvContent.setText("初始化密码过于简单容易泄漏，请您立即修改密码！");
        TextView tvConfirm = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        tvConfirm.setText("去修改");
        // Opens the password change screen with the stored user name and finishes this activity,
        // so no further login is tried from here.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StartActivity.this, RePasswordActivity.class);
                intent.putExtra("username", App.getLoginUserName());
                startActivity(intent);
                finish();
            }
        });

        dialogLogin = new WarnDialogView(this, dialogView, false, false);
    }
}
