/*
 * Covers the launch screen's privacy consent and its automatic sign-in, plus the manual sign-in
 * form, against a stub server started for each test. Consent and saved credentials are written
 * through SPUtils and App, which is how a test sets up a returning user before building
 * StartActivity. Activities are built with Robolectric. The tests then read dialogs, toasts and
 * the next started activity through AppRunner, pumping the looper while requests complete.
 */
package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.braviria.rycdkh.utils.SPUtils;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.braviria.rycdkh.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Privacy consent at launch, auto sign-in, sign in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndSignInTest {
    /**
     * Kept so that the sign-in test can check the request URIs the server recorded.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    @Test
    public void agreeingToPrivacySavesItAndGoesOnToSignIn() {
        // setup() runs the launch lifecycle, and on a first run that shows the privacy dialog.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        assertEquals("用户隐私保护提示", text(dialog, R.id.dialog_warn_title_tv));
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        // Agreeing stores the choice straight away, before any navigation.
        assertFalse(SPUtils.showStartDialog(RuntimeEnvironment.getApplication()));
        // 8 s covers StartActivity's wait before it moves on; with no saved account it opens
        // sign-in.
        Activity next = AppRunner.follow(8000);
        assertNotNull(next);
        assertEquals(LoginActivity.class, next.getClass());
        assertTrue(start.isFinishing());
    }

    @Test
    public void disagreeingClosesTheAppAndALaterRunSkipsTheDialog() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Refusing finishes the launch screen.
        AppRunner.shownDialog().findViewById(R.id.dialog_warn_refuse_tv).performClick();
        assertTrue(start.isFinishing());

        // Marks consent as given, so a later launch has no reason to show the dialog.
        SPUtils.setStartDialog(RuntimeEnvironment.getApplication(), false);
        // Counting shown dialogs before and after the second launch proves that no new dialog
        // appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<StartActivity> later = Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // left before its two-second wait ends, it checks for no update and opens nothing
        later.pause().stop().destroy();
        AppRunner.pump(3500);
        // Nothing starts even after the wait would have ended.
        assertNull(AppRunner.nextStarted());
    }

    @Test
    public void savedCredentialsSignInAutomatically() {
        SPUtils.setStartDialog(RuntimeEnvironment.getApplication(), false);
        // With saved credentials, StartActivity signs in by itself and opens the main screen.
        App.setLoginUserName("13800000001");
        App.setLoginUserPassword("123456");
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity next = AppRunner.follow(8000);
        assertNotNull(next);
        assertEquals(MainActivity.class, next.getClass());
        // The profile name from the sign-in response is kept in App, and a non-empty token is
        // stored.
        assertEquals("张三", App.getName());
        assertFalse(App.getLoginToken().isEmpty());
    }

    @Test
    public void savedInitialPasswordOpensTheChangePasswordPrompt() {
        SPUtils.setStartDialog(RuntimeEnvironment.getApplication(), false);
        App.setLoginUserName("13800000002");
        // Signing in with this account's initial password leads to a change-password prompt
        // instead of the main screen.
        App.setLoginUserPassword("888888");
        Robolectric.buildActivity(StartActivity.class).setup();
        // A fixed pump replaces follow because the expected outcome is a dialog, not a new
        // activity.
        AppRunner.pump(3500);
        Dialog dialog = AppRunner.shownDialog();
        assertNotNull(dialog);
        assertEquals("去修改", text(dialog, R.id.dialog_warn_confirm_tv));
    }

    @Test
    public void signInChecksFieldsAndAgreementThenSavesTheAccount() {
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new android.content.Intent().putExtra("isFirstLogin", true)).setup().get();
        EditText username = login.findViewById(R.id.a_login_username_et);
        EditText password = login.findViewById(R.id.a_login_password_et);
        TextView button = login.findViewById(R.id.a_btn_tv);

        // A blank username is rejected on the field itself, with no request sent.
        username.setText(" ");
        password.setText("123456");
        button.performClick();
        assertEquals("用户名不能为空", ((TextInputLayout) login.findViewById(R.id.a_login_username_layout)).getError().toString());

        username.setText("13800000001");
        // With both fields filled, the unchecked agreement box still blocks sign-in, with a toast.
        button.performClick();
        assertEquals("登录需勾选同意相关协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        password.setText("wrong");
        button.performClick();
        // A wrong password does reach the server, and the server's message comes back as a toast.
        AppRunner.pump(1500);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());

        password.setText("123456");
        button.performClick();
        Activity next = AppRunner.follow(5000);
        assertNotNull(next);
        assertEquals(MainActivity.class, next.getClass());
        // A successful sign-in saves the username and the token.
        assertEquals("13800000001", SPUtils.getLoginUserName(RuntimeEnvironment.getApplication()));
        assertFalse(SPUtils.getLoginToken(RuntimeEnvironment.getApplication()).isEmpty());
        // the password goes in the request body, never in an address
        for (String uri : server.getRequestUris()) assertFalse(uri, uri.contains("pwd"));
    }
}
