/*
 * Plays one internet radio stream at a time in the background, driven entirely by start intents.
 * Each intent carries the stream url, station name, a list position, two flags and a PendingIntent
 * for replies. Replies go back through that PendingIntent: resultFlag 0 with the position when a
 * stream is playing, or resultFlag 1 with the url when it failed. A request for the station
 * already playing only repeats the success reply. Any other request releases the old player and
 * prepares a new one asynchronously, and can post an ongoing notification whose stop action
 * restarts the service with selfStop. A phone-state receiver, registered in onCreate and
 * unregistered in onDestroy, pauses playback during a call and resumes it afterwards.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.IOException;

public class BgRadioService extends Service {

    /**
     * The single current player, or null; it is released and nulled before a new one is created
     * and again in onDestroy.
     */
    MediaPlayer mediaPlayer;
    PhoneListener phoneListener;
    NotificationManager notificationManager;
    /**
     * Replaced by every start intent; all later replies, including those from an earlier request's
     * callbacks, go to the most recent one.
     */
    PendingIntent pendingIntent;
    /**
     * Written only in onPrepared, so it names the station that really started, and it is compared
     * with the position of the next request.
     */
    int currentStationId;
    // Set while a call holds back a stream that was playing; only such a stream is started again.
    boolean pausedForCall;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Context context = getApplicationContext();

        final String url = intent.getStringExtra("url");
        final String station = intent.getStringExtra("station");
        // -1 means no station is requested: the old player may still be released below, but no new
        // one is created.
        final int position = intent.getIntExtra("position", -1);

        final boolean sendNotify = intent.getBooleanExtra("send_notify", false);
        boolean selfStop = intent.getBooleanExtra("selfStop", false);

        // The notification's stop intent has only selfStop, so for that request this field becomes
        // null.
        pendingIntent = intent.getParcelableExtra("pendingIntent");

        if(selfStop){
            // stopSelf only requests the stop and the rest of this call still runs: the stop
            // intent has position -1, so a running player is released below and none is created.
            stopSelf();
        }

        if (mediaPlayer != null){
            // The same station already playing is not restarted: with station 3 playing, a request
            // for position 3 just replies (0, 3).
            if (currentStationId == position && mediaPlayer.isPlaying()){
                try {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("resultFlag", 0);
                    resultIntent.putExtra("resultInfo", position);
                    pendingIntent.send(this, Activity.RESULT_OK, resultIntent);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                return START_NOT_STICKY;
            }else {
                // For a different station, or the same one while paused, the old player, its
                // notification and the call flag are all cleared before a new start.
                notificationManager.cancelAll();
                mediaPlayer.release();
                mediaPlayer = null;
                pausedForCall = false;
            }
        }


        if (position != -1){
            // A fresh player per request; it goes through setDataSource, then prepareAsync, and
            // the prepared callback starts it.
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The station is recorded and the success reply sent only once the stream
                        // is prepared and started, so the caller learns of success after audio is
                        // ready.
                        currentStationId = position;
                        mp.start();

                        if(sendNotify){
                            // send notify
                            Intent mIntent = new Intent(context, MainActivity.class);
                            // Tapping the notification reopens MainActivity with the same result
                            // extras as the reply, under request code 1002.
                            mIntent.putExtra("requestCode", 1002);
                            mIntent.putExtra("resultFlag", 0);
                            mIntent.putExtra("resultInfo", position);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // With flags 0 and a fixed request code, an existing matching
                            // PendingIntent is returned as it is, keeping the extras it was first
                            // created with.
                            PendingIntent pIntent = PendingIntent.getActivity(context, 1002, mIntent, 0);

                            // service intent
                            Intent sIntent = new Intent(context, BgRadioService.class);
                            sIntent.putExtra("selfStop", true);
                            // The stop action restarts this service with only selfStop set, which
                            // releases the player and stops the service.
                            PendingIntent pIntent2 = PendingIntent.getService(context, 1012, sIntent, 0);

                            Notification notification = new Notification.Builder(context)
                                    .setContentTitle(station)
                                    .setContentText(url)
                                    .setSmallIcon(R.drawable.logo)
                                    .setAutoCancel(false)
                                    .setOngoing(true)
                                    .setTicker(station)
                                    .setContentIntent(pIntent)
                                    .addAction(0, "Stop music", pIntent2)
                                    .getNotification();

                            // The fixed id 1 makes each new notification replace the previous one;
                            // cancelAll in onStartCommand and onDestroy removes it.
                            notificationManager.notify(1, notification);
                        }

                        try {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("resultFlag", 0);
                            resultIntent.putExtra("resultInfo", position);
                            pendingIntent.send(BgRadioService.this, Activity.RESULT_OK, resultIntent);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Failures reply with flag 1 and the url instead of the position; returning true
                // marks the error as handled, so MediaPlayer does not go on to call an
                // OnCompletionListener.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        try {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("resultFlag", 1);
                            resultIntent.putExtra("resultInfo", url);
                            pendingIntent.send(BgRadioService.this, Activity.RESULT_OK, resultIntent);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                // A stream that can't be opened is reported as failed, as onError does, and its
                // player is let go without preparing.
                mediaPlayer.release();
                mediaPlayer = null;
                try {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("resultFlag", 1);
                    resultIntent.putExtra("resultInfo", url);
                    pendingIntent.send(BgRadioService.this, Activity.RESULT_OK, resultIntent);
                } catch (PendingIntent.CanceledException e1) {
                    e1.printStackTrace();
                }
                return START_NOT_STICKY;
            }

            // Returns at once; either onPrepared or onError reports the outcome later through
            // pendingIntent.
            mediaPlayer.prepareAsync();
        }

        return START_NOT_STICKY;
    }

    /**
     * Maps the extra code of a MediaPlayer error to a message naming the url; for example
     * MEDIA_ERROR_IO gives "IO error on: " followed by the url, and any unlisted code gives
     * "Unknown error".
     */
    private String resolveMpError(int extra, String url){

        String msg;
        switch (extra){
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                msg = "Unsupported format on: " + url;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                msg = "Malformed url: " + url;
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                msg = "IO error on: " + url;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                msg = "Timeout request for: " + url;
                break;
            default:
                msg = "Unknown error " + url;
        }

        return msg;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        phoneListener = new PhoneListener();
        // The receiver lives exactly as long as the service, so phone-state changes reach it only
        // while the service exists.
        registerReceiver(phoneListener, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(phoneListener);

        // Clears the playing-station notification, so it does not outlive the service.
        notificationManager.cancelAll(); // cancel all notifications by your service...
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        notificationManager = null;

        super.onDestroy();
    }

    private class PhoneListener extends BroadcastReceiver {
        /**
         * For example, while playing: RINGING pauses and sets the flag; OFFHOOK then changes
         * nothing because the player is already paused; IDLE restarts playback and clears the
         * flag.
         */
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // nothing is playing
            if (mediaPlayer == null){
                // Phone events are ignored when no player exists, for example after a stop
                // request.
                return;
            }

            // ringing
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                pausedForCall = true;
            }

            // off hook (in call)
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                pausedForCall = true;
            }

            // call finished
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && pausedForCall){
                // Resumes only the stream that the call paused.
                mediaPlayer.start();
                // Cleared so that a later IDLE without a new call does not restart a stream the
                // user paused or that was never paused by a call.
                pausedForCall = false;
            }

        }
    }
}
