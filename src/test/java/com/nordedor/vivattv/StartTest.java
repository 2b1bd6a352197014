/*
 * Checks what MainActivity shows after its start-up sign-in against a portal stub set up in each
 * test. A registered client reaches the main menu, has its entry logged and has its logger task
 * scheduled. An unreachable portal, an unregistered device, client 1002 and other is_access values
 * each get their errorFragment message. One test lets sign-in finish while the activity is stopped
 * and waits for the menu on return.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.PortalStub;

/** Start, sign-in and the refusal screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Stays null in noPortalShowsNoInternet, which starts no stub, hence the check before
     * stopping.
     */
    PortalStub stub;

    @After
    public void stopPortal() {
        if (stub != null) {
            stub.stop();
        }
    }

    /**
     * Reads VivatTV's private timerTask by reflection; scheduledExecutionTime stays 0 for a task
     * never put on a Timer.
     */
    static TimerTask loggerTask(VivatTV vivat) throws Exception {
        Field field = VivatTV.class.getDeclaredField("timerTask");
        field.setAccessible(true);
        return (TimerTask) field.get(vivat);
    }

    @Test
    public void signsInLogsEntryAndShowsMainMenu() throws Exception {
        stub = Robo.portal();
        Robo.register(stub, "1001");
        MainActivity activity = Robo.start("mainFragment");
        assertEquals(1, activity.getvivat().getAccess_level());
        assertEquals("1001", activity.getvivat().getClient_id());
        // The stub logs the entry as device id, 0 and null joined by colons.
        assertTrue(stub.log.contains(activity.getvivat().getDevice_id() + ":0:null"));
        assertNotEquals(0, loggerTask(activity.getvivat()).scheduledExecutionTime());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonTV).getVisibility());
    }

    @Test
    public void signInEndingAfterHomeShowsMainMenuOnReturn() throws Exception {
        stub = Robo.portal();
        Robo.register(stub, "1001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Setup runs while the portal's answers are held, so sign-in cannot finish before the
        // activity is paused, saved and stopped.
        Robo.leaveWhileLoading(stub, controller::setup, () -> controller.pause().saveInstanceState(new Bundle()).stop());
        controller.start().resume();
        android.app.Fragment[] main = new android.app.Fragment[1];
        Robo.waitFor(() -> (main[0] = controller.get().getFragmentManager().findFragmentByTag("mainFragment")) != null
                && main[0].isResumed());
    }

    @Test
    public void noPortalShowsNoInternet() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a loopback port with nothing listening,
        // so the state request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Robo.prefs().edit().putString("state_url", "http://127.0.0.1:" + port + "/").commit();
        MainActivity activity = Robo.start("errorFragment");
        TextView message = (TextView) activity.findViewById(R.id.user_message);
        assertEquals("Нет доступа к Интернет.\nРабота приложения не возможна.", message.getText().toString());
        // Back on this error screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownDeviceShowsSerialAndMac() throws Exception {
        stub = Robo.portal();
        // The device was never registered, so sign-in ends with access level -2.
        MainActivity activity = Robo.start("errorFragment");
        VivatTV vivat = activity.getvivat();
        assertEquals(-2, vivat.getAccess_level());
        String text = ((TextView) activity.findViewById(R.id.user_message)).getText().toString();
        assertTrue(text, text.startsWith(activity.getString(R.string.init_error_msg__2)));
        // The message ends with the device's serial number and MAC on their own lines, so the
        // operator can register it.
        assertTrue(text, text.endsWith("\nsn: " + vivat.getSerial_number() + "\nmac: " + vivat.getMac_addr()));
        assertEquals(View.GONE, activity.findViewById(R.id.wifimanagerbutton).getVisibility());
    }

    @Test
    public void switchedOffClientShowsItsIdInGreen() throws Exception {
        stub = Robo.portal();
        // Registered to client 1002, the device gets init_error_msg__1 filled with that client id.
        Robo.register(stub, "1002");
        MainActivity activity = Robo.start("errorFragment");
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.user_message)).getText();
        assertEquals(String.format(activity.getString(R.string.init_error_msg__1), "1002"), text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // The first span colours exactly the client id green.
        assertEquals(Color.GREEN, spans[0].getForegroundColor());
        assertEquals("1002", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void otherRefusalsShowTheirTextAndWifiButton() throws Exception {
        stub = Robo.portal();
        Robo.register(stub, "1001");
        // With is_access set to 0, the message is init_error_msg_0 followed by the serial number
        // line.
        stub.client("1001").addProperty("is_access", "0");
        MainActivity activity = Robo.start("errorFragment");
        String text = ((TextView) activity.findViewById(R.id.user_message)).getText().toString();
        assertTrue(text, text.startsWith(activity.getString(R.string.init_error_msg_0) + "\nsn: "));

        stub.client("1001").addProperty("is_access", "-4");
        // A second launch reads the changed is_access of -4; this refusal shows the wifi button
        // and never adds mainFragment.
        activity = Robo.start("errorFragment");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifimanagerbutton).getVisibility());
        assertNull(activity.getFragmentManager().findFragmentByTag("mainFragment"));
    }
}
