package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Channels, favourites, play, interstitials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRequests.class)
public class TvTest extends SignedIn {
    MainActivity activity;

    @Before
    public void openMainMenu() {
        stub.client("1001").getAsJsonArray("messages").remove(0);
        Robo.installPlayer("com.mxtech.videoplayer.ad");
        activity = Robo.start("mainFragment");
    }

    TvFragment openTv() {
        activity.selectFragment(R.id.imageButtonTV);
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("tvFragment") != null
                && ((TvFragment) activity.getFragmentManager().findFragmentByTag("tvFragment")).epgArrayList.size() > 0);
        return (TvFragment) activity.getFragmentManager().findFragmentByTag("tvFragment");
    }

    void choose(TvFragment tv, int position) {
        ((android.widget.ArrayAdapter<?>) tv.epg_listView.getAdapter()).clear();
        tv.channels.performItemClick(null, position, 0);
        Robo.waitFor(() -> tv.epgArrayList.size() > 0);
    }

    void closeTv() {
        activity.getFragmentManager().popBackStack();
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("tvFragment") == null);
    }

    @Test
    public void channelsShowDetailsGuideAndFilters() {
        stub.client("1001").add("fav_channels", new JsonArray());
        stub.client("1001").getAsJsonArray("fav_channels").add("4");
        TvFragment tv = openTv();
        assertEquals(4, tv.channels.getAdapter().getCount());
        assertEquals(4, tv.recycler.getAdapter().getItemCount());
        assertEquals("Первый", tv.channel_name.getText().toString());
        assertEquals("Новости и публицистика.", tv.channel_description.getText().toString());
        assertEquals(View.VISIBLE, tv.btn_Arc.getVisibility());
        assertEquals("tab2", tv.tabHost.getCurrentTabTag());
        assertNull(tv.epgArrayList.get(0).start_time);
        assertEquals("Ночные новости", tv.epgArrayList.get(1).title);
        assertTrue(tv.epg_arcArrayList.size() > 7 * 4);
        Robo.waitFor(() -> tv.channel_logo.getDrawable() != null);

        choose(tv, 1);
        assertEquals("Кино ТВ", tv.channel_name.getText().toString());
        assertEquals(View.GONE, tv.btn_Arc.getVisibility());

        activity.findViewById(R.id.action_genre).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Robo.waitFor(() -> tv.action_genre_text.getText().toString().equals("КИНО"));
        assertEquals(2, tv.channels.getAdapter().getCount());
        assertEquals("Ночной", tv.arrayList.get(1).name);

        tv.action_favorites.performClick();
        Robo.waitFor(() -> tv.channel_name.getText().toString().equals("Ночной"));
        assertEquals(1, tv.channels.getAdapter().getCount());
        closeTv();

        Robo.prefs().edit().putBoolean("save_menu_state", true).commit();
        TvFragment reopened = openTv();
        assertEquals("Ночной", reopened.channel_name.getText().toString());
        assertTrue(reopened.action_favorites.isChecked());
        assertEquals("КИНО", reopened.action_genre_text.getText().toString());

        activity.findViewById(R.id.action_genre).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Robo.waitFor(() -> reopened.channel_name.getText().toString().equals("Мульт"));
        assertEquals(1, reopened.channels.getAdapter().getCount());
    }

    @Test
    public void genreWithoutChannelsListsNone() {
        JsonObject empty = new JsonObject();
        empty.addProperty("id", "9");
        empty.addProperty("ru", "Пусто");
        stub.data.getAsJsonArray("genres").add(empty);
        TvFragment tv = openTv();
        activity.findViewById(R.id.action_genre).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Robo.waitFor(() -> tv.channels.getAdapter().getCount() == 0);
    }

    @Test
    public void lastChannelIsRestored() {
        TvFragment tv = openTv();
        choose(tv, 2);
        closeTv();
        assertEquals("Мульт", openTv().channel_name.getText().toString());
    }

    @Test
    public void favouriteAddsAtOnceAndRemovesAfterConfirm() {
        TvFragment tv = openTv();
        View star = tv.channels.getAdapter().getView(1, null, tv.channels).findViewById(R.id.channel_list_item_is_fav);
        star.performClick();
        assertEquals("[\"2\"]", stub.client("1001").get("fav_channels").toString());
        assertEquals("1", tv.arrayList.get(1).is_fav);

        tv.btn_Fav.setTag(1);
        tv.btn_Fav.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.question_remove_favorites), shadowOf(dialog).getMessage().toString());
        assertEquals("[\"2\"]", stub.client("1001").get("fav_channels").toString());
        Robo.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", stub.client("1001").get("fav_channels").toString());
        assertEquals("0", tv.arrayList.get(1).is_fav);
    }

    @Test
    public void playStartsPlayerWithTokenTitleAndZoom() {
        Robo.prefs().edit().putString("video_zoom", "3").commit();
        TvFragment tv = openTv();
        String token = activity.getvivat().getDevice_token();
        tv.tvchannel_btn_play.performClick();
        Intent intent = Robo.started();
        assertEquals("http://stream.iptv-portal.example/live/" + token + "/first.m3u8", intent.getDataString());
        assertEquals("com.mxtech.videoplayer.ad", intent.getComponent().getPackageName());
        assertEquals("Первый", intent.getStringExtra("title"));
        assertEquals(3, intent.getIntExtra("video_zoom", 0));

        tv.channel_logo.performClick();
        assertEquals(intent.getDataString(), Robo.started().getDataString());

        int airing = 0;
        long now = System.currentTimeMillis() / 1000;
        while (tv.epgArrayList.get(airing).start_time == null || Long.parseLong(tv.epgArrayList.get(airing).end_time) <= now) {
            airing++;
        }
        tv.epg_listView.performItemClick(null, airing, 0);
        assertEquals(intent.getDataString(), Robo.started().getDataString());
    }

    @Test
    public void lockedChannelPlaysOnlyWithPortalCode() {
        TvFragment tv = openTv();
        choose(tv, 3);
        tv.tvchannel_btn_play.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("0000");
        Robo.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        tv.tvchannel_btn_play.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("1234");
        Robo.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ночной", Robo.started().getStringExtra("title"));
    }

    @Test
    public void archiveProgramPlaysArchiveAddress() {
        TvFragment tv = openTv();
        // Date header rows start nothing.
        tv.epg_listView.performItemClick(null, 0, 0);
        tv.epg_listView_arc.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        int last = tv.epg_arcArrayList.size() - 1;
        VivatTV.EPG_list program = tv.epg_arcArrayList.get(last);
        tv.epg_listView_arc.performItemClick(null, last, 0);
        Intent intent = Robo.started();
        long length = Long.parseLong(program.end_time) - Long.parseLong(program.start_time);
        assertEquals("http://arc.iptv-portal.example/first/index-" + program.start_time + "-" + length
                + ".m3u8?token=" + activity.getvivat().getDevice_token(), intent.getDataString());
        assertEquals(program.title + " [архив]", intent.getStringExtra("title"));
    }

    @Test
    public void autoplayPlaysOnChoosing() {
        TvFragment tv = openTv();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        Robo.prefs().edit().putBoolean("autoplay_on_select_channel", true).commit();
        choose(tv, 2);
        assertEquals("Мульт", Robo.started().getStringExtra("title"));
        assertTrue(stub.log.contains(activity.getvivat().getDevice_id() + ":1:3"));
    }

    @Test
    public void interstitialOnlyWhenSwitchedOnAndQuietPeriodPassed() {
        openTv();
        AdRequests.count = 0;
        activity.onActivityResult(1001, 0, null);
        assertEquals(0, AdRequests.count);
        assertTrue(stub.log.contains(activity.getvivat().getDevice_id() + ":2:null"));

        stub.client("1001").addProperty("tarif_id", "2");
        activity.getvivat().initApi(true);
        activity.onActivityResult(1001, 0, null);
        assertEquals(0, AdRequests.count);
        stub.data.getAsJsonArray("preferences").get(0).getAsJsonObject().addProperty("value", "0");
        activity.getvivat().initApi(true);
        activity.onActivityResult(1001, 0, null);
        assertEquals(1, AdRequests.count);
    }
}
