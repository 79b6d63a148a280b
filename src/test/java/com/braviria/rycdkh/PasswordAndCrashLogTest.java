/*
 * Robolectric tests for changing a password, both when signed in and when forced by the start
 * screen's prompt, and for the crash handler's saved log. Each test gets a fresh StubServer, which
 * is kept in server so tests can read the passwords it holds and the crash logs it received. type
 * fills the three password fields and submit clicks the button and returns the toast that follows.
 * crash throws on a new thread so the default handler deals with it, and waits for that thread
 * before the test checks the log file.
 */
package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.braviria.rycdkh.ui.me.RePasswordActivity;
import com.braviria.rycdkh.utils.SPUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change password, crash log; the crash log file round trip. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndCrashLogTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // startServer returns the stub itself, which is kept for getPassword and getCrashLogs.
        server = AppRunner.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    private static void type(Activity activity, String oldPwd, String newPwd1, String newPwd2) {
        ((EditText) activity.findViewById(R.id.a_re_password_oldPwd_et)).setText(oldPwd);
        ((EditText) activity.findViewById(R.id.a_re_password_newPwd_et1)).setText(newPwd1);
        ((EditText) activity.findViewById(R.id.a_re_password_newPwd_et2)).setText(newPwd2);
    }

    /** Clicks the (enabled) submit button; the toast it leads to. */
    private static String submit(Activity activity) {
        TextView button = activity.findViewById(R.id.a_btn_tv);
        // Fails at once if the fields left the button disabled, instead of waiting for a toast
        // that never comes.
        assertTrue(button.isClickable());
        // Earlier toasts are cleared, so the toast returned can only come from this click.
        ShadowToast.reset();
        button.performClick();
        return AppRunner.latestToast(5000);
    }

    @Test
    public void signedInChangeChecksFieldsThenChangesThePassword() {
        AppRunner.signIn("13800000001", "123456");
        App.setLoginUserName("13800000001");
        App.setLoginUserPassword("123456");
        Activity activity = Robolectric.buildActivity(RePasswordActivity.class).setup().get();

        // A five-character old password keeps the button disabled.
        type(activity, "12345", "654321", "654321");
        assertFalse(((TextView) activity.findViewById(R.id.a_btn_tv)).isClickable());
        // A confirmation made only of spaces counts as empty and is asked for again; a
        // confirmation that differs is rejected on the client.
        type(activity, "123456", "654321", "      ");
        assertEquals("请再次输入新密码", submit(activity));
        type(activity, "123456", "654321", "654322");
        assertEquals("两次新密码不一致", submit(activity));

        type(activity, "000000", "654321", "654321");
        // A wrong old password is refused by the server, its message becomes the toast, and the
        // stored password stays as it was.
        assertEquals("原密码错误", submit(activity)); // the server's msg
        assertEquals("123456", server.getPassword("13800000001"));

        type(activity, "123456", "654321", "654321");
        assertEquals("密码修改成功", submit(activity));
        // After a successful change, the server and the local store both hold the new password,
        // and the screen finishes.
        assertEquals("654321", server.getPassword("13800000001"));
        assertEquals("654321", SPUtils.getLoginUserPassword(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedChangeFromThePromptThenSignsInAgain() {
        // With the start dialog turned off, this account's launch leads straight to the
        // change-password prompt.
        SPUtils.setStartDialog(app, false);
        App.setLoginUserName("13800000002");
        App.setLoginUserPassword("888888");
        Robolectric.buildActivity(StartActivity.class).setup();
        // The main looper is run 2 s ahead, so the start screen's delayed work gets to run and the
        // prompt can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog prompt = AppRunner.awaitDialog(5000);
        assertNotNull(prompt);
        prompt.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        Activity change = AppRunner.follow(2000);
        assertEquals(RePasswordActivity.class, change.getClass());

        type(change, "888888", "abc999", "abc999");
        // After a forced change, the next screen is sign-in, where the signed-in change above only
        // finished its own screen.
        assertEquals("密码修改成功", submit(change));
        Activity login = AppRunner.follow(1000);
        assertNotNull(login);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("abc999", server.getPassword("13800000002"));

        // the fields come filled with the new password: tick the agreement and sign in
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.a_btn_tv).performClick();
        // The sign-in goes through with the new password, starting MainActivity within 5000 ms.
        Intent next = AppRunner.awaitStarted(5000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** An uncaught exception on a thread of its own, handled as the platform does: by the default handler. */
    private static void crash(final RuntimeException e) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here goes uncaught, so it reaches the thread's default
                // handler.
                throw e;
            }
        });
        thread.start();
        // join returns only after the thread has died, so the handler has finished writing the log
        // before the test looks for it.
        thread.join();
    }

    @Test
    public void crashIsSavedAndTheNextLaunchSendsAndDeletesIt() throws Exception {
        crash(new IllegalStateException("boom"));
        // The handler kills the process after saving, and exactly one log file remains.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        List<File> logs = CrashHandler.getErrorLogs(app);
        assertEquals(1, logs.size());

        // Calling onCreate again stands for the next launch, which sends the saved log and then
        // deletes it.
        app.onCreate(); // the next launch
        // The file is checked every 50 ms, at most 100 times (5 s), until it is gone.
        for (int i = 0; i < 100 && logs.get(0).exists(); i++) {
            AppRunner.pump(50);
        }
        assertFalse(logs.get(0).exists());
        assertEquals(1, server.getCrashLogs().size());
        // The server received one log whose remark includes the exception's class and message.
        assertTrue(String.valueOf(server.getCrashLogs().get(0).get("remark")).contains("IllegalStateException: boom"));
    }

    @Test
    public void savedLogReadsBackWholeAndARepeatedCrashKeepsOneFile() throws Exception {
        IllegalStateException e = new IllegalStateException("boom at 12:30:00");
        // Throwing the same exception twice still leaves a single log file.
        crash(e);
        crash(e);
        List<File> logs = CrashHandler.getErrorLogs(app);
        assertEquals(1, logs.size());

        Map<String, String> data = CrashHandler.readLogFromFile(logs.get(0));
        // The keys come back in this order, so the map that is read keeps the order in which the
        // keys were written.
        assertEquals(Arrays.asList("remark", "happenTime"), Arrays.asList(data.keySet().toArray()));
        // happenTime uses the yyyy-MM-dd HH:mm:ss pattern.
        assertTrue(data.get("happenTime"), data.get("happenTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // remark is itself JSON, holding the stack trace, a url of "crash" and the app's version
        // name.
        Map<?, ?> remark = new Gson().fromJson(data.get("remark"), Map.class);
        String trace = (String) remark.get("trace");
        // The message contains colons, and it comes back intact at the head of the trace, followed
        // by the usual newline, tab and "at " frame prefix.
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom at 12:30:00\n\tat "));
        // The exception was created in this test method, so its frame appears in the saved trace.
        assertTrue(trace, trace.contains("PasswordAndCrashLogTest.savedLogReadsBackWholeAndARepeatedCrashKeepsOneFile("));
        assertEquals("crash", remark.get("url"));
        assertEquals("2.1.2", remark.get("versionName"));
    }
}
