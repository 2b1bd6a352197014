/*
 * Tests MainActivity's start checks and main menu against the portal stub: the player check,
 * balance warnings, rotating announcements and the operator message. It also covers the four main
 * buttons, each context menu route, the account and about screens, and the order in which Back
 * closes things. Tests start the activity with Robo.start or Robo.launch and find screens by
 * fragment tag through the fragment helper. Most waits are for a tagged fragment to appear, resume
 * or vanish, because selectFragment and Back act through fragment transactions.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.JsonElement;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Player check, main menu, its routes, account, about, back. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends SignedIn {

    /**
     * Looks up a fragment by tag; null when no fragment with that tag is present.
     */
    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the text of the TextView with the given id under root; the view must be a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playerCheckOffersStoreOrChoosesInstalledPlayer() {
        // With no player installed, start asks to install one. The positive and neutral buttons
        // open store pages for the two player packages in that order.
        stub.client("1001").getAsJsonArray("messages").remove(0);
        MainActivity activity = Robo.start("mainFragment");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.install_mxplayer_message), shadowOf(dialog).getMessage().toString());
        Robo.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad",
                shadowOf(activity).getNextStartedActivity().getDataString());
        Robo.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.pro",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With both packages installed, a new MainActivity chooses "com.mxtech.videoplayer.ad" and
        // its ActivityScreen class; the static fields keep the choice.
        Robo.installPlayer("com.mxtech.videoplayer.pro");
        Robo.installPlayer("com.mxtech.videoplayer.ad");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("com.mxtech.videoplayer.ad", MainActivity.mxplayer_package);
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", MainActivity.mxplayer_classname);
    }

    @Test
    public void balanceWarningsDependOnBalanceAndTariff() {
        // A balance of "5" shows the status layer with minimum_balance formatted with "5".
        stub.client("1001").addProperty("balance", "5");
        MainActivity activity = Robo.start("mainFragment");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vivat_tv_status_layer).getVisibility());
        assertEquals(String.format(activity.getString(R.string.minimum_balance), "5"), text(activity.getWindow().getDecorView(), R.id.vivat_tv_status));

        // With tariff "Базовый пакет" the same balance shows no warning.
        stub.client("1001").addProperty("tarif_name", "Базовый пакет");
        activity = Robo.start("mainFragment");
        assertEquals(View.GONE, activity.findViewById(R.id.vivat_tv_status_layer).getVisibility());

        // A balance of "-1" makes start land on the error fragment.
        stub.client("1001").addProperty("balance", "-1");
        Robo.start("errorFragment");
    }

    @Test
    public void announcementsRotateAndOpenTheirLink() {
        MainActivity activity = Robo.start("mainFragment");
        ViewAnimator animator = (ViewAnimator) activity.findViewById(R.id.main_animator);
        // The animator fills asynchronously; the test waits for 2 children, the second being the
        // link text.
        Robo.waitFor(() -> animator.getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vivat_tv_bottom_status_layout).getVisibility());
        TextView link = (TextView) animator.getChildAt(1);
        assertEquals("Смотрите расписание на сайте ", link.getText().toString());
        assertEquals(1, animator.getDisplayedChild());
        // After 5 seconds of looper time the animator has moved from child 1 to child 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, animator.getDisplayedChild());
        // Clicking the announcement opens its link in a view intent.
        link.performClick();
        assertEquals("http://tv-service.example/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // A banner marker given twice shows the one banner once.
        JsonElement banner = stub.data.getAsJsonObject("adv").getAsJsonArray("2").get(1);
        // The marker from group "2" is added twice to group "1"; reloading the main screen gives 3
        // children, so the duplicate adds one banner.
        stub.data.getAsJsonObject("adv").getAsJsonArray("1").add(banner);
        stub.data.getAsJsonObject("adv").getAsJsonArray("1").add(banner);
        activity.selectFragment(MainActivity.MAIN_FRAGMENT);
        Robo.waitFor(() -> ((ViewAnimator) activity.findViewById(R.id.main_animator)).getChildCount() == 3);
    }

    @Test
    public void announcementsLoadedAfterPauseOrLeavingStartNothing() {
        ActivityController<MainActivity> controller = Robo.launch("mainFragment");
        MainActivity activity = controller.get();
        // Leaving for the error fragment during the announcement load must not break the next
        // load.
        Robo.leaveWhileLoading(stub, () -> activity.selectFragment(MainActivity.MAIN_FRAGMENT),
                () -> activity.selectFragment(MainActivity.ERROR_FRAGMENT));
        // Pausing the activity mid-load: the late result still fills 2 children but schedules no
        // rotation until resume posts adsRunnable on the handler.
        Robo.leaveWhileLoading(stub, () -> activity.selectFragment(MainActivity.MAIN_FRAGMENT), controller::pause);
        MainFragment main = (MainFragment) fragment(activity, "mainFragment");
        assertEquals(2, main.animator.getChildCount());
        assertFalse(main.handler.hasCallbacks(main.adsRunnable));
        controller.resume();
        Robo.waitFor(() -> main.handler.hasCallbacks(main.adsRunnable));
    }

    @Test
    public void operatorMessageShownOnceAndConfirmationLogged() {
        MainActivity activity = Robo.start("mainFragment");
        // Start shows client 1001's first message. Confirming logs the device id with ":4:7", and
        // returning to the main screen doesn't show it again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(stub.client("1001").getAsJsonArray("messages").get(0).getAsJsonObject().get("message").getAsString(),
                shadowOf(dialog).getMessage().toString());
        Robo.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(stub.log.contains(activity.getvivat().getDevice_id() + ":4:7"));
        // The reset means only a dialog raised after it can make the null check fail.
        ShadowAlertDialog.reset();
        activity.selectFragment(MainActivity.MAIN_FRAGMENT);
        Robo.waitFor(() -> fragment(activity, "mainFragment").isResumed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fourButtonsOpenTheirScreens() {
        MainActivity activity = Robo.start("mainFragment");
        View tv = activity.findViewById(R.id.imageButtonTV);
        View films = activity.findViewById(R.id.imageButtonFilm);
        View radio = activity.findViewById(R.id.imageButtonRadio);
        View cameras = activity.findViewById(R.id.imageButtonWebCam);
        tv.performClick();
        Robo.waitFor(() -> fragment(activity, "tvFragment") != null);
        // The film button starts FilmActivity rather than a fragment; the other three buttons open
        // the tv, bonus and camera fragments.
        films.performClick();
        assertEquals(FilmActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        radio.performClick();
        Robo.waitFor(() -> fragment(activity, "bonusFragment") != null);
        cameras.performClick();
        Robo.waitFor(() -> fragment(activity, "cameraFragment") != null);
    }

    @Test
    public void contextMenuRoutesEachItem() throws Exception {
        ActivityController<MainActivity> controller = Robo.launch("mainFragment");
        MainActivity activity = controller.get();
        // Builds the main fragment's context menu on the overflow view: 10 items, nine routed in
        // the table and exit.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        Fragment main = fragment(activity, "mainFragment");
        main.onCreateContextMenu(menu, activity.findViewById(R.id.ic_action_overflow), null);
        assertEquals(10, menu.size());
        String[][] routes = {
                {"context_menu_account", "accountFragment"}, {"context_menu_change_plan", "planFragment"},
                {"context_menu_payments_terminals", "terminalsFragment"}, {"context_menu_preferences", "prefFragment"},
                {"context_menu_about", "aboutFragment"},
                {"context_menu_payments_internet_liqpay", "http://payments.provider.example/"},
                {"context_menu_payments_internet_privat24", "https://24money.com.ua/television/Vivat-tv"},
                {"context_menu_payments_internet_webmoney", "https://24money.com.ua/television/Vivat-tv"},
                {"context_menu_payments_internet_easypay", "https://easypay.ua/internet-tv/vivat-tv"}};
        // A route to an http URL must start a view intent with that exact URL; any other route
        // must add a fragment under that tag.
        for (String[] route : routes) {
            MenuItem item = menu.findItem(activity.getResources().getIdentifier(route[0], "id", activity.getPackageName()));
            main.onContextItemSelected(item);
            if (route[1].startsWith("http")) {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(route[1], intent.getDataString());
            } else {
                Robo.waitFor(() -> fragment(activity, route[1]) != null && fragment(activity, route[1]).isAdded());
            }
        }
        // Exit finishes the activity. After pause, stop and destroy, the log holds the device id
        // with ":-5:null" and StartTest.loggerTask returns null.
        main.onContextItemSelected(menu.findItem(R.id.context_menu_exit));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(stub.log.contains(activity.getvivat().getDevice_id() + ":-5:null"));
        assertNull(StartTest.loggerTask(activity.getvivat()));
    }

    @Test
    public void accountShowsFieldsAndPayments() {
        MainActivity activity = Robo.start("mainFragment");
        // The balance changes after start, yet the account screen shows "-12.5" in red, so it
        // reads the client on opening.
        stub.client("1001").addProperty("balance", "-12.5");
        activity.selectFragment(R.id.context_menu_account);
        Robo.waitFor(() -> fragment(activity, "accountFragment") != null && fragment(activity, "accountFragment").isResumed());
        View view = fragment(activity, "accountFragment").getView();
        assertEquals("1001", text(view, R.id.account_ClientID));
        assertEquals("-12.5", text(view, R.id.account_Balance));
        assertEquals(Color.RED, ((TextView) view.findViewById(R.id.account_Balance)).getCurrentTextColor());
        assertEquals("Оптимальный", text(view, R.id.account_Tariff_name));
        assertEquals("60", text(view, R.id.account_Price));
        assertEquals("месяц", text(view, R.id.account_Interval));
        assertEquals("4", text(view, R.id.account_CountChanel));
        assertEquals("s/n: " + activity.getvivat().getSerial_number(), text(view, R.id.account_SerialNumber));
        assertEquals("mac: " + activity.getvivat().getMac_addr(), text(view, R.id.account_macAddr));
        ListView payments = (ListView) view.findViewById(R.id.account_ListView);
        // The stub holds two payments: an incoming "200" and an outgoing "-60" with its date and
        // description.
        assertEquals(2, payments.getAdapter().getCount());
        assertEquals("200", text(payments.getAdapter().getView(0, null, payments), R.id.list_item_sum_pay));
        View out = payments.getAdapter().getView(1, null, payments);
        assertEquals("-60", text(out, R.id.list_item_sum_pay));
        assertEquals("2026-12-01", text(out, R.id.list_item_pay_date));
        assertEquals("Абонентская плата", text(out, R.id.list_item_descript));
    }

    @Test
    public void aboutSendsContactsOpensPhonesAndFeedback() {
        MainActivity activity = Robo.start("mainFragment");
        activity.selectFragment(R.id.context_menu_about);
        Robo.waitFor(() -> fragment(activity, "aboutFragment") != null && fragment(activity, "aboutFragment").isResumed());
        View view = fragment(activity, "aboutFragment").getView();
        // Each pair is a view id and the URI its click must open in a view intent.
        String[][] contacts = {{"about_tel_1", "tel:+10000000001"}, {"about_tel_5", "skype:example.support"},
                {"about_email_2", "mailto:support@company.example"}};
        for (String[] contact : contacts) {
            view.findViewById(activity.getResources().getIdentifier(contact[0], "id", activity.getPackageName())).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(contact[1], intent.getDataString());
        }
        // The about button reveals the web view; Back hides it first and leaves the about screen
        // resumed.
        view.findViewById(R.id.about_button).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.about_webview).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, view.findViewById(R.id.about_webview).getVisibility());
        assertTrue(fragment(activity, "aboutFragment").isResumed());

        // The first phone opens a screen of 3 entries, whose adapter comes from a load, so the
        // test waits for it.
        view.findViewById(R.id.about_tel_0).performClick();
        Robo.waitFor(() -> fragment(activity, "phonesFragment") != null
                && ((ListView) activity.findViewById(R.id.phone_listview)).getAdapter() != null);
        ListView phones = (ListView) activity.findViewById(R.id.phone_listview);
        assertEquals(3, phones.getAdapter().getCount());
        assertEquals("Телефон", text(phones.getAdapter().getView(0, null, phones), R.id.phone_listview_item_phone));
        assertEquals("+1 000 000 0002", text(phones.getAdapter().getView(2, null, phones), R.id.phone_listview_item_phone));
        activity.onBackPressed();
        Robo.waitFor(() -> fragment(activity, "aboutFragment").isResumed());
        // Leaving during the phones load, then one more Back, must close the about screen.
        Robo.leaveWhileLoading(stub, () -> view.findViewById(R.id.about_tel_0).performClick(), activity::onBackPressed);
        activity.onBackPressed();
        Robo.waitFor(() -> fragment(activity, "aboutFragment") == null);
    }

    @Test
    public void backClosesTvDrawerFirstAndPopsOtherScreens() {
        MainActivity activity = Robo.start("mainFragment");
        activity.selectFragment(R.id.imageButtonTV);
        Robo.waitFor(() -> fragment(activity, "tvFragment") != null && ((TvFragment) fragment(activity, "tvFragment")).adapter != null);
        TvFragment tv = (TvFragment) fragment(activity, "tvFragment");
        // The tv screen opens its drawer; the first Back only closes the drawer, and the second
        // removes the screen.
        Robo.waitFor(() -> Robo.drawerOpen(tv.drawer));
        activity.onBackPressed();
        Robo.waitFor(() -> !Robo.drawerOpen(tv.drawer));
        assertNotNull(fragment(activity, "tvFragment"));
        activity.onBackPressed();
        Robo.waitFor(() -> fragment(activity, "tvFragment") == null);

        activity.selectFragment(R.id.context_menu_account);
        Robo.waitFor(() -> fragment(activity, "accountFragment") != null);
        // Back from a plain screen removes it without finishing the activity.
        activity.onBackPressed();
        Robo.waitFor(() -> fragment(activity, "accountFragment") == null);
        assertFalse(activity.isFinishing());
    }
}
