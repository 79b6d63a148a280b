/*
 * Lets the user change their password, with two modes chosen by an optional "username" intent
 * extra. With no username it shows a toolbar and calls modifyPwd; with one it sets a plain title
 * and calls modifyPwdBefore with that name. Text watchers on the three fields keep the submit
 * button clickable only while each holds at least 6 characters. A click checks the fields and
 * sends one network request. On success the new password is saved through App and the screen
 * closes; in the username mode, the username is saved too and LoginActivity opens first.
 */
package com.braviria.rycdkh.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.braviria.rycdkh.App;
import com.braviria.rycdkh.LoginActivity;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * 修改密码
 */
public class RePasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText etOldPwd;
    private EditText etNewPwd1;
    private EditText etNewPwd2;
    private TextView tvBtn;
    /**
     * Optional login name from the intent. Empty selects the plain change-password request;
     * non-empty selects modifyPwdBefore and the follow-up login screen.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView, because initView picks toolbar or plain title from it.
        username = getIntent().getStringExtra("username");
        setContentView(R.layout.activity_re_password);
        initView();
    }

    private void initView() {
        // With a username the toolbar is not set up, and only the layout's title text is filled
        // in.
        if (StringUtils.isEmpty(username)) {
            initToolbar("修改密码", findViewById(R.id.toolbar));
        } else {
            ((TextView) findViewById(R.id.title)).setText("修改密码");
        }
        tvBtn = findViewById(R.id.a_btn_tv);
        // setOnClickListener makes a view clickable, so btnRefresh(false) must run after it;
        // otherwise the button would start out clickable.
        tvBtn.setOnClickListener(this);
        btnRefresh(false);
        etOldPwd = findViewById(R.id.a_re_password_oldPwd_et);
        etNewPwd1 = findViewById(R.id.a_re_password_newPwd_et1);
        etNewPwd2 = findViewById(R.id.a_re_password_newPwd_et2);
        etOldPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the button while all three fields hold at least 6 characters. The two
                // new-password fields are trimmed before counting.
                if (s.toString().length() >= 6 && etNewPwd1.getText().toString().trim().length() >= 6 && etNewPwd2.getText().toString().trim().length() >= 6) {
                    btnRefresh(true);
                } else {
                    btnRefresh(false);
                }
            }
        });
        // Same rule as the old-password watcher, seen from this field. Here s is this field's
        // untrimmed text and the other two fields are trimmed.
        etNewPwd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 6 && etNewPwd1.getText().toString().trim().length() >= 6 && etNewPwd2.getText().toString().trim().length() >= 6) {
                    btnRefresh(true);
                }

                // The button's final state comes from this check, because both of its branches
                // call btnRefresh after the check above.
                if (s.toString().length() >= 6 && etOldPwd.getText().toString().trim().length() >= 6 &&  etNewPwd2.getText().toString().trim().length() >= 6) {
                    btnRefresh(true);
                } else {
                    btnRefresh(false);
                }
            }
        });
        etNewPwd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, old "abc123", new "abcdef" and confirm "abcde" keep the button off
                // until the confirm field reaches 6 characters.
                if (s.toString().length() >= 6 && etOldPwd.getText().toString().trim().length() >= 6 &&  etNewPwd1.getText().toString().trim().length() >= 6) {
                    btnRefresh(true);
                } else {
                    btnRefresh(false);
                }
            }
        });
    }

    /**
     * Turns the button on or off for clicks and swaps its background and text colour to match. The
     * watchers call it on every edit.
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
    public void onClick(View view) {
        // The button only accepts clicks once the length rule holds, so these checks mostly catch
        // input that is only spaces. They run in order, and only the first failure shows a toast.
        if (view.getId() == R.id.a_btn_tv) {
            String oldPwd = etOldPwd.getText().toString().trim();
            if (StringUtils.isEmpty(oldPwd)) {
                toastGo("请输入旧密码", Toast.LENGTH_SHORT);
                return;
            }
            String newPwd1 = etNewPwd1.getText().toString().trim();
            if (StringUtils.isEmpty(newPwd1)) {
                toastGo("请输入新密码", Toast.LENGTH_SHORT);
                return;
            }
            String newPwd2 = etNewPwd2.getText().toString().trim();
            if (StringUtils.isEmpty(newPwd2)) {
                toastGo("请再次输入新密码", Toast.LENGTH_SHORT);
                return;
            }

            // Compares the trimmed values, so " abc123" and "abc123" count as the same.
            if (!newPwd1.equals(newPwd2)) {
                toastGo("两次新密码不一致", Toast.LENGTH_SHORT);
                return;
            }
            // The same username test as in initView picks the request, so the title style and the
            // request always match.
            if (StringUtils.isEmpty(username)) {
                updatePwd(oldPwd, newPwd1);
            } else {
                updatePwd2(oldPwd, newPwd1);
            }
        }
    }

    /**
     * 修改密码
     */
    private void updatePwd(String oldPwd, final String newPwd) {
        // Called before the shared disposable field is reassigned, so a request started by an
        // earlier click is not left behind in that field.
        unSubscribe();
        // The request runs on the IO scheduler. Results come back on the main thread, so the
        // toast, finish() and saving the password all run on the UI thread.
        disposable = Network.create("https://gw.example").modifyPwd(oldPwd, newPwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Stores the trimmed new password as the saved login password before the
                        // screen closes.
                        App.setLoginUserPassword(newPwd);
                        toastGo("密码修改成功", Toast.LENGTH_SHORT);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On any error the activity stays open with its fields unchanged, so the
                        // user can press the button again.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * 修改密码
     */
    private void updatePwd2(String oldPwd, final String newPwd) {
        unSubscribe();
        // Same flow as updatePwd, but it also sends the username, and a successful call continues
        // to the login screen.
        disposable = Network.create("https://gw.example").modifyPwdBefore(oldPwd, newPwd, username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Saves both the username and the new password, so the login screen that
                        // opens next can use them.
                        App.setLoginUserName(username);
                        App.setLoginUserPassword(newPwd);
                        toastGo("密码修改成功", Toast.LENGTH_SHORT);
                        Intent intent = new Intent(RePasswordActivity.this, LoginActivity.class);
                        // Tells LoginActivity it was reached from this first-time password change.
                        intent.putExtra("isFirstLogin", true);
                        startActivity(intent);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

}
