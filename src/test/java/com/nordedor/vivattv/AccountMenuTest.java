/*
 * Drives the account-menu screens of MainActivity under Robolectric against the portal stub that
 * SignedIn provides: the tariff change form, the payment terminal browser and the preferences
 * screen. Every test begins from the main fragment that openMainMenu starts and reaches its screen
 * through selectFragment and the open helper. The assertions read both the widgets and the stub's
 * JSON (client record, requests, parent lock code). A change to the stub therefore has to come
 * before the screen load that is meant to see it.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Tariff change request, payment terminals, preferences. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest extends SignedIn {
    /**
     * The one activity that openMainMenu starts; every helper and test works on this instance.
     */
    MainActivity activity;

    @Before
    public void openMainMenu() {
        // Drops client 1001's first message before start; MenuTest shows that message as the
        // latest dialog on start, so without this line it would sit among the dialogs these tests
        // look up.
        stub.client("1001").getAsJsonArray("messages").remove(0);
        activity = Robo.start("mainFragment");
    }

    <T> T open(int menuItem, String tag) {
        // Selecting by menu id only starts the transaction, so the wait requires the tagged
        // fragment to exist and also be resumed; an added but not yet resumed fragment may still
        // lack its views.
        activity.selectFragment(menuItem);
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).isResumed());
        // The cast is unchecked, so a wrong T at the call site fails with a ClassCastException
        // there, not here.
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    ChangePlanFragment openPlan() {
        ChangePlanFragment plan = open(R.id.context_menu_change_plan, "planFragment");
        // Waits for the form's progress dialog to close, meaning its tariff load has ended and
        // radioGroup holds whatever that load produced, possibly nothing.
        Robo.waitFor(() -> !plan.progressDialog.isShowing());
        return plan;
    }

    void submitShows(ChangePlanFragment plan, int toast) {
        // The click runs the form's checks; the latest toast must be the given string resource.
        plan.getView().findViewById(R.id.submit_request_btn).performClick();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tariffRequestChecksFieldsSendsAndThenShowsItPending() {
        // Tariffs come from the stub's default country: four buttons, the fourth labelled with the
        // premium-test name, ", 10" and the per-month suffix.
        ChangePlanFragment plan = openPlan();
        assertEquals(4, plan.radioGroup.getChildCount());
        assertEquals(activity.getString(R.string.request_premium_test) + ", 10" + activity.getString(R.string.request_uah_month),
                ((RadioButton) plan.radioGroup.getChildAt(3)).getText().toString());
        // The form reports one problem per click, in the order name, address, phone, email,
        // tariff, so each field is filled just before its check is passed.
        submitShows(plan, R.string.request_name_incorrect);
        plan.fioTextView.setText("Иванов Иван");
        submitShows(plan, R.string.request_addr_incorrect);
        plan.addrTextView.setText("Киев, ул. Лесная, 5");
        submitShows(plan, R.string.request_phone_incorrect);
        plan.phoneTextView.setText("+10000000009");
        // "ivanov.example" has no @ and is refused as an email; the next line's address passes.
        plan.emailTextView.setText("ivanov.example");
        submitShows(plan, R.string.request_email_incorrect);
        plan.emailTextView.setText("ivanov@mail.example");
        submitShows(plan, R.string.request_select_tariff);
        // Picking button 1 makes the request; its stored description must read "Максимальный, 99
        // грн/мес", the text of that tariff.
        plan.radioGroup.getChildAt(1).performClick();
        plan.getView().findViewById(R.id.submit_request_btn).performClick();
        // The success dialog shows the success string followed by "1".
        Robo.dialog(activity.getString(R.string.request_send_success) + "1");
        assertEquals("Максимальный, 99 грн/мес",
                stub.data.getAsJsonArray("requests").get(0).getAsJsonObject().get("description").getAsString());
        // After a sent request the form removes itself from the fragment manager.
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("planFragment") == null);

        // Reopening with a pending request shows request_already_sent with "??" replaced by 1 and
        // offers no tariffs at all.
        plan = openPlan();
        assertEquals(activity.getString(R.string.request_already_sent).replace("??", "1"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, plan.radioGroup.getChildCount());
    }

    @Test
    public void tariffsOutsideUkraineAreEuropean() {
        // Setting country "DE" in the stub before opening switches the offer to two tariffs, the
        // first starting with the European name and ", 215".
        stub.data.addProperty("country", "DE");
        ChangePlanFragment plan = openPlan();
        assertEquals(2, plan.radioGroup.getChildCount());
        assertTrue(((RadioButton) plan.radioGroup.getChildAt(0)).getText().toString().startsWith(activity.getString(R.string.request_european) + ", 215"));
    }

    @Test
    public void tariffFormLeftWhileLoadingOrRefusedByPortalStaysUp() {
        // The first action starts the tariff load; the second cancels the form's progress dialog
        // during it. The test then expects openPlan to work normally again.
        Robo.leaveWhileLoading(stub, () -> activity.selectFragment(R.id.context_menu_change_plan),
                () -> ((ChangePlanFragment) activity.getFragmentManager().findFragmentByTag("planFragment")).progressDialog.cancel());
        ChangePlanFragment plan = openPlan();
        plan.fioTextView.setText("Иванов Иван");
        plan.addrTextView.setText("Киев, ул. Лесная, 5");
        plan.phoneTextView.setText("+10000000009");
        plan.emailTextView.setText("ivanov@mail.example");
        plan.radioGroup.getChildAt(0).performClick();
        // The portal answers with an error while it can't keep requests.
        stub.data.remove("requests");
        // With "requests" gone from the stub, submitting the fully filled form must show the
        // request_error dialog.
        plan.getView().findViewById(R.id.submit_request_btn).performClick();
        Robo.dialog(activity.getString(R.string.request_error));
        // Back closes the form; the stub still lacks "requests", and the reopened form shows zero
        // tariffs.
        activity.onBackPressed();
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("planFragment") == null);
        assertEquals(0, openPlan().radioGroup.getChildCount());
    }

    @Test
    public void terminalsByAreaAndCityWithProviderTabsAndWebSearch() {
        open(R.id.context_menu_payments_terminals, "terminalsFragment");
        // The first dialog with items lists areas; item 0 is "Киевская". Choosing it opens a
        // second dialog of cities, where item 1 is "Киев".
        AlertDialog areas = Robo.dialogWithItems();
        assertEquals("Киевская", areas.getListView().getAdapter().getItem(0));
        shadowOf(areas).clickOnItem(0);
        AlertDialog cities = Robo.dialogWithItems();
        assertEquals("Киев", cities.getListView().getAdapter().getItem(1));
        shadowOf(cities).clickOnItem(1);
        TabHost tabs = (TabHost) activity.findViewById(R.id.terminalTabHost);
        // Provider tabs appear only after the city's terminals load, so the test waits for "tab_2"
        // before reading its "Easypay" label.
        Robo.waitFor(() -> shadowOf(tabs).getSpecByTag("tab_2") != null);
        assertEquals("Easypay", shadowOf(shadowOf(tabs).getSpecByTag("tab_2")).getIndicatorLabel());
        assertEquals("Киев", ((TextView) activity.findViewById(R.id.terminal_city_label)).getText().toString());
        // Tab "tab" lists all 3 terminals of the city and "tab_1" lists the 1 of its provider.
        // That row's image must come from R.drawable.citypay.
        ListView all = (ListView) shadowOf(shadowOf(tabs).getSpecByTag("tab")).getContentView();
        assertEquals(3, all.getAdapter().getCount());
        ListView citypay = (ListView) shadowOf(shadowOf(tabs).getSpecByTag("tab_1")).getContentView();
        assertEquals(1, citypay.getAdapter().getCount());
        android.widget.ImageView logo = (android.widget.ImageView) citypay.getAdapter().getView(0, null, citypay)
                .findViewById(R.id.terminal_listview_item_image);
        assertEquals(R.drawable.citypay, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // Tapping a terminal asks whether to search for its address on the web; the positive
        // button starts an activity whose "q" query parameter is the address.
        all.performItemClick(null, 0, 0);
        Robo.click(Robo.dialog("Искать адрес в интернет ?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Киев, ул. Крещатик, 1", Robo.started().getData().getQueryParameter("q"));
    }

    @Test
    public void terminalsCancelReturnsToMenuAndSavedCitySkipsDialogs() {
        // Cancelling the area dialog must bring back the resumed main fragment with the back stack
        // as long as before, so the cancelled screen leaves no entry behind.
        int entries = activity.getFragmentManager().getBackStackEntryCount();
        open(R.id.context_menu_payments_terminals, "terminalsFragment");
        Robo.dialogWithItems().cancel();
        Robo.waitFor(() -> activity.getFragmentManager().findFragmentByTag("mainFragment") != null
                && activity.getFragmentManager().findFragmentByTag("mainFragment").isResumed());
        assertEquals(entries, activity.getFragmentManager().getBackStackEntryCount());
        // Leaving with Back while the terminals are loading is run through leaveWhileLoading too.
        Robo.leaveWhileLoading(stub, () -> activity.selectFragment(R.id.context_menu_payments_terminals), activity::onBackPressed);

        // With save_terminal_state on and "Одесса" saved, opening goes straight to that city's
        // tabs. The reset makes the latest-dialog check below see only dialogs from this opening.
        Robo.prefs().edit().putBoolean("save_terminal_state", true).putString("last_terminal_city", "Одесса").commit();
        ShadowAlertDialog.reset();
        open(R.id.context_menu_payments_terminals, "terminalsFragment");
        TabHost tabs = (TabHost) activity.findViewById(R.id.terminalTabHost);
        Robo.waitFor(() -> shadowOf(tabs).getSpecByTag("tab_1") != null);
        assertEquals("Ibox nonstop", shadowOf(shadowOf(tabs).getSpecByTag("tab_1")).getIndicatorLabel());
        // The latest dialog since the reset has no item list, so no area or city picker was shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog().getListView());
    }

    @Test
    public void preferencesHoldKeysAndParentalCodeNeedsOldCode() {
        PrefFragment prefs = open(R.id.context_menu_preferences, "prefFragment");
        // Each listed key must exist as a preference on the screen; assertNotNull names the
        // missing key.
        for (String key : new String[]{"video_zoom", "autoplay_on_select_channel", "save_menu_state", "slider_show",
                "radio_in_background", "save_terminal_state"}) {
            assertNotNull(key, prefs.findPreference(key));
        }
        CheckBoxPreference autoplay = (CheckBoxPreference) prefs.findPreference("autoplay_on_select_channel");
        // Checking the box writes through to the shared preferences that Robo.prefs reads.
        autoplay.setChecked(true);
        assertTrue(Robo.prefs().getBoolean("autoplay_on_select_channel", false));

        CustomEditTextPreference code = (CustomEditTextPreference) prefs.findPreference("new_parent_lock_code");
        code.getEditText().setText("5678");
        // Confirming a new code opens a second dialog asking for the old one; its EditText allows
        // 4 ems.
        code.onClick(null, DialogInterface.BUTTON_POSITIVE);
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(old).getView();
        assertEquals(4, field.getMaxEms());
        field.setText("0000");
        // Old code "0000" is wrong: a toast says so and the stub keeps "1234".
        Robo.click(old, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Не верный старый пароль", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", stub.client("1001").get("parent_lock_code").getAsString());

        // The same flow with the right old code "1234" stores "5678" in client 1001's record.
        code.getEditText().setText("5678");
        code.onClick(null, DialogInterface.BUTTON_POSITIVE);
        old = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(old).getView()).setText("1234");
        Robo.click(old, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Пароль изменен", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", stub.client("1001").get("parent_lock_code").getAsString());
    }
}
