/*
 * Tests FilmActivity, started from MainActivity's film button, against the stub's film catalogue:
 * paging, genre picks, search filters, favourites, play intents, the after-player popup with
 * interstitials, and problem reports. Each load runs on films.thread and hands its page to the
 * main looper, so helpers wait for that thread and then idle the looper. Only after that is the
 * page's header, counter or adapter read. Several tests depend on the next action not starting
 * before the previous load's page is handled.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Films: list, paging, search, favourites, playing, problem reports and interstitials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRequests.class)
public class FilmTest extends SignedIn {
    /**
     * The activity built from MainActivity's started intent in openFilms; every test works on it.
     */
    FilmActivity films;

    @Before
    public void openFilms() {
        // Dropping the first message and installing a player keeps start from raising the message
        // or player dialogs, so ShadowAlertDialog lookups find the film screen's dialogs.
        stub.client("1001").getAsJsonArray("messages").remove(0);
        Robo.installPlayer("com.mxtech.videoplayer.ad");
        MainActivity main = Robo.start("mainFragment");
        main.findViewById(R.id.imageButtonFilm).performClick();
        // The intent MainActivity sent for the film button builds and sets up FilmActivity, as the
        // real launch would.
        films = Robolectric.buildActivity(FilmActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Robo.waitFor(() -> films.adapter != null);
        settled();
    }

    /** Waits for the last load and handles its page, since every load writes the one shared result. */
    void settled() {
        Robo.waitFor(() -> !films.thread.isAlive());
        // The thread ending only means its result is ready; idling the main looper runs the posted
        // handling that fills the list and counter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void search(int field, String text) {
        films.search_fields_spinner.setSelection(field);
        // Spinner selection reaches selectedField through its listener, so the test waits for that
        // before typing and pressing search.
        Robo.waitFor(() -> films.selectedField == field);
        films.search_name.setText(text);
        films.findViewById(R.id.film_search_search_btn).performClick();
    }

    /** Leaves search, which reloads the list, and lets that load finish before the next search. */
    void leaveSearch() {
        films.search_btn.performClick();
        settled();
    }

    void loaded(String header) {
        // Waits for both the header and the progress dialog, since the header can match before the
        // load's dialog closes.
        Robo.waitFor(() -> films.header.getText().toString().equals(header) && !films.pd.isShowing());
    }

    static void check(AlertDialog dialog, int item) {
        // Clicks a row of a list dialog, as the country, year and genre pickers are.
        dialog.getListView().performItemClick(null, item, 0);
    }

    @Test
    public void listPagesAndFillsPosterAndDetails() {
        // The 16 copies of film 10, with ids 26 to 41, raise the stub's 25 films to 41. Pages of
        // 20 then split as 1–20, 21–40 and 41–41.
        for (int i = 26; i <= 41; i++) {
            JsonObject copy = stub.data.getAsJsonArray("films").get(10).getAsJsonObject().deepCopy();
            copy.addProperty("id", String.valueOf(i));
            stub.data.getAsJsonArray("films").add(copy);
        }
        // Each pick starts its own load, so the next pick waits for the last one's page.
        films.genre_spinner.setSelection(1);
        // Genre 1 holds 2 films, so the counter reads "Найдено: 2, показаны с 1 по 2".
        Robo.waitFor(() -> films.pagecounter.getText().toString().equals("Найдено: 2, показаны с 1 по 2"));
        films.genre_spinner.setSelection(0);
        Robo.waitFor(() -> films.pagecounter.getText().toString().equals("Найдено: 41, показаны с 1 по 20"));
        // The genre and country arrays hold 4 and 3 entries as loaded from the portal.
        assertEquals(4, films.vivat.genreArray.length);
        assertEquals(3, films.vivat.countriesArray.length);
        assertEquals("Весёлые каникулы", films.header.getText().toString());
        assertEquals(3.7f, films.rating.getRating(), 0.01f);
        assertEquals("LQ", films.quality.getText().toString());
        ImageView flag = (ImageView) films.adapter.getView(0, null, films.listView).findViewById(R.id.film_item_flag);
        assertEquals(R.drawable.flag_ua, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // A row click fills the details at once; the poster alone arrives asynchronously.
        films.listView.performItemClick(null, 1, 0);
        assertEquals("Большой город", films.header.getText().toString());
        assertEquals("SD", films.quality.getText().toString());
        assertEquals("США", films.country.getText().toString());
        assertEquals("John Smith", films.director.getText().toString());
        Robo.waitFor(() -> films.poster.getDrawable() != null);

        // Showing row 19, the last of page 1, loads page 2, so startItem becomes 21 and the
        // counter reads 21 to 40.
        films.listView.setSelection(19);
        Robo.waitFor(() -> films.startItem == 21 && films.listViewMoreLoading);
        assertEquals("Найдено: 41, показаны с 21 по 40", films.pagecounter.getText().toString());
        // The list moves back through rows 10 and 2 before 0. Only reaching the top loads the
        // previous page, bringing startItem back to 1 and the first film into the header.
        films.listView.setSelection(10);
        Robo.waitFor(() -> films.listView.getFirstVisiblePosition() == 10);
        films.listView.setSelection(2);
        Robo.waitFor(() -> films.listView.getFirstVisiblePosition() == 2);
        films.listView.setSelection(0);
        Robo.waitFor(() -> films.startItem == 1 && films.listViewMoreLoading);
        assertEquals("Весёлые каникулы", films.header.getText().toString());

        // The last page may hold a single film.
        films.listView.setSelection(19);
        // From page 1 two scrolls to the end reach startItem 41, a page of one film, counted as 41
        // to 41.
        Robo.waitFor(() -> films.startItem == 21 && films.listViewMoreLoading);
        films.listView.setSelection(19);
        Robo.waitFor(() -> films.startItem == 41 && films.listViewMoreLoading);
        assertEquals("Найдено: 41, показаны с 41 по 41", films.pagecounter.getText().toString());
    }

    @Test
    public void genrePickLoadsItsFirstPageThoughTheOldListIsLaidOutMeanwhile() throws InterruptedException {
        films.genre_spinner.setSelection(1);
        Robo.waitFor(() -> films.pagecounter.getText().toString().equals("Найдено: 2, показаны с 1 по 2"));
        // Picking genre 0 and idling happen while the test holds the stub's monitor. join then
        // waits for that load's thread before the list is laid out.
        synchronized (stub) {
            films.genre_spinner.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        films.thread.join();
        ListView list = films.listView;
        // Forcing a measure and layout of the list, still holding the old genre's rows, before
        // settled handles the page. The counter must still show the new pick's first page: 25
        // films, 1 to 20.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        settled();
        assertEquals("Найдено: 25, показаны с 1 по 20", films.pagecounter.getText().toString());
    }

    @Test
    public void failedPageLoadKeepsPageAndPaging() {
        Thread before = films.thread;
        // With the stub stopped, scrolling to the end starts a new load thread that fails.
        stub.stop();
        films.listView.setSelection(19);
        Robo.waitFor(() -> films.thread != before);
        settled();
        // After the failure the progress dialog is closed, paging stays enabled and startItem
        // stays at 1.
        assertFalse(films.pd.isShowing());
        assertTrue(films.listViewMoreLoading);
        assertEquals(1, films.startItem);
    }

    @Test
    public void searchesByFieldsAndFiltersAndNoticesNothingFound() {
        films.search_btn.performClick();
        assertEquals(View.VISIBLE, films.search_layout.getVisibility());
        // Searching field 2 for "Коваль" finds 2 films, the second being "Лесные друзья".
        search(2, "Коваль");
        Robo.waitFor(() -> films.pagecounter.getText().toString().equals("Найдено: 2, показаны с 1 по 2"));
        assertEquals("Лесные друзья", films.adapter.getItem(1).name);

        leaveSearch();
        films.search_btn.performClick();
        // Country item 0, year item 1 and genre item 1 set the labels "Украина", "2014" and
        // "Комедия".
        films.findViewById(R.id.film_search_country_btn).performClick();
        check(ShadowAlertDialog.getLatestAlertDialog(), 0);
        films.findViewById(R.id.film_search_year_btn).performClick();
        check(ShadowAlertDialog.getLatestAlertDialog(), 1);
        films.findViewById(R.id.film_search_genre_btn).performClick();
        check(ShadowAlertDialog.getLatestAlertDialog(), 1);
        films.findViewById(R.id.film_search_rating_btn).performClick();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(rating).getView().findViewById(R.id.film_search_rating_from)).setValue(7);
        // The rating dialog is left with its negative button after setting "from" to 7.
        Robo.click(rating, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Украина", films.search_country_label.getText().toString());
        assertEquals("2014", films.search_year_label.getText().toString());
        assertEquals("Комедия", films.search_genre_label.getText().toString());
        // With those filters, field 1 and "Олег" find exactly one film, "Весёлые каникулы".
        search(1, "Олег");
        Robo.waitFor(() -> films.pagecounter.getText().toString().equals("Найдено: 1, показаны с 1 по 1"));
        assertEquals("Весёлые каникулы", films.header.getText().toString());

        leaveSearch();
        films.search_btn.performClick();
        films.findViewById(R.id.film_search_country_btn).performClick();
        check(ShadowAlertDialog.getLatestAlertDialog(), 2);
        // Clear empties the filter labels set before it, here the country.
        films.findViewById(R.id.film_search_clear_btn).performClick();
        assertEquals("", films.search_country_label.getText().toString());
        search(0, "нет такого фильма");
        // A search with no match shows found_zero; its neutral button clears searchFlag and hides
        // the search panel.
        AlertDialog notice = Robo.dialog(films.getString(R.string.found_zero));
        Robo.click(notice, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(films.searchFlag);
        assertEquals(View.GONE, films.search_layout.getVisibility());
    }

    @Test
    public void favouritesFlipListAndNoticeWhenNone() {
        // With no favourites the fav button shows empty_favorites; closing it leaves is_fav false.
        films.fav_btn.performClick();
        AlertDialog notice = Robo.dialog(films.getString(R.string.empty_favorites));
        Robo.click(notice, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(films.is_fav);

        // The test waits for the full list of 25 to load before the long click, so row 3 is the
        // fourth film.
        Robo.waitFor(() -> films.films.total_count == 25 && !films.pd.isShowing());
        // Long-clicking row 3 stores ["4"] as client 1001's fav_films. The fav button then lists
        // just that film and switches its icon.
        films.listView.getOnItemLongClickListener().onItemLongClick(films.listView, null, 3, 0);
        Robo.waitFor(() -> stub.client("1001").has("fav_films"));
        assertEquals("[\"4\"]", stub.client("1001").get("fav_films").toString());
        films.fav_btn.performClick();
        loaded("Лесные друзья");
        assertEquals(1, films.adapter.getCount());
        assertEquals(R.drawable.ic_action_important, shadowOf(films.fav_btn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playsOneFileAtOnceOffersChooserAndAsksParentalCode() {
        String token = films.vivat.getDevice_token();
        // Film 1 has one file, which plays at once: the device token is in the URL path and the
        // title goes in as an extra.
        films.play_btn.performClick();
        Intent intent = Robo.started();
        assertEquals("http://vod.iptv-portal.example/films/" + token + "/1.mp4", intent.getDataString());
        assertEquals("Весёлые каникулы", intent.getStringExtra("title"));

        films.listView.performItemClick(null, 1, 0);
        // Film 2 has several files, so a chooser appears; item 1 plays "2-2.mp4" with the token as
        // a query parameter.
        films.play_btn.performClick();
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("http://vod.iptv-portal.example/films/2-2.mp4?token=" + token, Robo.started().getDataString());

        films.listView.performItemClick(null, 5, 0);
        // Row 5's film asks for the parental code; "1234" lets it play.
        films.play_btn.performClick();
        AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(code).getView()).setText("1234");
        Robo.click(code, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ночной патруль", Robo.started().getStringExtra("title"));
    }

    @Test
    public void faqPopupAfterPlayerUntilDontShowMoreAndInterstitial() {
        AdRequests.count = 0;
        // The first result shows the popup without an interstitial; its negative button stores
        // show_popup false, and the next result shows no dialog.
        films.onActivityResult(1971, 0, null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, AdRequests.count);
        Robo.click(popup, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Robo.prefs().getBoolean("show_popup", true));
        ShadowAlertDialog.reset();
        films.onActivityResult(1971, 0, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // As in CameraTest, tarif_id "2", the first preference set to "0" and initApi(true) make
        // the next result request one interstitial.
        stub.client("1001").addProperty("tarif_id", "2");
        stub.data.getAsJsonArray("preferences").get(0).getAsJsonObject().addProperty("value", "0");
        films.vivat.initApi(true);
        films.onActivityResult(1971, 0, null);
        assertEquals(1, AdRequests.count);
    }

    @Test
    public void problemReportReachesPortal() {
        films.film_warning_btn.performClick();
        // Choosing problem item 1 sends one feedback line: client id, MAC address, "(year) name"
        // and the problem text, separated by "|".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Robo.waitFor(() -> stub.feedback.size() == 1);
        assertEquals("1001|" + films.vivat.getMac_addr() + "|(2014) Весёлые каникулы|Плохое качество", stub.feedback.get(0));
    }
}
