/*
 * Robolectric tests that drive the app's sign-in, register, Me, feedback and photo viewer screens
 * against a stub server that is started before each test and stopped after it. Most steps click a
 * view, take the intent that the click started with AppRunner.nextStarted, and launch it with
 * AppRunner.open. After any action that reaches the server, a test calls AppRunner.pump with a
 * millisecond count before it asserts on what the screen shows. openMe signs in and keeps the
 * MainActivity it passes through in the main field, so the log-out test can check that this
 * activity finishes too. upload and png give the feedback and viewer tests a real image URL from
 * the server.
 */
package com.braviria.rycdkh;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.braviria.photoviewlib.PhotoView;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.CollectListActivity;
import com.braviria.rycdkh.ui.PhotoViewActivity;
import com.braviria.rycdkh.ui.WebViewActivity;
import com.braviria.rycdkh.ui.charge.OrderListActivity;
import com.braviria.rycdkh.ui.me.FeedbackActivity;
import com.braviria.rycdkh.ui.me.FeedbackDetailsActivity;
import com.braviria.rycdkh.ui.me.FeedbackListActivity;
import com.braviria.rycdkh.ui.me.RePasswordActivity;
import com.braviria.rycdkh.utils.SPUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static com.braviria.rycdkh.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Policy links and register, the Me screen, feedback and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class MeAndFeedbackTest {
    /**
     * Read once per test, after the server has started; the feedback form test checks that saved
     * image URLs begin with it, and the viewer test uses it to build a URL that has no image.
     */
    private String serverUrl;
    /** The MainActivity openMe went through. */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so suggestions or uploads made in one test cannot change
        // the row counts asserted in another.
        AppRunner.startServer();
        serverUrl = System.getProperty("server.url");
    }

    @After
    public void tearDown() {
        // Screens opened during the test are closed before the server they may still be calling is
        // stopped.
        AppRunner.closeAll();
        AppRunner.stopServer();
    }

    @Test
    public void loginLinksOpenThePolicyPagesAndRegisterEnablesItsButtonsFromTheFields() {
        // setup() takes the sign-in screen through create, start and resume, so it is the resumed
        // screen when the policy link is clicked.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity login = loginScreen.get();
        EditText typed = login.findViewById(R.id.a_login_username_et);
        // This account is typed before leaving the screen, so the test can show that it survives
        // the trip to the policy page and back.
        typed.setText("13800000009");
        login.findViewById(R.id.a_ysqzc_tv).performClick();
        // The sign-in screen is paused and stopped by hand, as the platform would do when the web
        // page covers it; restart().resume() later brings it back.
        loginScreen.pause().stop();
        Activity web = AppRunner.open(AppRunner.nextStarted());
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals("隐私政策", text(web.findViewById(R.id.title)));
        // The policy page is checked by the URL the WebView last loaded, and the title above it
        // says which policy is shown.
        assertEquals("https://static.evcharge.example/app/dkhyszc.txt",
                shadowOf((WebView) web.findViewById(R.id.a_webview_webView)).getLastLoadedUrl());
        // back on sign-in: the typed account stays, and sign-in is the current screen again
        AppRunner.close(web);
        // Once the web page is closed, BaseActivity no longer reports it as the current screen,
        // even before sign-in is resumed.
        assertNotSame(web, BaseActivity.getCurrentActivity());
        loginScreen.restart().resume();
        assertEquals("13800000009", text(typed));
        assertSame(login, BaseActivity.getCurrentActivity());
        login.findViewById(R.id.a_yhxy_tv).performClick();
        web = AppRunner.open(AppRunner.nextStarted());
        assertEquals("用户协议", text(web.findViewById(R.id.title)));
        assertEquals("https://static.evcharge.example/app/dkhyhxy.txt",
                shadowOf((WebView) web.findViewById(R.id.a_webview_webView)).getLastLoadedUrl());

        // Register opens from sign-in, and the test drives how its two buttons become clickable.
        login.findViewById(R.id.a_login_tv_register).performClick();
        Activity register = AppRunner.open(AppRunner.nextStarted());
        View code = register.findViewById(R.id.a_register_code_tv);
        View submit = register.findViewById(R.id.a_register_btn_tv);
        EditText username = register.findViewById(R.id.a_register_username_et);
        EditText codeField = register.findViewById(R.id.a_register_code_et);
        // Neither button is clickable on an empty form. With 10 digits the code button stays off
        // and with 11 it turns on, so the phone field needs a full 11-digit number.
        assertFalse(code.isClickable());
        assertFalse(submit.isClickable());
        username.setText("1380000000");
        assertFalse(code.isClickable());
        username.setText("13800000009");
        assertTrue(code.isClickable());
        assertFalse(submit.isClickable());
        // The submit button needs both a valid phone number and a code. Clearing the phone turns
        // both buttons off again, even though the code is still filled in.
        codeField.setText("123456");
        assertTrue(submit.isClickable());
        username.setText("");
        assertFalse(submit.isClickable());
        assertFalse(code.isClickable());
        // Returning to sign-in finishes only the register screen; the sign-in screen under it
        // stays open.
        register.findViewById(R.id.a_register_returnLogin_tv).performClick();
        assertTrue(register.isFinishing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void meShowsTheAccountAndItsEntriesOpenTheirScreens() {
        Activity me = openMe();
        assertEquals("13800000001", text(me.findViewById(R.id.a_me_phone_iv)));
        assertEquals("杭州运力一队", text(me.findViewById(R.id.a_me_name_tv)));
        assertEquals("10000001", text(me.findViewById(R.id.a_me_num_tv)));

        // entries and screens are parallel arrays: clicking entries[i] on the Me screen must start
        // screens[i].
        int[] entries = {R.id.a_me_layout1, R.id.a_me_layout2, R.id.a_me_layout3, R.id.a_me_layout5, R.id.a_ysqzc_tv, R.id.a_yhxy_tv};
        Class<?>[] screens = {OrderListActivity.class, CollectListActivity.class, FeedbackListActivity.class,
                RePasswordActivity.class, WebViewActivity.class, WebViewActivity.class};
        for (int i = 0; i < entries.length; i++) {
            me.findViewById(entries[i]).performClick();
            Intent intent = AppRunner.nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The last two entries both open WebViewActivity and differ only in the urlType extra:
            // 4 for the privacy policy at index 4 and 5 for the user agreement at index 5. A
            // missing extra reads as 0 and fails the check.
            if (i >= 4) {
                assertEquals(i == 4 ? 4 : 5, intent.getIntExtra("urlType", 0));
            }
        }
    }

    @Test
    public void contactUsAsksForTheCallPermissionThenOffersToDial() {
        Activity me = openMe();
        // Without the call permission, Contact us first asks for CALL_PHONE.
        me.findViewById(R.id.a_me_layout4).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(me).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // The denial is passed back the way the platform would report it, and the screen answers
        // with a dialog that explains why the permission is needed.
        me.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = AppRunner.shownDialog();
        assertEquals(me.getString(R.string.callphone), text(dialog.findViewById(R.id.dialog_warn_content_tv)));
        // The refuse button of that dialog opens this app's details page in system settings and
        // closes the dialog.
        dialog.findViewById(R.id.dialog_warn_refuse_tv).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppRunner.nextStarted().getAction());
        assertNull(AppRunner.shownDialog());

        // Once the permission is granted, the same click skips the request and goes straight to a
        // dialog showing the service number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        me.findViewById(R.id.a_me_layout4).performClick();
        dialog = AppRunner.shownDialog();
        assertEquals("400–000–0000", text(dialog.findViewById(R.id.dialog_warn_content_tv)));
        // Confirming places an ACTION_CALL. The dialog shows the number with separators, while the
        // tel URI carries the digits only.
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        Intent call = AppRunner.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void logOutAsksFirstThenClearsTheSessionAndOpensSignIn() {
        Activity me = openMe();
        // Log-out asks for confirmation first; cancelling closes the dialog and leaves the Me
        // screen open.
        me.findViewById(R.id.a_me_out_tv).performClick();
        AppRunner.shownDialog().findViewById(R.id.dialog_warn_cancel_tv).performClick();
        assertNull(AppRunner.shownDialog());
        assertFalse(me.isFinishing());

        me.findViewById(R.id.a_me_out_tv).performClick();
        Dialog dialog = AppRunner.shownDialog();
        assertEquals("确定要退出当前账号吗？", text(dialog.findViewById(R.id.dialog_warn_content_tv)));
        // Confirming finishes the Me screen and starts sign-in with isFirstLogin set.
        dialog.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        assertTrue(me.isFinishing());
        Intent intent = AppRunner.nextStarted();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isFirstLogin", false));
        // The stored token, the stored password and the account held by App are all reset to empty
        // strings.
        assertEquals("", SPUtils.getLoginToken(RuntimeEnvironment.getApplication()));
        assertEquals("", SPUtils.getLoginUserPassword(RuntimeEnvironment.getApplication()));
        assertEquals("", App.getAccount());
        // The MainActivity that openMe went through is finished too, so log-out leaves no
        // signed-in screens behind.
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackListPagesAndDetailsShowThePhotos() throws IOException {
        AppRunner.signIn("13800000001", "123456");
        // Only the last of the nine suggestions gets this photo, so the newest row is the one that
        // has a picture.
        String photo = upload();
        for (int i = 0; i < 9; i++) {
            // Each suggestion has type "3" and the text 第i条, so rows can be matched to the order
            // they were added, 0 to 8.
            Network.create("x").addSuggestion("3", i == 8 ? photo : "", "第" + i + "条").blockingFirst();
        }
        FeedbackListActivity list = AppRunner.open(FeedbackListActivity.class, new Intent());
        AppRunner.pump(1500);
        RecyclerView rows = AppRunner.recycler(list.getWindow().getDecorView());
        // The first page shows 10 rows. onLoadMore adds the next page, which holds one more row
        // (11), and onRefresh goes back to the first page alone (10).
        assertEquals(10, rows.getAdapter().getItemCount());
        list.onLoadMore();
        AppRunner.pump(1500);
        assertEquals(11, rows.getAdapter().getItemCount());
        list.onRefresh();
        AppRunner.pump(1500);
        assertEquals(10, rows.getAdapter().getItemCount());

        // Row 0 is the newest suggestion, 第8条. Type 3 is shown by its label, and the status shows
        // the suggestion has not been viewed yet.
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("充电桩无法充电", text(row.findViewById(R.id.i_feedback_list_type_tv)));
        assertEquals("未查看", text(row.findViewById(R.id.i_feedback_list_status_tv)));
        assertEquals("第8条", text(row.findViewById(R.id.i_feedback_list_content_tv)));
        row.performClick();
        // follow waits up to 1000 ms for the screen that the row click starts.
        Activity details = AppRunner.follow(1000);
        assertEquals(FeedbackDetailsActivity.class, details.getClass());
        AppRunner.pump(1500);
        assertEquals("第8条", text(details.findViewById(R.id.a_feedback_details_content_tv)));
        assertEquals("充电桩无法充电", text(details.findViewById(R.id.a_feedback_details_type_tv)));
        // The reply block is hidden because the suggestion has no reply yet. The image block is
        // shown and its grid holds the one uploaded photo.
        assertEquals(View.GONE, details.findViewById(R.id.a_feedback_details_reply_layout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.a_feedback_details_imageStr_layout).getVisibility());
        GridView grid = details.findViewById(R.id.a_feedback_details_imageStr_gridView);
        assertEquals(1, grid.getAdapter().getCount());
        // Tapping the grid cell opens the photo viewer with exactly the URL the upload returned.
        grid.performItemClick(null, 0, 0);
        Intent intent = AppRunner.nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(photo, intent.getStringExtra("url"));
    }

    /** Native graphics, as the start command runs the app: decoding the picked photo reaches FileDescriptor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackFormNeedsATypeAndTextOrAPhotoThenSubmits() throws IOException {
        AppRunner.signIn("13800000001", "123456");
        FeedbackListActivity list = AppRunner.open(FeedbackListActivity.class, new Intent());
        // The title view of the list screen opens the feedback form.
        list.findViewById(R.id.a_feedback_list_title_tv).performClick();
        FeedbackActivity form = AppRunner.open(FeedbackActivity.class, AppRunner.nextStarted());
        View submit = form.findViewById(R.id.a_btn_tv);
        EditText content = form.findViewById(R.id.a_feedback_content_et);
        // Submit is off on an empty form and turns on once text is typed. Tapping it with no type
        // chosen only shows a toast asking for a type.
        assertFalse(submit.isClickable());
        content.setText("充电口松动");
        assertTrue(submit.isClickable());
        submit.performClick();
        assertEquals("请选择反馈类型", ShadowToast.getTextOfLatestToast());
        content.setText("");
        assertFalse(submit.isClickable());

        // The type field opens a selection screen; its row at position 3 is the type that is later
        // saved as 3.
        form.findViewById(R.id.a_feedback_type_layout).performClick();
        Activity select = AppRunner.open(AppRunner.nextStarted());
        AppRunner.pump(100);
        AppRunner.recycler(select.getWindow().getDecorView()).findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(select.isFinishing());
        assertEquals("充电桩无法充电", text(form.findViewById(R.id.a_feedback_et)));
        // With a type chosen, submit is clickable even though the text is empty. The missing text
        // is then reported by a toast, not by keeping the button off.
        assertTrue(submit.isClickable());
        submit.performClick();
        AppRunner.pump(1500);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        // Both permissions are granted up front, so tapping the photo slot goes straight to the
        // choice dialog; its second option starts ACTION_PICK for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        form.findViewById(R.id.a_feedback_layout1_2).performClick();
        AppRunner.shownDialog().findViewById(R.id.dialog_buttom_title_tv2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real PNG is written to the cache and handed back as the pick result, so the form has
        // an actual file to decode and upload.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(png());
        out.close();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // a submit tapped while the photo uploads lets the upload finish
        untilUploading(form, R.id.a_feedback_tv1);
        // This tap comes while slot 1 is still uploading, because untilUploading stopped the
        // looper as soon as the uploading caption appeared.
        submit.performClick();
        AppRunner.pump(2500);
        // Once the upload ends, slot 1 shows its add-photo caption again and the second slot
        // becomes visible.
        assertEquals("添加照片", text(form, R.id.a_feedback_tv1));
        assertEquals(View.VISIBLE, form.findViewById(R.id.a_feedback_layout2_2).getVisibility());

        // deleting the first photo waits while the second uploads
        form.findViewById(R.id.a_feedback_layout2_2).performClick();
        AppRunner.shownDialog().findViewById(R.id.dialog_buttom_title_tv2).performClick();
        pick = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        untilUploading(form, R.id.a_feedback_tv2);
        // The tap on the first photo comes while slot 2 still shows its uploading caption; the
        // success toast confirms that the upload went through.
        form.findViewById(R.id.a_feedback_iv1_2).performClick();
        AppRunner.pump(2500);
        assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());

        // With text, a type and photos in place, the submit succeeds and the form finishes.
        content.setText("充电口松动");
        submit.performClick();
        AppRunner.pump(1500);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // The saved suggestion is read back from the server: page 1 with 10 per page, first entry,
        // which is the newest.
        Map<String, Object> result = ValueUtils.getValue(Network.create("x").getListSuggestion(10, 1).blockingFirst().get("result"), new HashMap<String, Object>());
        Map<String, Object> saved = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>()).get(0);
        assertEquals("充电口松动", saved.get("content"));
        assertEquals(3, (int) ValueUtils.getInt(saved.get("type")));
        // imageStr holds two comma-separated URLs, so both uploaded photos are part of the
        // submission. Each URL lies under the test server's /img/ path.
        assertEquals(2, ValueUtils.getString(saved.get("imageStr")).split(",").length);
        assertTrue(ValueUtils.getString(saved.get("imageStr")).startsWith(serverUrl + "/img/"));
    }

    /** Runs the screen's queued work one piece at a time until the slot's caption says it is uploading. */
    private static void untilUploading(Activity form, int captionId) {
        while (!"图片上传中...".equals(text(form, captionId))) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void photoViewerShowsThePhotoAndATapClosesIt() throws IOException {
        // The viewer is opened directly with an intent that carries the URL of a freshly uploaded
        // image.
        AppRunner.signIn("13800000001", "123456");
        String url = upload();
        Activity viewer = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("url", url));
        PhotoView photo = viewer.findViewById(R.id.a_photoView);
        // The load is checked every 100 ms, at most 50 times (5 s), stopping as soon as a drawable
        // is set.
        for (int i = 0; i < 50 && photo.getDrawable() == null; i++) {
            AppRunner.pump(100);
        }
        assertNotNull(photo.getDrawable());
        // A positive intrinsic width shows that a real bitmap was decoded, not an empty
        // placeholder.
        assertTrue(photo.getDrawable().getIntrinsicWidth() > 0);

        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        // The screen does not close right after the tap; it closes only after another 500 ms of
        // queued work has run.
        AppRunner.tap(photo, x, y);
        assertFalse(viewer.isFinishing());
        AppRunner.pump(500);
        assertTrue(viewer.isFinishing());

        // no picture (the URL fails): a tap still closes the viewer
        viewer = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("url", serverUrl + "/img/none.png"));
        photo = viewer.findViewById(R.id.a_photoView);
        AppRunner.pump(1000);
        // The failed load leaves no drawable. The tap point is taken from the first viewer's size.
        assertNull(photo.getDrawable());
        AppRunner.tap(photo, x, y);
        AppRunner.pump(500);
        assertTrue(viewer.isFinishing());
    }

    /** Signs in through LoginActivity, opens the MainActivity it starts, and goes to Me from there. */
    private Activity openMe() {
        // The stored credentials let the sign-in click go through without typing anything.
        App.setLoginUserName("13800000001");
        App.setLoginUserPassword("123456");
        // isFirstLogin is set, as on a first launch; the agreement box must be ticked before the
        // sign-in button will sign in.
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("isFirstLogin", true)).setup().get();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.a_btn_tv).performClick();
        // awaitStarted waits up to 5000 ms for sign-in to start MainActivity. That activity is
        // kept in main so the log-out test can check that it finishes.
        main = AppRunner.open(MainActivity.class, AppRunner.awaitStarted(5000));
        // The Me tab of MainActivity starts the Me screen, which is returned to the test.
        main.findViewById(R.id.a_main_me_tv).performClick();
        return AppRunner.open(AppRunner.nextStarted());
    }

    /** Uploads a PNG the way FeedbackActivity does and returns the server's URL for it. */
    private static String upload() throws IOException {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar", RequestBody.create(MediaType.parse("image/*"), png()))
                .build();
        // The server's reply carries the stored image's URL in its result field.
        return ValueUtils.getString(Network.create("x").uploadImg(body).blockingFirst().get("result"));
    }

    /**
     * Builds a 40×30 RGB image (all pixels zero, so black) and encodes it as PNG bytes in memory.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
