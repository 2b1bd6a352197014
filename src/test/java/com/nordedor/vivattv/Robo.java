package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PortalStub;

/** Helpers shared by the tests: the app's preferences file and waiting on its worker threads. */
final class Robo {
    private Robo() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.nordedor.vivattv_preferences", Context.MODE_PRIVATE);
    }

    /** Starts the portal stand-in on a free loopback port and points the app's three addresses at it. */
    static PortalStub portal() throws IOException {
        PortalStub stub = new PortalStub(new File("stubs/portal-data.json"), 0);
        prefs().edit().putString("api_url", stub.url() + "portal/api2/").putString("api2_url", stub.url())
                .putString("state_url", stub.url()).commit();
        return stub;
    }

    /** The operator adds this device, as the app signs in with it, to the client. */
    static void register(PortalStub stub, String clientId) {
        VivatTV vivat = new VivatTV(RuntimeEnvironment.getApplication());
        vivat.initApi(true);
        stub.addDevice(vivat.getSerial_number(), vivat.getMac_addr(), clientId);
    }

    /** MainActivity launched and waited on until the fragment under the tag is resumed. */
    static MainActivity start(String tag) {
        return launch(tag).get();
    }

    /** As start, keeping the controller that pauses and resumes the activity. */
    static ActivityController<MainActivity> launch(String tag) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).isResumed());
        return controller;
    }

    /**
     * Holds the portal's answers while open starts a load and leave ends the screen, then waits
     * until the app's threads are done; a crash on any of them fails the test.
     */
    static void leaveWhileLoading(PortalStub stub, Runnable open, Runnable leave) {
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (stub) {
                open.run();
                shadowOf(Looper.getMainLooper()).idle();
                leave.run();
                shadowOf(Looper.getMainLooper()).idle();
            }
            waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                    && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.nordedor.vivattv."))));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals("[]", crashes.toString());
    }

    /** Presses a dialog button; the dialog delivers the press through the main looper. */
    static void click(android.app.Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an external player package, as a device would have it. */
    static void installPlayer(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The next activity the app starts, waited for since players are started from worker threads. */
    static android.content.Intent started() {
        android.content.Intent[] intent = new android.content.Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The dialog the app shows with this message, waited for. */
    static android.app.AlertDialog dialog(String message) {
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next list dialog the app shows, waited for. */
    static android.app.AlertDialog dialogWithItems() {
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether the drawer has settled open; the test stands in for the frames that move it. */
    static boolean drawerOpen(android.support.v4.widget.DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer.isDrawerOpen(android.view.Gravity.START);
    }

    /** Runs the main looper until the condition holds, giving worker threads time to post. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
