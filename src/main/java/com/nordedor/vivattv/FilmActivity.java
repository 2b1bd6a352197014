/*
 * Lists the films of a TV service page by page, shows the chosen film's poster, rating and details
 * in a two-page pager, and lets the user search with filters, mark favorites, report problems and
 * send a stream to an external player. Network work runs in Runnables on one worker `thread`;
 * before a new one starts, the old one is interrupted if it is still alive. Workers call `vivat`
 * and post message codes to `handler`, whose MyHandlerCallback updates the views on the main
 * thread: 1 binds a loaded page, 2 launches playback from file urls, 3 fills the genre spinner,
 * and 4 redraws the list. LoadFilmList builds its request from state that the UI thread writes:
 * the paging window `startItem`/`countItem`, the selected filters, and the flags `searchFlag`,
 * `is_fav` and `listViewMoreLoading`. Genres and countries are loaded first, and filling the genre
 * spinner with them leads, through onItemSelected, to the film list load.
 */
package com.nordedor.vivattv;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilmActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Page size sent with each list request, and the step by which MyOnScrollListener moves
     * `startItem`.
     */
    final int COUNT_PER_PAGE = 20;
    Context context = this;
    /**
     * `startItem` is the 1-based position of the current page's first film within the whole
     * result, and `countItem` is the page size. `selectedField` is the position in
     * `search_fields_spinner`, which LoadFilmList reads as 0 film name, 1 actor, 2 director.
     * `ratingFrom`/`ratingTo` come from the rating dialog's 0..10 pickers, and clearSearchFields
     * resets them to 0 and 10.
     */
    int startItem = 1,
            selectedField,
            countItem = COUNT_PER_PAGE,
            ratingFrom, ratingTo;

    /**
     * `listViewMoreLoading` true means the scroll listener may start another page load.
     * `searchFlag` marks the search panel as open, so LoadFilmList sends the search filters.
     * `is_fav` asks the server for the favorites list instead of the full one.
     */
    boolean listViewMoreLoading = true,
            searchFlag = false,
            is_fav = false;

    VivatTV vivat;
    SharedPreferences preferences;
    /**
     * Last page the server returned. LoadFilmList assigns it on a worker thread, and the UI thread
     * reads it in the handler, fillItem, the play button and the scroll listener.
     */
    VivatTV.Films films;
    PagerAdapter pagerAdapter;
    MyFilmsListAdapter adapter;
    ProgressDialog pd;
    PopupWindow popupWindow;
    InterstitialAd my_interstitialAd;
    /**
     * Filter values kept by display name. Countries and genres are turned into server ids by
     * LoadFilmList. `selectedGenres` is sent even outside search, where it holds the genre picked
     * in `genre_spinner`.
     */
    ArrayList<String> selectedGenres = new ArrayList<>(),
            selectedCountries = new ArrayList<>(),
            selectedYears = new ArrayList<>();
    ViewPager pager;

    ListView listView;
    LinearLayout info_layout;
    LinearLayout search_layout;
    TextView header, year, genre,
            country, quality,
            duration, actor,
            director, description,
            pagecounter, ratingtext;
    TextView search_country_label, search_year_label,
            search_genre_label, search_rating_label;

    RatingBar rating;
    Spinner genre_spinner, search_fields_spinner;
    ImageView poster, film_warning_btn, play_btn, search_btn, fav_btn;
    EditText search_name;
    /**
     * Most recently started worker, kept so that the next start or a cancel can interrupt it.
     */
    Thread thread;

    /**
     * Created during construction on the main thread, so the messages posted by the workers are
     * handled on the UI thread, where views may be touched.
     */
    Handler handler = new Handler(new MyHandlerCallback());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film);
        ActionBar bar = getActionBar();
        if (bar != null) bar.hide();
        vivat = new VivatTV(this);
        vivat.initApi(true);
        // Opens the file named like the app's default settings file (package name plus
        // "_preferences"), where `video_zoom`, `show_popup` and `last_film_position` are read or
        // stored.
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        my_interstitialAd = new InterstitialAd(this);
        my_interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The interstitial is shown the moment it finishes loading. Loading is only requested in
        // onActivityResult, after the player returns.
        my_interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                my_interstitialAd.show();
                super.onAdLoaded();
            }
        });
        // Touches outside do not close the dialog, so it can only be cancelled with back.
        // Cancelling also interrupts the running worker.
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getResources().getString(R.string.progress_dialog_message));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.dismiss();
                if (thread != null && thread.isAlive()) thread.interrupt();
            }
        });
        // Shown right away for the first load. Message 1 dismisses it once a page is bound, and
        // each LoadFilmList shows it again.
        pd.show();
        // Both pages are inflated without a parent. MyPageAdapter attaches them to the pager when
        // it needs them.
        View infoView = getLayoutInflater().inflate(R.layout.film_info, null, false);
        View posterView = getLayoutInflater().inflate(R.layout.film_info_poster, null, false);
        poster = (ImageView) posterView.findViewById(R.id.film_info_poster_image);
        poster.setOnClickListener(this);

        rating = (RatingBar) posterView.findViewById(R.id.film_info_poster_ratingbar);
        ratingtext = (TextView) posterView.findViewById(R.id.film_info_poster_ratingtext);

        country = (TextView) infoView.findViewById(R.id.film_country);
        year = (TextView) infoView.findViewById(R.id.film_year);
        quality = (TextView) infoView.findViewById(R.id.film_quality);
        duration = (TextView) infoView.findViewById(R.id.film_duration);
        actor = (TextView) infoView.findViewById(R.id.film_actor);
        genre = (TextView) infoView.findViewById(R.id.film_genre);
        director = (TextView) infoView.findViewById(R.id.film_director);
        description = (TextView) infoView.findViewById(R.id.film_description);
        info_layout = (LinearLayout) findViewById(R.id.film_info_layout);
        // Kept invisible until message 1 has bound the first page and filled the details.
        info_layout.setVisibility(View.INVISIBLE);
        search_layout = (LinearLayout) findViewById(R.id.film_search_layout);
        search_layout.setVisibility(View.GONE);

        search_fields_spinner = (Spinner) search_layout.findViewById(R.id.film_search_spinner_by_fields);
        search_name = (EditText) search_layout.findViewById(R.id.film_search_name);
        // This local adapter, not the `adapter` field, holds the search-field choices. The
        // position picked in it becomes `selectedField` in onItemSelected.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.film_search_byfield));
        search_fields_spinner.setAdapter(adapter);
        search_fields_spinner.setOnItemSelectedListener(this);

        // Each filter has a button and a label, and both ids lead to the same case in onClick.
        search_layout.findViewById(R.id.film_search_clear_btn).setOnClickListener(this);
        search_layout.findViewById(R.id.film_search_search_btn).setOnClickListener(this);
        search_layout.findViewById(R.id.film_search_country_btn).setOnClickListener(this);
        search_layout.findViewById(R.id.film_search_year_btn).setOnClickListener(this);
        search_layout.findViewById(R.id.film_search_genre_btn).setOnClickListener(this);
        search_layout.findViewById(R.id.film_search_rating_btn).setOnClickListener(this);

        search_country_label = (TextView) search_layout.findViewById(R.id.film_search_country_label);
        search_country_label.setOnClickListener(this);
        search_year_label = (TextView) search_layout.findViewById(R.id.film_search_year_label);
        search_year_label.setOnClickListener(this);
        search_genre_label = (TextView) search_layout.findViewById(R.id.film_search_genre_label);
        search_genre_label.setOnClickListener(this);
        search_rating_label = (TextView) search_layout.findViewById(R.id.film_search_rating_label);
        search_rating_label.setOnClickListener(this);

        film_warning_btn = (ImageView) findViewById(R.id.film_warning_btn);
        film_warning_btn.setOnClickListener(this);
        play_btn = (ImageView) findViewById(R.id.film_play_btn);
        play_btn.setOnClickListener(this);
        search_btn = (ImageView) findViewById(R.id.film_search_btn);
        search_btn.setOnClickListener(this);
        fav_btn = (ImageView) findViewById(R.id.film_favorite_btn);
        fav_btn.setOnClickListener(this);
        header = (TextView) findViewById(R.id.film_header);
        pagecounter = (TextView) findViewById(R.id.film_search_pagecounter);
        genre_spinner = (Spinner) findViewById(R.id.film_genre_spinner);
        genre_spinner.setOnItemSelectedListener(this);
        listView = (ListView) findViewById(R.id.film_listview);
        listView.setOnItemClickListener(new MyOnItemClickListener());
        listView.setOnItemLongClickListener(new MyOnItemLongClickListener());
        listView.setOnScrollListener(new MyOnScrollListener());
        pager = (ViewPager) findViewById(R.id.film_viewpager);
        // Page 0 holds the poster and rating, page 1 the text details. A tap on the poster moves
        // to page 1.
        ArrayList<View> pagesList = new ArrayList<>();
        pagesList.add(posterView);
        pagesList.add(infoView);
        pagerAdapter = new MyPageAdapter(pagesList);
        pager.setAdapter(pagerAdapter);
        if (thread != null && thread.isAlive()) thread.interrupt();
        // Runs first because the genre spinner and the country and genre dialogs read
        // `vivat.genreArray` and `vivat.countriesArray`. Its message 3 fills the spinner, and the
        // spinner's selection then starts the first LoadFilmList.
        thread = new Thread(new LoadGenresAndCountries());
        thread.start();
        popupWindow = new PopupWindow(context);
    }


    @Override
    protected void onDestroy() {
        pd.dismiss();
        if (popupWindow != null) popupWindow.dismiss();
        // A loader still running is stopped, so it reports nothing to the closed screen.
        if (thread != null && thread.isAlive()) thread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vivat.initApi();
    }

    /**
     * One dispatcher for every clickable view, by id. Cases without a `break` between them share
     * one body for a filter button and its label.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.film_warning_btn:
                // Lets the user pick one problem from a string array. It is sent with the film as
                // "(year) title", taken from the views fillItem filled, so for a 2010 film it
                // reads "(2010) " plus the header text.
                final String[] problems = getResources().getStringArray(R.array.problems);
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.problem) + header.getText())
                        .setItems(problems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                vivat.filmFeedBack("(" + year.getText().toString() + ") " + header.getText().toString(), problems[which]);
                                Toast.makeText(context, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.vivat_cancel_button_dialog), null)
                        .show();
                break;

            case R.id.film_info_poster_image:
                // Moves to the info page only when both pager pages are attached as children.
                if (pager != null && pager.getChildCount() == 2)
                    pager.setCurrentItem(1, true);
                break;
            case R.id.film_play_btn:
                // fillItem stored the shown film's id as an Integer tag. The loop finds that film
                // on the current page by comparing ids as strings (tag 42 matches id "42"). If it
                // is not found, `n` stays -1 and the parental check is skipped.
                final int id = (Integer) view.getTag();
                int n = -1;
                for (int i = 0; i < films.movie_list.size(); i++)
                    if (films.movie_list.get(i).id.equals(String.valueOf(id))) {
                        n = i;
                        break;
                    }
                // With an empty result (`total_count` 0) the play button does nothing.
                if (films.total_count > 0) {
                    // Parental-locked films ask for the lock code first
                    if (n > -1 && films.movie_list.get(n).parent.equals("1")) {
                        final EditText editText = new EditText(this);
                        editText.setHint(getResources().getString(R.string.enter_password_label));
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        editText.setGravity(Gravity.CENTER_HORIZONTAL);
                        editText.setSingleLine();
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                        new AlertDialog.Builder(this)
                                .setTitle(getResources().getString(R.string.warning_title_label))
                                .setCancelable(false)
                                .setMessage(getResources().getString(R.string.enter_password_message))
                                .setView(editText)
                                .setPositiveButton(getResources().getString(R.string.vivat_ok_button_dialog), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Only a code equal to `vivat.getParent_lock_code()`
                                        // starts the file lookup. Any other input just shows a
                                        // toast, and the dialog closes.
                                        if (editText.getText().toString().equals(vivat.getParent_lock_code())) {
                                            if (thread != null && thread.isAlive()) thread.interrupt();
                                            thread = new Thread(new LoadFilmFilesList(id));
                                            thread.start();
                                        } else {
                                            Toast.makeText(FilmActivity.this, getResources().getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.vivat_cancel_button_dialog), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else {
                        // Films that are not locked go straight to the file lookup. The worker's
                        // result reaches the user through message 2.
                        if (thread != null && thread.isAlive()) thread.interrupt();
                        thread = new Thread(new LoadFilmFilesList(id));
                        thread.start();
                    }
                }
                break;
            case R.id.film_favorite_btn:
                // Switching between the full list and favorites drops all filters and returns to
                // item 1. Message 1 updates the star icon after the load.
                clearSearchFields();
                is_fav = !is_fav;
                if (thread != null && thread.isAlive()) thread.interrupt();
                thread = new Thread(new LoadFilmList());
                thread.start();
                break;
            case R.id.film_search_btn:
                clearSearchFields();
                // While the panel is open, the same button works as back. onBackPressed closes the
                // panel and reloads the normal list.
                if (searchFlag) onBackPressed();
                else {
                    // Hides the film actions and details while the search form is shown.
                    // onBackPressed restores them.
                    film_warning_btn.setVisibility(View.GONE);
                    play_btn.setVisibility(View.GONE);
                    search_btn.setImageResource(R.drawable.ic_action_undo);
                    fav_btn.setVisibility(View.GONE);
                    info_layout.setVisibility(View.GONE);
                    search_layout.setVisibility(View.VISIBLE);
                    header.setText(getString(R.string.search));
                    searchFlag = true;
                }
                break;
            case R.id.film_search_search_btn:
                // Closes the form and loads from the first result. LoadFilmList sees `searchFlag`
                // still true and adds the filters.
                search_layout.setVisibility(View.GONE);
                info_layout.setVisibility(View.VISIBLE);
                startItem = 1;
                if (thread != null && thread.isAlive()) thread.interrupt();
                thread = new Thread(new LoadFilmList());
                thread.start();
                break;
            case R.id.film_search_clear_btn:
                clearSearchFields();
                break;
            case R.id.film_search_country_btn:
            case R.id.film_search_country_label:
                // Each opening starts from an empty selection. A null checked-items array shows
                // every country unchecked, to match.
                selectedCountries.clear();
                search_country_label.setText("");
                final String[] countryNames = vivat.countriesArray;
                AlertDialog.OnMultiChoiceClickListener countryCallBack = new AlertDialog.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // A checked name is added to the list and appended to the label,
                        // comma-separated after the first. An unchecked name is removed from the
                        // list.
                        if (isChecked) {
                            if (search_country_label.length() == 0)
                                search_country_label.setText(countryNames[which]);
                            else
                                search_country_label.append(", " + countryNames[which]);
                            selectedCountries.add(countryNames[which]);
                        } else
                            selectedCountries.remove(countryNames[which]);
                    }
                };
                new AlertDialog.Builder(context)
                        .setMultiChoiceItems(countryNames, null, countryCallBack)
                        .setNegativeButton(getResources().getString(R.string.vivat_ok_button_dialog), null)
                        .show();
                break;
            case R.id.film_search_year_btn:
            case R.id.film_search_year_label:
                selectedYears.clear();
                search_year_label.setText("");
                // One hundred years counting down from 2015: index 0 is "2015" and index 99 is
                // 2015 - 99 = 1916. The strings are sent to the server as they are, not as ids.
                final String[] yearNames = new String[100];
                for (int i = 0; i < 100; i++)
                    yearNames[i] = String.valueOf(2015 - i);
                AlertDialog.OnMultiChoiceClickListener yearCallBack = new AlertDialog.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            if (search_year_label.length() == 0)
                                search_year_label.setText(yearNames[which]);
                            else
                                search_year_label.append(", " + yearNames[which]);
                            selectedYears.add(yearNames[which]);
                        } else
                            selectedYears.remove(yearNames[which]);
                    }
                };
                new AlertDialog.Builder(context)
                        .setMultiChoiceItems(yearNames, null, yearCallBack)
                        .setNegativeButton(getResources().getString(R.string.vivat_ok_button_dialog), null)
                        .show();
                break;
            case R.id.film_search_rating_btn:
            case R.id.film_search_rating_label:
                search_rating_label.setText("");
                // Both pickers cover 0..10, defaulting to the full range 0 to 10.
                View ratingView = getLayoutInflater().inflate(R.layout.film_select_rating_dialog, null, false);
                final NumberPicker ratingFromPicker = (NumberPicker) ratingView.findViewById(R.id.film_search_rating_from);
                ratingFromPicker.setMaxValue(10);
                ratingFromPicker.setMinValue(0);
                ratingFromPicker.setValue(0);
                final NumberPicker ratingToPicker = (NumberPicker) ratingView.findViewById(R.id.film_search_rating_to);
                ratingToPicker.setMaxValue(10);
                ratingToPicker.setMinValue(0);
                ratingToPicker.setValue(10);
                new AlertDialog.Builder(context)
                        .setView(ratingView)
                        .setNegativeButton(getResources().getString(R.string.vivat_ok_button_dialog), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ratingFrom = ratingFromPicker.getValue();
                                ratingTo = ratingToPicker.getValue();
                                search_rating_label.setText(getString(R.string.rating_from) + ratingFrom + getString(R.string.rating_to) + ratingTo);
                            }
                        })
                        .show();
                break;
            case R.id.film_search_genre_btn:
            case R.id.film_search_genre_label:
                // Starts with no genres selected. If nothing is checked, LoadFilmList sends an
                // empty `genres_id_list`.
                selectedGenres.clear();
                search_genre_label.setText("");
                final String[] genreNames = vivat.genreArray;
                AlertDialog.OnMultiChoiceClickListener genreCallBack = new AlertDialog.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            if (search_genre_label.length() == 0)
                                search_genre_label.setText(genreNames[which]);
                            else
                                search_genre_label.append(", " + genreNames[which]);
                            selectedGenres.add(genreNames[which]);
                        } else
                            selectedGenres.remove(genreNames[which]);
                    }
                };
                new AlertDialog.Builder(context)
                        .setMultiChoiceItems(genreNames, null, genreCallBack)
                        .setNegativeButton(getResources().getString(R.string.vivat_ok_button_dialog), null)
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Resets paging to item 1 and every filter to its neutral value: rating 0..10, no countries,
     * years or typed text. The genre list is reset to one fixed name, which LoadFilmList looks up
     * in `vivat.genreIndexes` like any other genre. Callers run it before starting a new list.
     */
    void clearSearchFields() {
        startItem = 1;
        ratingFrom = 0;
        ratingTo = 10;
        search_name.setText("");
        search_rating_label.setText("");
        selectedCountries.clear();
        search_country_label.setText("");
        selectedYears.clear();
        search_year_label.setText("");
        selectedGenres.clear();
        selectedGenres.add("Все жанры");
        search_genre_label.setText("");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Picking a genre from the top spinner resets the filters and reloads from item 1 with
        // just that genre.
        if (parent.getId() == R.id.film_genre_spinner) {
            clearSearchFields();
            // Removes the fixed name clearSearchFields added, so only the spinner's choice is
            // sent.
            selectedGenres.clear();
            String name = (String) parent.getAdapter().getItem(position);
            selectedGenres.add(name);
            if (thread != null && thread.isAlive()) thread.interrupt();
            thread = new Thread(new LoadFilmList());
            thread.start();
        } else if (parent.getId() == R.id.film_search_spinner_by_fields) {
            // The search-field spinner only records which request key the typed text will go
            // under.
            selectedField = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Starts the external player named by `MainActivity.mxplayer_package` and `mxplayer_classname`
     * with an HLS stream. `video_zoom` is stored as a string and parsed with `Integer.valueOf`,
     * default "1". Request code 1971 is what onActivityResult checks before asking for an ad.
     */
    public void callPlayer(String url, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // "<!>" in the stream url is a placeholder for the device token
        intent.setDataAndType(Uri.parse(url.replace("<!>", vivat.getDevice_token())), "application/x-mpegURL");
        // Setting both the package and the class name makes this an explicit intent to that
        // player, not a chooser.
        intent.setPackage(MainActivity.mxplayer_package);
        intent.setClassName(MainActivity.mxplayer_package, MainActivity.mxplayer_classname);
        intent.putExtra("decode_mode", 2);
        intent.putExtra("title", name);
        intent.putExtra("secure_uri", true);
        intent.putExtra("video_zoom", Integer.valueOf(preferences.getString("video_zoom", "1")));
        startActivityForResult(intent, 1971);
    }

    /**
     * Loads the genre and country tables into `vivat` on a worker thread. Only full success sends
     * message 3. On any exception it only logs, and the genre spinner stays unfilled.
     */
    class LoadGenresAndCountries implements Runnable {
        @Override
        public void run() {
            try {
                vivat.getGenresList();
                vivat.getCountriesList();
                handler.sendEmptyMessage(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one page of films for the current mode: the spinner genre, the search filters or
     * favorites. It stores the page in `films` and posts message 1.
     */
    class LoadFilmList implements Runnable {

        // Every load, not only a page load from MyOnScrollListener, blocks paging until message 1
        // has bound its page, since startItem and films change before then.
        LoadFilmList() {
            listViewMoreLoading = false;
        }

        @Override
        public void run() {
            // The worker cannot touch views, so the dialog is shown through the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.show();
                }
            });
            try {
                JSONObject input = new JSONObject();
                String list = "";
                // Only one of the three text keys is sent, chosen by `selectedField`. The text is
                // sent even when empty.
                if (searchFlag) {
                    if (selectedField == 0) {
                        input.put("film_name", search_name.getText().toString());
                    }
                    if (selectedField == 1) {
                        input.put("actor_name", search_name.getText().toString());
                    }
                    if (selectedField == 2) {
                        input.put("director_name", search_name.getText().toString());
                    }
                    // Sends server ids, not names. Each selected country name is looked up in
                    // countryIndexes and the ids are joined with commas, for example "3,7". No
                    // selection sends an empty string.
                    for (int i = 0; i < selectedCountries.size(); i++) {
                        list += (i == 0 ?
                                vivat.countryIndexes.get(selectedCountries.get(i)) :
                                "," + vivat.countryIndexes.get(selectedCountries.get(i)));
                    }
                    input.put("countries_id_list", list);
                    list = "";
                    // Years are already the values to send, joined the same way, for example
                    // "2014,2012".
                    for (int i = 0; i < selectedYears.size(); i++) {
                        list += (i == 0 ?
                                selectedYears.get(i) :
                                "," + selectedYears.get(i));
                    }
                    input.put("years_list", list);
                    // Search requests also carry the rating range, 0 and 10 unless the rating
                    // dialog changed it.
                    input.put("rating_min", ratingFrom);
                    input.put("rating_max", ratingTo);
                }
                // Genre ids are sent in every mode. The spinner genre or the search genres are
                // looked up in `vivat.genreIndexes` and comma-joined; if the lookup gives 5 and 9,
                // the value is "5,9".
                list = "";
                for (int i = 0; i < selectedGenres.size(); i++) {
                    list += (i == 0 ?
                            vivat.genreIndexes.get(selectedGenres.get(i)) :
                            "," + vivat.genreIndexes.get(selectedGenres.get(i)));
                }
                input.put("genres_id_list", list);
                // The request body is the JSON text. Paging goes as `startItem` and `countItem`,
                // and `is_fav` selects favorites. The result replaces `films` before message 1
                // reads it.
                films = vivat.getFilmsList(input.toString(), startItem, countItem, is_fav);
                handler.sendEmptyMessage(1);
            } catch (IOException | JSONException | JsonParseException e) {
                e.printStackTrace();
                // The page on screen stays: paging goes on from it and the dialog goes away.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scroll listener moved `startItem` before this load started. Taking
                        // it back from `films.start_item` realigns paging with the page still
                        // shown; for example, after a failed step from 21 to 41 it goes back to
                        // the start item stored in `films`.
                        if (films != null) startItem = films.start_item;
                        listViewMoreLoading = true;
                        pd.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Looks up the playable files of one film by numeric id. `vivat` receives the handler itself,
     * and case 2 of MyHandlerCallback turns a bundle of `urls` and `names` into a player launch.
     */
    class LoadFilmFilesList implements Runnable {
        int id;

        public LoadFilmFilesList(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            try {
                vivat.getFilmFilesList(id, handler);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row adapter for one page of films. It inflates the given row layout once per recycled view
     * and keeps the lookups in a holder stored as the view's tag.
     */
    class MyFilmsListAdapter extends ArrayAdapter<VivatTV.Films.MovieList> {

        int resource;

        public MyFilmsListAdapter(Context context, int resource, List<VivatTV.Films.MovieList> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MyViewHolder mViewHolder;

            if (view == null) {
                mViewHolder = new MyViewHolder();
                view = getLayoutInflater().inflate(resource, parent, false);
                mViewHolder.name = (TextView) view.findViewById(R.id.film_item_name);
                mViewHolder.year = (TextView) view.findViewById(R.id.film_item_year);
                mViewHolder.country = (ImageView) view.findViewById(R.id.film_item_flag);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (MyViewHolder) view.getTag();
            }
            // Favorite rows (`favorite` equal to "1") are drawn green, all others white. The color
            // is set on every bind because recycled views keep the last row's color.
            if (getItem(position).favorite.equals("1"))
                mViewHolder.name.setTextColor(Color.GREEN);
            else
                mViewHolder.name.setTextColor(Color.WHITE);
            mViewHolder.name.setText(Html.fromHtml(getItem(position).name));
            mViewHolder.year.setText(getItem(position).year);
            // The flag drawable is found by name from the two-letter country code, so "DE" becomes
            // `flag_de`. An unknown name makes `getIdentifier` return 0, which leaves the flag
            // empty.
            String filename = "flag_"+getItem(position).country_2code.toLowerCase();
            try {
                mViewHolder.country.setImageResource(getResources().getIdentifier(filename, "drawable", getPackageName()));
            } catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }

        class MyViewHolder {
            TextView name, year;
            ImageView country;
        }

    }

    /**
     * Shows the film at `position` of the current page in the header, the rating page and the info
     * page, and remembers that position in preferences. A NullPointerException, for example when
     * `films` is not loaded yet, or an OutOfMemoryError from the image is only logged, leaving the
     * fields filled so far.
     */
    void fillItem(int position) {
        try {
            play_btn.setVisibility(View.VISIBLE);
            film_warning_btn.setVisibility(View.VISIBLE);
            // Shows the total and the visible range. With 57 found, `startItem` 41 and 17 rows, it
            // reads 41 to 41 + 17 - 1 = 57.
            pagecounter.setText(getString(R.string.found) + films.total_count + getString(R.string.found_from) + startItem + getString(R.string.found_to) + (startItem + listView.getCount() - 1));
            header.setText(Html.fromHtml(films.movie_list.get(position).name));
            // The id tag is what the play button's case in onClick reads back to pick the film.
            play_btn.setTag(Integer.valueOf(films.movie_list.get(position).id));
            // The rating is a numeric string and is halved for the bar, so "7.4" shows as 3.7. The
            // text keeps the original value.
            rating.setRating(Float.valueOf(films.movie_list.get(position).rating) / 2);
            ratingtext.setText(films.movie_list.get(position).rating);
            country.setText(films.movie_list.get(position).country);
            year.setText(films.movie_list.get(position).year);
            // Quality codes 1 to 4 map to labels. Any other code leaves the previous film's label
            // in place.
            switch (films.movie_list.get(position).quality) {
                case "1":
                    quality.setText("LQ");
                    break;
                case "2":
                    quality.setText("SD");
                    break;
                case "3":
                    quality.setText("HD 720");
                    break;
                case "4":
                    quality.setText("HD 1080");
                    break;
                default:
                    break;
            }
            duration.setText(films.movie_list.get(position).longtime + " min");
            genre.setText(films.movie_list.get(position).genres);
            director.setText(films.movie_list.get(position).director);
            actor.setText(films.movie_list.get(position).actors);
            // Picasso loads the poster without using its memory cache. An empty url clears the
            // image, so an old poster is not left showing.
            if (!films.movie_list.get(position).poster_url.isEmpty())
                Picasso.with(context).load(films.movie_list.get(position).poster_url).skipMemoryCache().into(poster);
            else
                poster.setImageBitmap(null);
            description.setText(Html.fromHtml(films.movie_list.get(position).description));
            preferences.edit().putInt("last_film_position", position).apply();
        } catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs each worker result on the UI thread, chosen by message code. Codes 1 to 3 report
     * handled, while 4 and unknown codes return false.
     */
    class MyHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message m) {
            boolean handled = true;
            switch (m.what) {
                case 1:
                    // A null `films` means no page has loaded yet, so nothing changes.
                    if (films != null) {
                        // An empty normal or search result returns before binding, keeping the old
                        // list. OK starts another load: onBackPressed when searching, otherwise
                        // the spinner goes back to its first genre.
                        if (films.total_count == 0 && !is_fav) {
                            new AlertDialog.Builder(context)
                                    .setMessage(getString(R.string.found_zero))
                                    .setNeutralButton(getResources().getString(R.string.vivat_ok_button_dialog), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (searchFlag) onBackPressed();
                                            else genre_spinner.setSelection(0);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        } else if (films.is_favorite == 0 && is_fav) {
                            new AlertDialog.Builder(context)
                                    .setMessage(getString(R.string.empty_favorites))
                                    .setNeutralButton(getResources().getString(R.string.vivat_ok_button_dialog), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // With `is_fav` set and no favorites, onBackPressed
                                            // clears `is_fav` and reloads the full list.
                                            onBackPressed();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        } else {
                            // The star icon follows the mode actually loaded.
                            if (is_fav) fav_btn.setImageResource(R.drawable.ic_action_important);
                            else fav_btn.setImageResource(R.drawable.ic_action_not_important);
                        }
                        play_btn.setVisibility(View.VISIBLE);
                        poster.setImageBitmap(null);
                        // Each page gets a fresh adapter over `films.movie_list`. The list is
                        // scrolled to its first row and that film fills the details.
                        adapter = new MyFilmsListAdapter(context, R.layout.film_listview_item, films.movie_list);
                        listView.setAdapter(adapter);
                        listView.setSelection(0);
                        fillItem(0);
                        pd.dismiss();
                        // Re-enables paging now that the new page is bound. LoadFilmList cleared
                        // this flag when the load was started.
                        listViewMoreLoading = true;
                        info_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    // Two or more files open a picker by name, one file plays right away, and an
                    // empty array does nothing.
                    if (m.getData() != null) {
                        final Bundle data = m.getData();
                        final String[] urls = data.getStringArray("urls");
                        final String[] names = data.getStringArray("names");
                        if (urls.length > 1) {
                            new AlertDialog.Builder(context)
                                    .setItems(names, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // "[stb_token]" is replaced here, and callPlayer then
                                            // replaces "<!>", so both token markers are filled
                                            // before the player starts.
                                            callPlayer(urls[which].replace("[stb_token]", vivat.getDevice_token()), names[which]);
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else if (urls.length == 1) {
                            callPlayer(urls[0].replace("[stb_token]", vivat.getDevice_token()), names[0]);
                        }
                    }
                    break;
                case 3:
                    // Fills the genre spinner from `vivat.genreArray`. Selecting entry 0 goes to
                    // onItemSelected, which loads that genre's films.
                    ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, vivat.genreArray);
                    genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    genre_spinner.setAdapter(genreAdapter);
                    genre_spinner.setSelection(0);
                    break;
                case 4:
                    // Redraws the rows after a favorite change, so the toggled row gets its new
                    // color.
                    adapter.notifyDataSetChanged();
                    handled = false;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

    }

    @Override
    public void onBackPressed() {
        if (searchFlag) {
            searchFlag = false;
            search_btn.setImageResource(R.drawable.ic_action_search);
            fav_btn.setVisibility(View.VISIBLE);
            info_layout.setVisibility(View.VISIBLE);
            search_layout.setVisibility(View.GONE);
            film_warning_btn.setVisibility(View.VISIBLE);
            clearSearchFields();
            if (thread != null && thread.isAlive()) thread.interrupt();
            thread = new Thread(new LoadFilmList());
            thread.start();
        } else if (is_fav) {
            is_fav = false;
            fav_btn.setImageResource(R.drawable.ic_action_not_important);
            if (thread != null && thread.isAlive()) thread.interrupt();
            thread = new Thread(new LoadFilmList());
            thread.start();
        } else super.onBackPressed();
    }

    class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap only changes the details shown. The page and paging state stay as they are.
            fillItem(position);
        }

    }

    class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press flips the row's `favorite` between "1" and "0" in the page data at once.
            // SetFavoriteFilm then sends the new value, and message 4 redraws the list.
            if (thread != null && thread.isAlive()) thread.interrupt();
            String is_favorite = adapter.getItem(position).favorite.equals("1") ? "0" : "1";
            adapter.getItem(position).favorite = is_favorite;
            thread = new Thread(new SetFavoriteFilm(adapter.getItem(position).id, is_favorite));
            thread.start();
            return false;
        }

    }

    /**
     * Turns scrolling into page loads: the bottom row loads the next page and the top row the
     * previous one. `hasScrolled` and `prevFirstVisibleItem` keep a fresh page from paging back at
     * once.
     */
    class MyOnScrollListener implements AbsListView.OnScrollListener {

        volatile boolean hasScrolled = false;
        volatile int prevFirstVisibleItem = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Paging only applies when the page holds fewer rows than the whole result. For
            // example, 57 found with 20 rows shown.
            if (films != null && totalItemCount != films.total_count) {
                if (listViewMoreLoading && totalItemCount > 0) {
                    // Reached the bottom: load the next page
                    if (firstVisibleItem + visibleItemCount == totalItemCount && startItem + countItem <= films.total_count) {
                        // Blocks more loads until message 1 rebinds. A next page exists while
                        // `startItem + countItem` is at most the total: with 57 found, 21 steps to
                        // 41, but 41 + 20 = 61 > 57 stops there.
                        listViewMoreLoading = false;
                        hasScrolled = false;
                        startItem += countItem;
                        if (thread != null && thread.isAlive()) thread.interrupt();
                        thread = new Thread(new LoadFilmList());
                        thread.start();
                        prevFirstVisibleItem = 0;
                    }
                    // Scrolled back to the top: load the previous page
                    if (firstVisibleItem == 0 && startItem > countItem && hasScrolled) {
                        // Going back needs `startItem` above one page and an upward scroll. From
                        // 41 it steps to 21, and values below 1 are clamped to 1.
                        listViewMoreLoading = false;
                        hasScrolled = false;
                        startItem -= countItem;
                        if (startItem < 1) startItem = 1;
                        if (thread != null && thread.isAlive()) thread.interrupt();
                        thread = new Thread(new LoadFilmList());
                        thread.start();
                    }
                }
                // Sets `hasScrolled` only when the first visible row moves up to row 2 from
                // further down. A page just bound at row 0 therefore cannot trigger the
                // previous-page load by itself.
                if (firstVisibleItem == 2 && prevFirstVisibleItem > firstVisibleItem) hasScrolled = true;
                prevFirstVisibleItem = firstVisibleItem;
            }
        }

    }

    /**
     * Stores one film's favorite flag ("1" or "0") on the server from a worker thread. On success
     * it posts message 4, and an IOException is only logged.
     */
    class SetFavoriteFilm implements Runnable {

        String id, isfav;

        public SetFavoriteFilm(String id, String isfav) {
            this.id = id;
            this.isfav = isfav;
        }

        @Override
        public void run() {
            if (vivat != null) {
                try {
                    vivat.setFilmIsFavorite(id, isfav);
                    handler.sendEmptyMessage(4);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serves the two prebuilt views as pager pages. The page count is the number of views, and the
     * same view objects are reused each time.
     */
    class MyPageAdapter extends PagerAdapter {

        ArrayList<View> pages = new ArrayList<>();

        public MyPageAdapter(ArrayList<View> pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pages.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the view itself, so identity comparison
            // matches a page to its view.
            return view.equals(object);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the player returns, an ad is requested only if `vivat` allows ads. The listener
        // set in onCreate shows it once loaded.
        if (requestCode == 1971 && vivat.is_show_google_ads()) {
            AdRequest.Builder advRequest = new AdRequest.Builder();
            my_interstitialAd.loadAd(advRequest.build());
        }
        // The info popup appears after any returned activity until the user picks "don't show
        // more", which stores `show_popup` as false. The positive button opens the FAQ page in a
        // browser.
        if (preferences.getBoolean("show_popup", true))
            new AlertDialog.Builder(context)
                    .setView(getLayoutInflater().inflate(R.layout.popup, null, false))
                    .setNeutralButton(getResources().getString(R.string.vivat_cancel_button_dialog), null)
                    .setNegativeButton(getString(R.string.dont_show_more), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            preferences.edit().putBoolean("show_popup", false).apply();
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.read_faq), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tv-service.example/support/faq")));
                        }
                    })
                    .show();
    }
}
