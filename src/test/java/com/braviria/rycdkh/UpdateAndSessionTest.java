/*
 * Checks the app-update flow and session recovery under Robolectric against a stub server; before
 * launching, each test edits the server's update answer through server.getUpdate(). launchOffering
 * sets the offered version and force flag, builds StartActivity and advances the looper 2 s. It
 * then hands off to dialogOrLogin, which polls until either an update dialog shows or sign-in is
 * started. The session tests plant a bad token: with a saved account the app must sign in again
 * and retry the pending scan, and without one it must clear the token and start sign-in.
 */
package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.braviria.rycdkh.network.Api;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.CollectListActivity;
import com.braviria.rycdkh.ui.MeActivity;
import com.braviria.rycdkh.ui.ScanCodeActivity;
import com.braviria.rycdkh.ui.scan.ConfirmChargeActivity;
import com.braviria.rycdkh.utils.SPUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

import static com.braviria.rycdkh.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check at launch and in Me, session expiry; the launch version comparison. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndSessionTest {
    /**
     * Kept so that tests can change the update answer it serves.
     */
    private StubServer server;
    private Application app;
    /**
     * The StartActivity from the last launch, read for its progress bar and finishing state.
     */
    private StartActivity start;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        app = RuntimeEnvironment.getApplication();
        SPUtils.setStartDialog(app, false);
    }

    @After
    public void tearDown() {
        System.clearProperty("scan.code");
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    /** Launches StartActivity with the server offering version; the update dialog, or null when it went on to sign-in. */
    private Dialog launchOffering(String version, String isForce) {
        // Set before StartActivity is built, so the update check at launch gets these values.
        server.getUpdate().put("version", version);
        server.getUpdate().put("isForce", isForce);
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return dialogOrLogin();
    }

    private Dialog dialogOrLogin() {
        // 100 rounds of 50 ms give about 5 s. A shown dialog is checked before started screens, so
        // a dialog wins when both happen.
        for (int i = 0; i < 100; i++) {
            AppRunner.pump(50);
            Dialog dialog = AppRunner.shownDialog();
            if (dialog != null) {
                return dialog;
            }
            Intent next = AppRunner.nextStarted();
            if (next != null) {
                // Any started screen other than sign-in fails the test.
                assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
                return null;
            }
        }
        throw new AssertionError("neither the update dialog nor sign-in");
    }

    @Test
    public void newerVersionAtLaunchDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        // Install permission is granted first, so the confirm button leads to the installer
        // intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Dialog dialog = launchOffering("9.0.0", "0");
        assertNotNull(dialog);
        assertEquals("9.0.0", text(dialog, R.id.dialog_warn_version_tv));
        assertEquals("1.优化充电流程\n2.修复已知问题", text(dialog, R.id.dialog_warn_content_tv));
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();

        Intent install = AppRunner.awaitStarted(5000);
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the file the installer is handed (external files folder, see file_paths.xml)
        byte[] apk = Files.readAllBytes(new File(app.getExternalFilesDir(null), install.getData().getLastPathSegment()).toPath());
        // The stub serves 32768 bytes that begin with a 16-byte ASCII marker, so both the full
        // length and the content are checked.
        assertEquals(32768, apk.length);
        assertEquals("stub update file", new String(apk, 0, 16, "US-ASCII"));
        // The progress bar ends at 100 and StartActivity finishes after handing off to the
        // installer.
        assertEquals(100, ((ProgressBar) start.findViewById(R.id.a_start_proBar)).getProgress());
        assertTrue(start.isFinishing());
    }

    @Test
    public void versionComparisonAtLaunch() {
        // older or same (compared part by part as numbers) goes on to sign-in
        for (String version : new String[]{"2.1.1", "2.1.2", "2.0.9", "1.9.9"}) {
            // Both 2.1.1 and 2.1.2 count as not newer while 2.1.10 counts as newer. A string
            // comparison would put 2.1.10 below 2.1.2, so each part is compared as a number.
            assertNull(version, launchOffering(version, "0"));
        }
        // newer: the cancel icon shows unless forced, and cancel goes on to sign-in
        for (String version : new String[]{"2.1.10", "3.0.0"}) {
            Dialog dialog = launchOffering(version, "0");
            assertNotNull(version, dialog);
            View cancel = dialog.findViewById(R.id.dialog_warn_cancel_iv);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
            assertNull(dialogOrLogin());
        }
        // With isForce "1" the cancel icon is gone, so the update cannot be dismissed.
        Dialog forced = launchOffering("2.2.0", "1");
        assertNotNull(forced);
        assertEquals(View.GONE, forced.findViewById(R.id.dialog_warn_cancel_iv).getVisibility());
    }

    @Test
    public void meVersionEntryToastsWhenLatestAndOffersANewerOne() {
        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.a_me_layout6).performClick();
        // With the server's default version the entry shows only a toast and no dialog.
        assertEquals("当前已经是最新版本了", AppRunner.latestToast(5000));
        assertNull(AppRunner.shownDialog());

        // Raising the offered version makes the same entry show the update dialog.
        server.getUpdate().put("version", "9.0.0");
        me.findViewById(R.id.a_me_layout6).performClick();
        Dialog dialog = AppRunner.awaitDialog(5000);
        assertNotNull(dialog);
        assertEquals("1.优化充电流程\n2.修复已知问题", text(dialog, R.id.dialog_warn_content_tv));
    }

    @Test
    public void expiredSessionSignsInSilentlyAndMainRetriesThePendingScan() {
        // A saved account together with a bad token, so the first call that needs a session must
        // fail and trigger a silent sign-in.
        App.setLoginUserName("13800000001");
        App.setLoginUserPassword("123456");
        App.setLoginToken("bad");
        System.setProperty("scan.code", "10010001");
        // Created before the silent sign-in and used again at the end.
        Api madeBefore = Network.create("https://gw.example");
        Activity main = AppRunner.open(MainActivity.class, new Intent());
        // Empties the queue of started screens so that the next one read comes from the scan
        // click.
        while (AppRunner.nextStarted() != null) {
            // drop what MainActivity started on its own
        }
        main.findViewById(R.id.a_main_scan_iv).performClick();
        Activity scan = AppRunner.follow(2000); // hands back the scanned code
        assertNotNull(scan);
        assertEquals(ScanCodeActivity.class, scan.getClass());

        // The confirmation arrives only if the scan request was retried after the new sign-in.
        Intent confirm = AppRunner.awaitStarted(5000);
        assertNotNull(confirm);
        assertEquals(ConfirmChargeActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("10010001", confirm.getStringExtra("pileNum"));
        // The token was replaced by a non-empty one, and the same value was written to SPUtils.
        assertNotEquals("bad", App.getLoginToken());
        assertFalse(App.getLoginToken().isEmpty());
        assertEquals(App.getLoginToken(), SPUtils.getLoginToken(app));
        // a service made before another sign-in still sends the token after it
        AppRunner.signIn("13800000001", "123456");
        // Code 1 from the service made earlier shows that it sends the token from the latest
        // sign-in.
        assertEquals(1, (int) ValueUtils.getInt(madeBefore.collectParkList().blockingFirst().get("code")));
    }

    @Test
    public void expiredSessionWithoutSavedAccountOpensSignIn() {
        // Only a bad token is set here, with no user name or password.
        App.setLoginToken("bad");
        Robolectric.buildActivity(CollectListActivity.class).setup();
        Intent next = AppRunner.awaitStarted(5000);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The bad token is cleared to an empty string as sign-in opens.
        assertEquals("", App.getLoginToken());
    }
}
