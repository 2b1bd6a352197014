/*
 * Drives the radio screen of a signed-in MainActivity against the portal stub, with
 * ShadowMediaPlayer given three station streams. The test builds its own BgRadioService, and
 * deliver() hands it each intent the app starts the service with, swapping any pendingIntent extra
 * for a broadcast whose receiver passes the result to MainActivity.onActivityResult. Each test
 * clicks rows and buttons and calls deliver() after every action that starts the service. It then
 * checks the header, buttons, player, dialogs and notification. phone() sends call-state
 * broadcasts so the service's pausing can be checked.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio through BgRadioService. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends SignedIn {
    MainActivity activity;
    /**
     * Only create() is run on it, so it sees a start only when deliver() calls onStartCommand; its
     * mediaPlayer is the one the app's actions control.
     */
    BgRadioService service;
    RadioFragment radio;

    @Before
    public void openRadio() {
        // Rock and jazz streams get a preparation delay of 0, so they prepare at once, and a
        // duration of 600000 ms.
        for (String name : new String[]{"rock", "jazz"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.iptv-portal.example/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // A preparation delay of -1 makes ShadowMediaPlayer never finish preparing the news
        // stream, which keeps it in the preparing state for the call check in
        // failedStreamOffersAnotherPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.iptv-portal.example/news.mp3"),
                new ShadowMediaPlayer.MediaInfo(600000, -1));
        activity = Robo.start("mainFragment");
        // The host delivers a pending result to MainActivity.onActivityResult, as the system does.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the broadcast intent, carrying whatever extras the service filled in when
                // it sent it, to the activity as an OK result under request code 1002.
                activity.onActivityResult(1002, Activity.RESULT_OK, intent);
            }
        }, new IntentFilter("pending-result"));
        service = Robolectric.buildService(BgRadioService.class).create().get();
        radio = open();
    }

    RadioFragment open() {
        activity.selectFragment(R.id.imageButtonRadio);
        // The radio screen is tagged bonusFragment; this waits until its list exists and has at
        // least one station loaded from the portal.
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("bonusFragment") != null
                && ((RadioFragment) activity.getFragmentManager().findFragmentByTag("bonusFragment")).radiolist != null
                && ((RadioFragment) activity.getFragmentManager().findFragmentByTag("bonusFragment")).radiolist.getAdapter().getCount() > 0);
        return (RadioFragment) activity.getFragmentManager().findFragmentByTag("bonusFragment");
    }

    /** The service started by the app, given the intent it was started with. */
    void deliver() {
        Intent[] intent = new Intent[1];
        // The one-slot array lets the lambda hand the intent out; each getNextStartedService call
        // takes one queued start, so calls consume starts in order.
        Robo.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        if (intent[0].hasExtra("pendingIntent")) {
            // FLAG_MUTABLE lets the service fill in result extras when it sends; the broadcast
            // goes to the pending-result receiver registered in openRadio.
            intent[0].putExtra("pendingIntent", PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
                    new Intent("pending-result"), PendingIntent.FLAG_MUTABLE));
        }
        service.onStartCommand(intent[0], 0, 1);
        // Runs whatever the service posted, so UI updates are done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's call state as the system broadcasts it. */
    void phone(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stationsLoadFilterAndStarToggleFavourite() {
        // Three stations, with rock at row 0, jazz at row 1 and news at row 2, matching the
        // streams added in openRadio.
        assertEquals(3, radio.radiolist.getAdapter().getCount());
        View row = radio.radiolist.getAdapter().getView(1, null, radio.radiolist);
        row.findViewById(R.id.bonus_radio_listitem_image2_layout).performClick();
        // Tapping the star on row 1 stores the jazz station's id, 2, as client 1001's fav_radio at
        // the stub.
        Robo.waitFor(() -> String.valueOf(stub.client("1001").get("fav_radio")).equals("[\"2\"]"));
        assertTrue(activity.getvivat().set_radio_favorites(2, true));
        // A station started as the filter hides it plays without a name in the header.
        radio.radiolist.performItemClick(null, 0, 0);
        // The rock start from row 0 is still queued; deliver() runs it only after the filter has
        // shrunk the list to the jazz favourite.
        radio.fav_btn.performClick();
        Robo.waitFor(() -> radio.radiolist.getAdapter().getCount() == 1);
        deliver();
        // The playing station is hidden by the filter, so the header keeps the default label
        // instead of a name.
        assertEquals(activity.getString(R.string.radio_top_label), radio.stationHeader.getText().toString());
        // With the filter on, stations holds only the favourite, so index 0 is jazz.
        assertEquals("Джаз FM", radio.stations.get(0).name);

        // Turning the filter off while the portal's answers are held and then popping the screen
        // must leave no crashed threads.
        Robo.leaveWhileLoading(stub, radio.fav_btn::performClick, () -> activity.getFragmentManager().popBackStack());
    }

    @Test
    public void playsStopsAndReplaysLastStation() {
        radio.radiolist.performItemClick(null, 0, 0);
        deliver();
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals("Радио Рок", radio.stationHeader.getText().toString());
        assertEquals(View.VISIBLE, radio.stop_btn.getVisibility());

        radio.stop_btn.performClick();
        deliver();
        // Stopping releases the player, so the field becomes null rather than merely not playing.
        assertNull(service.mediaPlayer);
        assertEquals(activity.getString(R.string.radio_top_label), radio.stationHeader.getText().toString());

        // With background play on, leaving the screen keeps the jazz stream, and the reopened
        // screen must name it in its header.
        Robo.prefs().edit().putBoolean("radio_in_background", true).commit();
        radio.radiolist.performItemClick(null, 1, 0);
        deliver();
        activity.getFragmentManager().popBackStack();
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("bonusFragment") == null);
        // Drops starts queued while leaving, so the next deliver() takes the one the reopened
        // screen sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        radio = open();
        deliver();
        assertEquals("Джаз FM", radio.stationHeader.getText().toString());
    }

    @Test
    public void failedStreamOffersAnotherPlayer() {
        radio.radiolist.performItemClick(null, 2, 0);
        deliver();
        // Fires the player's error listener with MEDIA_ERROR_IO as the extra code.
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AlertDialog dialog = Robo.dialog("Невозможно воспроизвести поток встроенным плеером.");
        assertEquals(View.INVISIBLE, radio.stop_btn.getVisibility());
        assertFalse(radio.progressDialog.isShowing());
        Robo.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button hands the stream's address to another activity.
        assertEquals("http://radio.iptv-portal.example/news.mp3", Robo.started().getDataString());

        // A call that comes and goes while a stream prepares leaves its player alone.
        radio.radiolist.performItemClick(null, 2, 0);
        deliver();
        // ASSERT makes any call that is invalid in the preparing state throw, so pausing or
        // starting this unprepared player on the call fails the test.
        shadowOf(service.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        // A stream that can't be opened fails the same way.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.iptv-portal.example/jazz.mp3"), new IOException());
        // Resetting the dialog shadow keeps Robo.dialog from matching the earlier dialog with the
        // same message.
        ShadowAlertDialog.reset();
        radio.radiolist.performItemClick(null, 1, 0);
        deliver();
        Robo.click(Robo.dialog("Невозможно воспроизвести поток встроенным плеером."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://radio.iptv-portal.example/jazz.mp3", Robo.started().getDataString());
    }

    @Test
    public void backgroundPlayNotifiesStopsFromNotificationAndPausesForCalls() throws Exception {
        Robo.prefs().edit().putBoolean("radio_in_background", true).commit();
        radio.radiolist.performItemClick(null, 0, 0);
        deliver();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Background play posts its notification under id 1, titled with the station name.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Радио Рок", shadowOf(notification).getContentTitle().toString());

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing pauses the player; going idle again resumes it.
        assertFalse(service.mediaPlayer.isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(service.mediaPlayer.isPlaying());

        // The notification's first action starts the service again; deliver() passes that start on
        // and the service stops itself.
        notification.actions[0].actionIntent.send();
        deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
