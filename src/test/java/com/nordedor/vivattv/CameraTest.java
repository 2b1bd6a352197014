/*
 * Tests the web camera screen of MainActivity: restoring the last camera, listing cameras and the
 * intent that starts the player with its video list. It also covers leaving during the load, an
 * empty camera list, and the interstitial requested when the player's result returns. AdRequests
 * replaces InterstitialAd.loadAd with a counter, which a test zeroes before the call it measures.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Web cameras, their player and the interstitial after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRequests.class)
public class CameraTest extends SignedIn {

    /**
     * The fragment alone isn't enough; open also waits for a non-null tag on cameraPreview_play,
     * which here marks that a camera is shown.
     */
    static CameraFragment open(MainActivity activity) {
        activity.selectFragment(R.id.imageButtonWebCam);
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("cameraFragment") != null
                && ((CameraFragment) activity.getFragmentManager().findFragmentByTag("cameraFragment")).cameraPreview_play.getTag() != null);
        return (CameraFragment) activity.getFragmentManager().findFragmentByTag("cameraFragment");
    }

    @Test
    public void camerasLoadRestoreLastAndPlayVideoList() {
        Robo.installPlayer("com.mxtech.videoplayer.ad");
        // With the saved value 5 the screen lists 2 cameras and heads with "Площадь".
        Robo.prefs().edit().putInt("last_visited_camera", 5).commit();
        MainActivity activity = Robo.start("mainFragment");
        CameraFragment cameras = open(activity);
        assertEquals(2, cameras.listView.getAdapter().getCount());
        assertEquals("Площадь", cameras.header.getText().toString());
        // Picking row 1 sets the play button's tag to 1 and loads a preview image. Reopening after
        // the pop shows "Порт", so the pick is kept.
        cameras.listView.performItemClick(null, 1, 0);
        Robo.waitFor(() -> Integer.valueOf(1).equals(cameras.cameraPreview_play.getTag()) && cameras.cameraPreview.getDrawable() != null);
        activity.getFragmentManager().popBackStack();
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("cameraFragment") == null);

        CameraFragment reopened = open(activity);
        assertEquals("Порт", reopened.header.getText().toString());
        // Play starts the installed player with the camera's stream, its title, and a one-entry
        // video_list of matching URIs and names.
        reopened.cameraPreview_play.performClick();
        Intent intent = Robo.started();
        assertEquals("http://cams.iptv-portal.example/2/live.m3u8", intent.getDataString());
        assertEquals("Порт", intent.getStringExtra("title"));
        Parcelable[] list = intent.getParcelableArrayExtra("video_list");
        assertEquals(Uri.parse("http://cams.iptv-portal.example/2/live.m3u8"), list[0]);
        assertEquals("Порт", intent.getStringArrayExtra("video_list.name")[0]);
    }

    @Test
    public void leavingWhileLoadingOrNoCamerasLeaveNoDialog() {
        MainActivity activity = Robo.start("mainFragment");
        Robo.leaveWhileLoading(stub, () -> activity.selectFragment(R.id.imageButtonWebCam),
                () -> activity.getFragmentManager().popBackStack());
        // An empty "cameras" array: the progress dialog must close after the load, and play then
        // must not reopen it.
        stub.data.add("cameras", new JsonArray());
        activity.selectFragment(R.id.imageButtonWebCam);
        CameraFragment[] cameras = new CameraFragment[1];
        Robo.waitFor(() -> (cameras[0] = (CameraFragment) activity.getFragmentManager().findFragmentByTag("cameraFragment")) != null
                && !cameras[0].pd.isShowing());
        cameras[0].cameraPreview_play.performClick();
        assertFalse(cameras[0].pd.isShowing());
    }

    @Test
    public void interstitialAfterCameraPlayerOnlyWhenSwitchedOn() {
        MainActivity activity = Robo.start("mainFragment");
        CameraFragment cameras = open(activity);
        cameras.cameraPreview_play.performClick();
        assertFalse(cameras.pd.isShowing());
        AdRequests.count = 0;
        // With the stub's default tariff and preferences, this result requests no interstitial.
        activity.onActivityResult(1003, 0, null);
        assertEquals(0, AdRequests.count);

        // Switching to tarif_id "2" and setting the first portal preference value to "0" takes
        // effect only after initApi(true) reloads; then the same result requests exactly one
        // interstitial.
        stub.client("1001").addProperty("tarif_id", "2");
        stub.data.getAsJsonArray("preferences").get(0).getAsJsonObject().addProperty("value", "0");
        activity.getvivat().initApi(true);
        activity.onActivityResult(1003, 0, null);
        assertEquals(1, AdRequests.count);
    }
}
