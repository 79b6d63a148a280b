package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.ValueUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric the way a user drives it: the stand-in server on this machine, the main
 * looper turning while requests come back on other threads, each started screen opened in turn.
 */
public final class AppRunner {
    private static StubServer server;
    /** The screens open() opened, oldest first, for closeAll(). */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private AppRunner() {
    }

    /** Starts a fresh stand-in server from the seed file and points the app at it (server.url). */
    public static StubServer startServer() throws IOException {
        stopServer();
        server = StubServer.start(0, "stubs/server/seed.json");
        System.setProperty("server.url", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Turns the main looper, its clock moving with wall time, for ms milliseconds, so answers from the server arrive. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs the account in at the server, as the sign-in screen would, and keeps the session token in App. */
    public static void signIn(String account, String password) {
        Map<String, Object> answer = Network.createLogin("x").loginV2(account, password).blockingFirst();
        App.setLoginToken(ValueUtils.getString(((Map<?, ?>) answer.get("result")).get("authToken")));
    }

    /** Opens the screen the intent names, as the system would; closeAll() ends it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen cls with the intent, as the system would; closeAll() ends it. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Pumps up to ms until the app starts a screen; its intent, or null when none was started. */
    public static Intent awaitStarted(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump(50);
            Intent intent = nextStarted();
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    /** Pumps up to ms until the app starts another screen, then opens it; null when none was started. */
    public static Activity follow(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent intent = awaitStarted(end - System.currentTimeMillis());
            if (intent != null && intent.getComponent() != null) {
                return open(intent);
            }
        }
        return null;
    }

    /** Ends a screen open() opened as the system would (pause, stop, destroy), unless it has ended already. */
    public static void close(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Ends every screen open() opened, newest first, so timers stop and nothing stays on the EventBus. */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            close(opened.get(i).get());
        }
        opened.clear();
    }

    /** Gives the device a last known position, as a location fix would. */
    public static void setLocation(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(location);
        }
    }

    /** The dialog shown last, when it is still showing. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Pumps up to ms until a dialog shows; that dialog, or null. */
    public static Dialog awaitDialog(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (shownDialog() == null && System.currentTimeMillis() < end) {
            pump(50);
        }
        return shownDialog();
    }

    /** Pumps up to ms until a toast has shown; the latest toast's text, or null. */
    public static String latestToast(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            pump(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Pumps up to ms until the latest toast says text, then checks that it does. */
    public static void awaitToast(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            pump(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The RecyclerView that is view or lies inside it (an XRecyclerView wraps one), or null. */
    public static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a TextView shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /** The resource the drawable at the right end of the TextView (a station's collect star) was made from. */
    public static int icon(TextView view) {
        return shadowOf(view.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** A tap (down, then up 50 ms later) at x, y inside the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of view id in the row at position (laid out) of the list. */
    public static String rowText(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /** Draws the screen, and the dialog over it, into a PNG file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x66, 0, 0, 0);
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
