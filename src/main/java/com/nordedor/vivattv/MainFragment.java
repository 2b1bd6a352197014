/*
 * Main menu screen: four image buttons and an overflow context menu pass their view or item ids to
 * the host activity through OnSelectedFragmentListener, which also supplies the shared VivatTV
 * object. On each resume it reads the balance from VivatTV and either shows a low-balance notice
 * or sends the user to the error screen. It then loads announcements on a background thread and
 * builds them on the UI thread into a ViewAnimator of text views plus one banner. A Handler and
 * AdsRunnable rotate those children, and an unread billing message is shown once in a dialog.
 * callback must be set by onAttach before onResume runs, since it is read there.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Фрагмент - главное меню
 */

public class MainFragment extends Fragment implements View.OnClickListener {

    /** Интерфейс для взаимодействия с МейнАктивити */
    interface OnSelectedFragmentListener {
        /**
         * Called with a button view id, a context menu item id or MainActivity.ERROR_FRAGMENT.
         */
        void selectFragment(int id);
        /**
         * Returns the shared VivatTV object that supplies balance, tariff name, announcements and
         * billing messages.
         */
        VivatTV getvivat();
    }

    /**
     * Set in onAttach and cleared in onDetach; the loading thread copies it before use.
     */
    OnSelectedFragmentListener callback;
    SharedPreferences preferences;
    Handler handler;
    Context context;

    AdView adView;
    /**
     * The one banner built in onCreateView; it is placed into the animator wherever an
     * announcement's message is google_ads.
     */
    AdView adViewNordedor;
    /**
     * Created once and kept across view recreation, so removeCallbacks in onPause reaches the same
     * runnable that was posted.
     */
    AdsRunnable adsRunnable;

    ViewAnimator animator;
    LinearLayout topStatusLayout, bottomStatusLayout, userButtons;
    TextView topStatusText, bottomStatusText, userMessage;

    /**
     * Announcements from the last load; its indexes match the animator's children, and AdsRunnable
     * relies on that to pick each child's duration.
     */
    ArrayList<VivatTV.Advertisement> mess;


    /* Установка связи СО МейнАктивити */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is also kept as the context for the banner and the announcement text views
        // built later.
        context = activity;

        try {
            // A host that does not implement the listener fails here at attach time, with a
            // message naming the activity.
            callback = (OnSelectedFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }


    /* Разъединение МейнАктивити */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }


    /* Обработчик кликов по главным кнопкам меню */
    @Override
    public void onClick(View view) {
        // Each menu button's view id doubles as the id the activity selects a fragment by.
        callback.selectFragment(view.getId());
    }


