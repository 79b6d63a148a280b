/*
 * Builds the registration screen, with a phone-number field and a verification-code field. Two
 * text watchers keep the "get code" link and the submit button enabled or greyed out as the user
 * types. A layout listener on the scroll view scrolls the content to the bottom whenever the
 * view's bottom edge moves up by more than 100 pixels. Of the clickable views, only the
 * return-to-login link acts in onClick, and it closes this screen.
 */
package com.braviria.rycdkh.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.utils.StringUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * tvCode is the "get code" link and tvBtn is the submit button; the watchers and btnRefresh
     * change their clickable state and colours.
     */
    private TextView tvCode, tvBtn;
    private EditText etUsername, etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("", toolbar);
        ScrollView scrollView = findViewById(R.id.a_register_ScrollView);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Both bottoms must be non-zero, which skips the first layout pass where oldBottom
                // is 0. Only a shrink of more than 100 counts: a bottom going from 1800 to 1000 (a
                // drop of 800) triggers a scroll, while a drop of 50 or any growth does not.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > 100)) {
                    View decorView = getWindow().getDecorView();
                    scrollToBottom(decorView, v);
                }
            }
        });
        tvCode = findViewById(R.id.a_register_code_tv);
        tvCode.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this call must come after it to leave the
        // link disabled until 11 characters are typed.
        tvCode.setClickable(false);
        tvBtn = findViewById(R.id.a_register_btn_tv);
        tvBtn.setOnClickListener(this);
        // The submit button also starts greyed out, because both fields are empty at this point.
        btnRefresh(false);
        findViewById(R.id.a_register_returnLogin_tv).setOnClickListener(this);
        TextInputLayout usernameLayout = findViewById(R.id.a_register_username_layout);
        etUsername = findViewById(R.id.a_register_username_et);
        TextInputLayout codeLayout = findViewById(R.id.a_register_code_layout);
        etCode = findViewById(R.id.a_register_code_et);
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable mobile) {
                String mobileStr = mobile.toString();
                // The button is enabled only when this field and the trimmed code field are both
                // non-empty. This field itself is not trimmed, so a value of only spaces still
                // counts as filled.
                btnRefresh(!StringUtils.isEmpty(mobileStr) && !StringUtils.isEmpty(etCode.getText().toString().trim()));
                // The link is enabled by length alone: 10 characters greys it, while 11 or more
                // (for example 12) enables it.
                if (mobileStr.length() >= 11) {
                    tvCode.setClickable(true);
                    tvCode.setTextColor(getResources().getColor(R.color.textColor));
                } else {
                    tvCode.setClickable(false);
                    tvCode.setTextColor(getResources().getColor(R.color.textColor3));
                }
            }
        });
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable code) {
                String codeStr = code.toString();
                // This mirrors the first watcher, so either field can be edited last and the
                // button state still comes out right.
                btnRefresh(!StringUtils.isEmpty(codeStr) && !StringUtils.isEmpty(etUsername.getText().toString().trim()));
            }
        });
    }

    /**
     * 置灰/置亮按钮
     */
    private void btnRefresh(boolean operable) {
        // Clickability, background and text colour change together, so a greyed button also
        // ignores taps.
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
        int id = v.getId();
        switch (id) {
            // The return link closes this activity, which goes back to the screen below it in the
            // back stack.
            case R.id.a_register_returnLogin_tv: {
                this.finish();
            }
            break;
        }
    }

    /**
     * 滚动到最底部
     */
    private void scrollToBottom(final View decorView, final View scroll) {
        // Posting defers the scroll until after the current layout pass, so the heights read in
        // run() reflect the resized view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (scroll != null && decorView != null) {
                    // The offset is the window height minus the scroll view height. For example,
                    // 1920 − 1100 = 820 scrolls down 820 pixels; a scroll view taller than the
                    // window gives a negative value, which is clamped to 0.
                    int offset = (decorView.getMeasuredHeight() - scroll.getHeight());
                    if (offset < 0) {
                        offset = 0;
                    }
                    scroll.scrollTo(0, offset);
                }
            }
        });
    }
}