    /* Создание элементов View анимация и рекламы */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);

        setHasOptionsMenu(true);

        // Opens the same file the default shared preferences use, named after the package plus
        // _preferences.
        preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);

        topStatusText = (TextView) rootView.findViewById(R.id.vivat_tv_status);
        topStatusLayout = (LinearLayout) rootView.findViewById(R.id.vivat_tv_status_layer);
        bottomStatusLayout = (LinearLayout) rootView.findViewById(R.id.vivat_tv_bottom_status_layout);

        rootView.findViewById(R.id.imageButtonTV).setOnClickListener(this);
        rootView.findViewById(R.id.imageButtonFilm).setOnClickListener(this);
        rootView.findViewById(R.id.imageButtonRadio).setOnClickListener(this);
        rootView.findViewById(R.id.imageButtonWebCam).setOnClickListener(this);

        final ImageView image = (ImageView) rootView.findViewById(R.id.ic_action_overflow);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap on the overflow icon opens the context menu that
                // registerForContextMenu below attaches to it.
                image.showContextMenu();
            }
        });
        registerForContextMenu(image);


        userButtons = (LinearLayout) rootView.findViewById(R.id.user_buttons);
        userMessage = (TextView) rootView.findViewById(R.id.user_message);

        animator = (ViewAnimator) rootView.findViewById(R.id.main_animator);
        // New children slide in from the left while the old one slides out to the right;
        // animateFirstView also animates the first child shown.
        animator.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
        animator.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right));
        animator.setAnimateFirstView(true);

        adViewNordedor = new AdView(context);
        adViewNordedor.setTag("Banner");
        adViewNordedor.setAdSize(AdSize.BANNER);
        adViewNordedor.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest.Builder adRequestBuilderNordedor = new AdRequest.Builder();
        // The banner starts loading now, before the announcements decide whether it is shown.
        adViewNordedor.loadAd(adRequestBuilderNordedor.build());

        if (adsRunnable==null) adsRunnable = new AdsRunnable();
        if (handler==null) handler = new Handler();

        return rootView;
    }


    /* Учёт жизненного цикла Фрагмента */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
        adViewNordedor.pause();
        // Stops the rotation while the fragment is not resumed; onResume posts it again after the
        // next load.
        handler.removeCallbacks(adsRunnable);
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        if (adViewNordedor != null) adViewNordedor.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (adView != null) adView.resume();
        adViewNordedor.resume();
        final String balanceFormat = getString(R.string.minimum_balance);
        super.onResume();

        // With no balance known, nothing below runs: no notice, no announcements and no billing
        // dialog.
        if (callback.getvivat().getBalance() != null) {
            // The balance string is parsed as a float; for example "7.5" gives 7.5, which takes
            // the under-10 branch.
            float balance = Float.valueOf(callback.getvivat().getBalance());

            if (balance < 10) {
                // Если баланс меньше 10
                if (!callback.getvivat().getTarif_name().contains("Базовый")){
                    // И у пользователя не базовый пакет
                    // То сообщаем ему об этом на главном экране
                    topStatusLayout.setVisibility(View.VISIBLE);
                    // For example, a balance of "7.5" with a tariff name lacking Базовый shows the
                    // notice filled with the raw balance string.
                    topStatusText.setText(String.format(balanceFormat, callback.getvivat().getBalance()));
                }
                // Below 0, the activity is asked to open the error screen.
                if ( balance < 0 ) callback.selectFragment(MainActivity.ERROR_FRAGMENT); // Срочно отправляем в билинг
                // This fragment is being replaced without a back stack entry, so nothing more is
                // loaded into it.
                if ( balance < 0 ) return;

            } else {
                // Скрываем информационную панель
                topStatusLayout.setVisibility(View.GONE);
                // A balance of 10 or more hides the notice and shows the user buttons.
                userButtons.setVisibility(View.VISIBLE);
            }

            // Скрываем нижнюю панель до загрузки анонсов
            bottomStatusLayout.setVisibility(View.GONE);

            // prepareAdvertisements runs off the UI thread here; the list and its views are built
            // on the UI thread afterwards.
            new Thread (new Runnable() {
                /* Загрузка анонсов в фоновом потоке и их показ в UI-потоке */
                public void run() {
                    // If the fragment was detached before the thread ran, nothing is loaded or
                    // shown. Both are kept, as the fragment may be detached while it loads.
                    final Activity activity = getActivity();
                    final OnSelectedFragmentListener callback = MainFragment.this.callback;
                    if (activity != null && callback != null) {
                        callback.getvivat().prepareAdvertisements();

                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                // Read on the UI thread, so mess and the animator's children
                                // change together on the same thread that AdsRunnable runs on.
                                mess = callback.getvivat().getAdvertisement();

                                if ( mess.size() > 0){
                                    // Old children go first, so a reload does not stack onto
                                    // earlier announcements.
                                    animator.removeAllViews();
                                    for (int i = 0; i < mess.size(); i++) {

                                        if (mess.get(i).message.equals("google_ads")){
                                            // The one banner can stand only once; a repeated
                                            // marker leaves the list, so the indexes still match.
                                            if (adViewNordedor.getParent() != null) {
                                                mess.remove(i--);
                                                continue;
                                            }
                                            // The stored flag is flipped each time the banner is
                                            // placed.
                                            boolean order = preferences.getBoolean("adsMyOrder", true);
                                            animator.addView(adViewNordedor);
                                            preferences.edit().putBoolean("adsMyOrder", !order).apply();
                                        } else {
                                            TextView text_ads = new TextView(context);
                                            String msg = mess.get(i).message;

                                            // The greedy .+ takes everything from the first "<url
                                            // " to the last ">" on that line as the link, and the
                                            // whole tag is cut from the shown text.
                                            Pattern pattern = Pattern.compile("<url (.+)>");
                                            Matcher matcher = pattern.matcher(msg);

                                            if (matcher.find()) {
                                                final String link = matcher.group(1);
                                                text_ads.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Tapping opens the extracted link with ACTION_VIEW
                                                        // in whatever app handles it.
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                                    }
                                                });
                                                text_ads.setText(msg.replace(matcher.group(0), ""));
                                                // Linked announcements are green and tappable; plain
                                                // ones are yellow and have no click action.
                                                text_ads.setTextColor(0xFF00FF00);
                                            } else {
                                                text_ads.setText(msg);
                                                text_ads.setTextColor(0xFFFFFF00);
                                            }
                                            animator.addView(text_ads);
                                        }
                                    }

                                    // A single child stays in place; rotation starts only with two
                                    // or more, and only while the fragment is resumed, as a
                                    // later onResume loads and posts it again.
                                    if ( mess.size() > 1 && isResumed()){
                                        // post runs at once, so the first switch happens without a
                                        // delay. One left from an earlier load is removed first.
                                        handler.removeCallbacks(adsRunnable);
                                        handler.post(adsRunnable);
                                    }
                                    // The bottom panel appears only when at least one announcement
                                    // was loaded.
                                    bottomStatusLayout.setVisibility(View.VISIBLE);
                                }  else {
                                    bottomStatusLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }).start();

            // Проверка сообщений от биллинга
            VivatTV.BillingMessage billingMessage = callback.getvivat().getBillingMessage();
            // The message is marked read before the dialog shows, so a later onResume will not
            // show it again even if the dialog is dismissed without the button.
            if (billingMessage!= null && !billingMessage.isRead) {
                callback.getvivat().setAsReadBillingMessage();
                new AlertDialog.Builder(getActivity())
                        .setMessage(callback.getvivat().getBillingMessage().message)
                        .setPositiveButton("Инфомация прочитана", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The log call with code "4" and the message id is sent only when
                                // the user confirms with the button.
                                callback.getvivat().sendLog("4", callback.getvivat().getBillingMessage().id);
                            }
                        }).show();
            }

        }
    }


    /* ContextMenu */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the overflow menu from main_context_menu under a header title.
        getActivity().getMenuInflater().inflate(R.menu.main_context_menu, menu);
        menu.setHeaderTitle(getString(R.string.context_menu_preferences));
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids go to the activity the same way as button ids.
        callback.selectFragment(item.getItemId());
        return super.onContextItemSelected(item);
    }


    /* Runnable для рекламы */
    class AdsRunnable implements Runnable {

        @Override
        public void run() {
            // Advances to the next child and wraps to the first after the last.
            animator.showNext();
            // The next switch waits the displayed item's duration in seconds; for example, a
            // duration of 5 reschedules after 5000 ms. This self-posting loop runs until onPause
            // removes it.
            handler.postDelayed(adsRunnable,mess.get(animator.getDisplayedChild()).duration * 1000);
        }
    }


}
