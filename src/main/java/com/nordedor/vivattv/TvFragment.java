/*
 * Shows the TV channel screen: a side drawer with the channel list, a horizontal logo gallery, a
 * detail pane with Archive, Program and Information tabs, and launches of live or archive streams
 * in an external video player. All channel and guide data comes from the host activity's VivatTV
 * object, reached through OnSelectedFragmentListener. Worker threads call prepareChannelList or
 * prepareEPG on it, then post to the UI thread, which copies getChannel_lists, getEpg_lists and
 * getEpg_arc_lists into this fragment's lists and adapters. Selection and menu state live in
 * shared preferences (last_view_channel_index, is_arch, last_arch_position, menu_*) and are read
 * back each time the list is refilled. onAttach must run before onCreateView, because the callback
 * is used there, and onCreateView builds the views and progressDialog that every click handler
 * relies on.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the channel ListView, the play button, the channel logo, the
 * detail star and each row's star. It also holds the adapters and the per-channel state that those
 * handlers read through view tags.
 */
public class TvFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Contract the host activity must implement; onAttach casts to it and throws if the cast
     * fails. getvivat supplies the data object used on every load, and sendLog is called with "1"
     * and the channel id before live playback starts.
     */
    public interface OnSelectedFragmentListener {
        VivatTV getvivat();
        void sendLog(String type, String ch_id);
        void selectFragment(int index);
    }

    /**
     * Drawer holding the channel list; setItemData closes it on each selection, and
     * fillChannelList may open it after a load.
     */
    DrawerLayout drawer;
    LinearLayout drawer_main_layout;

    ListView channels;
    TVChannelsListAdapter adapter;
    /**
     * Channel list behind both the ListView adapter and the gallery adapter. fillChannelList
     * replaces it with a new copy, so positions stored in view tags always index the current
     * instance.
     */
    ArrayList<VivatTV.Channel_list> arrayList = new ArrayList<VivatTV.Channel_list>();

    ImageView btn_Fav;
    ImageView btn_Arc;
    ImageView btn_Lock;

    ImageView tvchannel_btn_play;

    TextView channel_name;
    TextView channel_description;
    ImageView channel_logo;

    TabHost tabHost;
    TabHost.TabSpec tabArchive;
    TabHost.TabSpec tabProgram;
    TabHost.TabSpec tabInformation;

    ListView epg_listView;
    ListView epg_listView_arc;

    RecyclerView recycler;

    TextView epg_listView_header;
    TextView epg_listView_arc_header;

    /**
     * epg_adapter and epg_arc_adapter are built over these two lists, so clearing a list here
     * empties its adapter and the adapter's addAll refills the same list.
     */
    ArrayList<VivatTV.EPG_list> epgArrayList = new ArrayList<VivatTV.EPG_list>();
    ArrayList<VivatTV.EPG_list> epg_arcArrayList = new ArrayList<VivatTV.EPG_list>();

    EpgAdapter epg_adapter;
    EpgAdapter epg_arc_adapter;

    SharedPreferences preferences;

    OnSelectedFragmentListener callback;

    Context context;

    MyRecyclerAdapter myRecyclerAdapter;

    /**
     * Genre display names. The genre dialog shows values() in iteration order and maps the picked
     * index back through the same order.
     */
    Map<String, String> genres_list;
    CheckBox action_favorites;
    TextView action_genre_text;
    /**
     * Genre argument passed to every prepareChannelList call. It stays null unless it is restored
     * from preferences or picked in the genre dialog.
     */
    String is_genre_arg;
    /**
     * Created and shown in onCreateView, shown again before each reload, and only hidden between
     * loads (fillEPGList hides it). It is dismissed in onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * True only until the first successful load in onCreateView, so the drawer opens automatically
     * once per view creation, and only if slider_show allows it.
     */
    boolean first_open_drawer;

    /**
     * Interstitial requested in onActivityResult and shown by its listener as soon as it has
     * loaded.
     */
    InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Because the listener below calls show() from onAdLoaded, every successful loadAd call
        // leads straight to the ad being displayed.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    //Получение результата из MX Player
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode, resultCode and data are ignored. Any result delivered here requests an
        // interstitial, but only while VivatTV reports that ads are enabled.
        if (callback.getvivat().is_show_google_ads()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for Picasso in setItemData and for the Picasso builder in MyRecyclerAdapter.
        context = activity;
        try {
            // Rethrows with a clearer message, so a host that lacks the interface fails at attach
            // time instead of at the first getvivat call.
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }

    @Override
    public void onDestroy() {
        // dismiss, not hide, because the fragment is going away; between loads the dialog is only
        // hidden so it can be shown again.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls initApi on VivatTV each time the fragment resumes, before the user can trigger any
        // load from this screen.
        callback.getvivat().initApi();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps in the channel ListView and in the logo gallery (through MyOnClickListener, with a
        // null parent) both arrive here. Only position is used, so a null parent is fine.
        progressDialog.show();
        // Saves the channel's numeric id and list position, and clears the archive state so the
        // new channel opens on the Program tab with its archive scrolled to the end. The id is
        // parsed with Integer.valueOf, so an id that is not numeric throws here.
        preferences.edit()
                .putInt("last_view_channel_index", Integer.valueOf(arrayList.get(position).id))
                .putInt("last_view_index", position)
                .remove("last_arch_position")
                .remove("is_arch")
                .apply();
        // autoPlay is true, so a tap can start playback when the autoplay preference is on. The
        // progress dialog shown above is hidden when fillEPGList finishes.
        setItemData(position, true);
    }

    /**
     * Plays a live channel. is_locked "1" first asks for the parent code; any other value goes
     * straight to the player.
     */
    private void callMXPlayer(final String url_, final String id, final String channel_name, final String is_locked){
        // The "<!>" marker in the stream URL is replaced with the device token before the lock
        // check, so the recursive call below gets the finished URL.
        final String url = url_.replace("<!>", callback.getvivat().getDevice_token());
        // Locked flow: the numeric code is compared with getParent_lock_code. A match calls this
        // method again with "0" so the prompt is skipped; a mismatch only shows a toast, and
        // Cancel closes the dialog without playing.
        if (is_locked.equals("1")){
            final EditText editText = new EditText(getActivity());
            editText.setHint(getResources().getString(R.string.enter_password_label));
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
            editText.setSingleLine();
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.warning_title_label))
            .setCancelable(false).setMessage(getResources().getString(R.string.enter_password_message))
                    .setView(editText)
                    .setPositiveButton(getResources()
                    .getString(R.string.vivat_ok_button_dialog), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    // Exact string comparison, so an empty entry matches only an empty stored
                    // code.
                    if (editText.getText().toString().equals(callback.getvivat().getParent_lock_code())) {
                        callMXPlayer(url, id, channel_name, "0");
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton(getResources().getString(R.string.vivat_cancel_button_dialog), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.cancel();
                }
            }).show();
        } else {
            // Playback requires mxplayer_installed_version to be set; otherwise a toast is the
            // only result.
            if (MainActivity.mxplayer_installed_version != null) {
                Intent intent = new Intent(getActivity(), BgRadioService.class);
                getActivity().stopService(intent);
                // The background radio service has already been stopped above; the thread then
                // sends an explicit ACTION_VIEW intent with the HLS MIME type to the player's
                // package and class.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "application/x-mpegURL");
                        intent.setPackage(MainActivity.mxplayer_package);
                        intent.setClassName(MainActivity.mxplayer_package, MainActivity.mxplayer_classname);
                        intent.putExtra("decode_mode", 2);
                        intent.putExtra("title", channel_name);
                        intent.putExtra("secure_uri", true);
                        // video_zoom is stored as a string preference (default "1") and parsed
                        // here, so a value that is not numeric throws NumberFormatException on
                        // this thread.
                        intent.putExtra("video_zoom", Integer.valueOf(preferences.getString("video_zoom", "1")));
                        // Started through the activity with request code 1001; the result comes
                        // back through onActivityResult, which may request an ad.
                        getActivity().startActivityForResult(intent, 1001);
                    }
                });
                thread.start();
            } else {
                Toast.makeText(getActivity(), "MXPlayer is not installed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows channel position in the detail pane, list and gallery. position must be a valid index
     * into arrayList. autoPlay is false when restoring the last channel, so opening the screen
     * never starts playback on its own.
     */
    private void setItemData(int position, boolean autoPlay) {
        String url = arrayList.get(position).url;
        channel_name.setText(arrayList.get(position).name);
        channel_description.setText(arrayList.get(position).description);
        Picasso.with(context).load(arrayList.get(position).logo_url).noFade().
                resize(165, 165).into(channel_logo);
        // Tabs are rebuilt for each channel. When is_arc is "2" the order is Archive, Program,
        // Information; otherwise it is Program, Information.
        tabHost.clearAllTabs();
        // Example: is_arc "2" with is_arch unset reads false, so setCurrentTab(1) selects Program.
        // After is_arch is set true, index 0 selects Archive.
        if (arrayList.get(position).is_arc.equals("2")) {
            tabHost.addTab(tabArchive);
            tabHost.addTab(tabProgram);
            tabHost.setCurrentTab(preferences.getBoolean("is_arch", false) ? 0 : 1);
        } else {
            tabHost.addTab(tabProgram);
        }
        tabHost.addTab(tabInformation);

        // Moves the list and gallery to the channel and updates both adapters' selectedItem.
        // notifyDataSetChanged redraws them so the yellow name and the full-opacity logo follow
        // the selection.
        channels.setSelection(position);
        recycler.scrollToPosition(position);
        adapter.setSelectedItem(position);
        adapter.notifyDataSetChanged();

        myRecyclerAdapter.setSelectedItem(position);
        myRecyclerAdapter.notifyDataSetChanged();

        // Detail icons mirror the channel flags: favourite when is_fav is "1", archive when is_arc
        // is "2", lock when is_parent_lock is "1". Any other value hides the icon.
        if (arrayList.get(position).is_fav.equals("1")) {
            btn_Fav.setVisibility(View.VISIBLE);
        } else {
            btn_Fav.setVisibility(View.GONE);
        }

        if (arrayList.get(position).is_arc.equals("2")) {
            btn_Arc.setVisibility(View.VISIBLE);
        } else {
            btn_Arc.setVisibility(View.GONE);
        }

        if (arrayList.get(position).is_parent_lock.equals("1")) {
            btn_Lock.setVisibility(View.VISIBLE);
        } else {
            btn_Lock.setVisibility(View.GONE);
        }

        // Positions are stored in tags so onClick and the guide click listener can find the
        // current channel without another field.
        tvchannel_btn_play.setTag(position);
        channel_logo.setTag(position);
        btn_Fav.setTag(position);

        epg_listView.setTag(position);
        // The archive list's tag holds the Channel_list object itself, because makeArcUrl needs
        // its arc_server and tvarc_id.
        epg_listView_arc.setTag(arrayList.get(position));

        drawer.closeDrawers();

        // Guide loading is asynchronous; its last UI post hides the progress dialog.
        fillEPGList(position, null);
        // Playback starts only when the caller allows it and the autoplay_on_select_channel
        // preference is on. The play is logged with sendLog("1", id) first, as with the play
        // button.
        if (autoPlay && preferences.getBoolean("autoplay_on_select_channel", false)) {
            callback.sendLog("1", arrayList.get(position).id);
            callMXPlayer(arrayList.get(position).url, arrayList.get(position).id, arrayList.get(position).name, arrayList.get(position).is_parent_lock);
        }
    }

    /**
     * Toggles a channel's favourite flag. Removing asks for confirmation; adding does not. Either
     * way, the change is sent to VivatTV and written into the local item so the list star redraws
     * without a reload. An is_fav other than "0" or "1" does nothing.
     */
    private void setFavorites(final int position_in_arrayList) {
        if (arrayList.get(position_in_arrayList).is_fav.equals("1")) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.question_remove_favorites))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.vivat_no_button_dialog), null)
                    .setPositiveButton(getString(R.string.vivat_yes_button_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "0" removes the favourite and "1" adds it, matching the values
                            // stored in is_fav.
                            callback.getvivat().add_to_favorites(arrayList.get(position_in_arrayList).id, "0");
                            arrayList.get(position_in_arrayList).is_fav = "0";
                            btn_Fav.setImageResource(android.R.drawable.star_big_off);
                            adapter.notifyDataSetChanged();
                            progressDialog.hide();
                        }
                    })
                    .show();
        } else if (arrayList.get(position_in_arrayList).is_fav.equals("0")) {
            callback.getvivat().add_to_favorites(arrayList.get(position_in_arrayList).id, "1");
            arrayList.get(position_in_arrayList).is_fav = "1";
            btn_Fav.setImageResource(android.R.drawable.star_big_on);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Both the row star and the detail star carry an arrayList position
        // in their tag, set by the adapter and by setItemData.
        switch (v.getId()) {
            case R.id.channel_list_item_is_fav:
                if (v.getTag() != null) {
                    setFavorites((int) v.getTag());
                }
                break;
            case R.id.tvchannel_btn_fav:
                if (v.getTag() != null) {
                    setFavorites((int) v.getTag());
                }
                break;
            case R.id.tvchannel_btn_play:
                // If no channel has been shown yet, the play button has no tag and position 0 is
                // played.
                int mPosition = 0;
                if (v.getTag() != null) {
                    mPosition = (int) v.getTag();
                }
                // Live playback clears is_arch, so the next setItemData for an archive channel
                // selects the Program tab.
                preferences.edit().putBoolean("is_arch", false).apply();
                callback.sendLog("1", arrayList.get(mPosition).id);
                callMXPlayer(arrayList.get(mPosition).url, arrayList.get(mPosition).id, arrayList.get(mPosition).name, arrayList.get(mPosition).is_parent_lock);
                break;
            case R.id.channel_logo_ImageView:
                // Tapping the logo behaves exactly like the play button and uses the play button's
                // tag, not the logo's.
                this.onClick(tvchannel_btn_play);
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tv_drawer, container, false);
        // "<package>_preferences" is the file the platform uses for default shared preferences, so
        // keys such as video_zoom, slider_show and autoplay_on_select_channel can be shared with
        // code that uses the default preferences.
        preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Each view creation clears the archive tab and position, so the screen opens on the
        // Program tab.
        preferences.edit().remove("last_arch_position").remove("is_arch").apply();
        first_open_drawer = true;

        drawer_main_layout = (LinearLayout) v.findViewById(R.id.drawer_main_layout);
        // Hidden until fillChannelList shows it after the first successful load.
        drawer_main_layout.setVisibility(View.GONE);

        drawer = (DrawerLayout) v.findViewById(R.id.drawer);
        drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawer_image_state = (ImageView) v.findViewById(R.id.tvchannel_drawer_state);
        // The drawer state icon toggles the start-side drawer.
        drawer_image_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START))
                    drawer.closeDrawers();
                else
                    drawer.openDrawer(Gravity.START);
            }
        });

        tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs to a TabHost found by id. All three tabs are
        // added here; setItemData rebuilds them per channel.
        tabHost.setup();
        tabArchive = tabHost.newTabSpec("tab1");
        tabArchive.setContent(R.id.tab1);
        tabArchive.setIndicator(getString(R.string.tab_archive));

        tabProgram = tabHost.newTabSpec("tab2");
        tabProgram.setContent(R.id.tab2);
        tabProgram.setIndicator(getString(R.string.tab_program));

        tabInformation = tabHost.newTabSpec("tab3");
        tabInformation.setContent(R.id.tab3);
        tabInformation.setIndicator(getString(R.string.tab_information));

        tabHost.addTab(tabArchive);
        tabHost.addTab(tabProgram);
        tabHost.addTab(tabInformation);

        action_favorites = (CheckBox) v.findViewById(R.id.action_favorites);
        // Genre and favourites controls share one ToggleButtonOnClickListener, which dispatches on
        // the view id.
        action_favorites.setOnClickListener(new ToggleButtonOnClickListener());
        v.findViewById(R.id.action_genre).setOnClickListener(new ToggleButtonOnClickListener());
        action_genre_text = (TextView) v.findViewById(R.id.action_genre_text);

        epg_listView_header = (TextView) v.findViewById(R.id.tvchannel_epg_listview_header);
        epg_listView_arc_header = (TextView) v.findViewById(R.id.tvchannel_epg_listview_arc_header);

        epg_listView = (ListView) v.findViewById(R.id.tvchannel_epg_listview);
        epg_adapter = new EpgAdapter(getActivity(), R.layout.epg_item_layout, epgArrayList);
        epg_listView.setAdapter(epg_adapter);
        // Both guide lists share the scroll listener, which updates the date header, and the click
        // listener. Each listener branches on the list's view id.
        epg_listView.setOnScrollListener(new EpgListViewOnScrollListener());
        epg_listView.setOnItemClickListener(new EpgOnItemClickListener());

        epg_listView_arc = (ListView) v.findViewById(R.id.tvchannel_epg_listview_arc);
        epg_arc_adapter = new EpgAdapter(getActivity(), R.layout.epg_item_layout, epg_arcArrayList);
        epg_listView_arc.setAdapter(epg_arc_adapter);
        epg_listView_arc.setOnScrollListener(new EpgListViewOnScrollListener());
        epg_listView_arc.setOnItemClickListener(new EpgOnItemClickListener());

        tvchannel_btn_play = (ImageView) v.findViewById(R.id.tvchannel_btn_play);
        tvchannel_btn_play.setOnClickListener(this);
        channel_name = (TextView) v.findViewById(R.id.channel_name_TextView);
        channel_description = (TextView) v.findViewById(R.id.channel_description_TextView);
        channel_logo = (ImageView) v.findViewById(R.id.channel_logo_ImageView);
        channel_logo.setOnClickListener(this);
        btn_Fav = (ImageView) v.findViewById(R.id.tvchannel_btn_fav);
        btn_Fav.setOnClickListener(this);
        btn_Arc = (ImageView) v.findViewById(R.id.tvchannel_btn_arc);
        btn_Lock = (ImageView) v.findViewById(R.id.tvchannel_btn_lock);

        channels = (ListView) v.findViewById(R.id.tvchannel_listView);
        channels.setOnItemClickListener(this);

        recycler = (RecyclerView) v.findViewById(R.id.tv_recycler_view);
        recycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(llm);

        // Restores the favourites mode and genre only when menu saving is on. Otherwise
        // is_genre_arg stays null for prepareChannelList.
        if (this.preferences.getBoolean("save_menu_state", false)) {
            callback.getvivat().setIs_favorites_mode(this.preferences.getBoolean("menu_is_fav_mode", false));
            is_genre_arg = this.preferences.getString("menu_is_genre_arg", "0");
            action_genre_text.setText(this.preferences.getString("menu_is_genre_arg_name", ""));
        }

        // Shown for the initial load. The hide comes from fillEPGList after setItemData runs for
        // the restored channel.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Загрузка ...");
        progressDialog.show();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Logo height is 20% of screen height, computed with integer division first. Example: 1085
        // px gives 108 * 2 = 216, which the gallery turns into a 206 px square.
        height_logo = (metrics.heightPixels / 10) * 2;


        // Loads channels off the UI thread. On success it posts fillChannelList only if the
        // fragment still has an activity, and the posted run clears first_open_drawer after the
        // first fill.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback.getvivat().prepareChannelList(is_genre_arg)) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fillChannelList(first_open_drawer);
                                first_open_drawer = false;
                            }
                        });
                    }
                } else {
                    onBackPressed();
                }
            }
        }).start();

        // Reflects the favourites mode, either restored just above from preferences or already
        // held by VivatTV.
        action_favorites.setChecked(callback.getvivat().getIs_favorites_mode());

        return v;
    }

    /**
     * Must run on the UI thread. It replaces arrayList with a copy of the service's list, which the
     * next reload refills on a worker thread, and gives both the list and the gallery fresh
     * adapters over that copy.
     */
    private void fillChannelList(boolean open_drawer) {
        arrayList = new ArrayList<VivatTV.Channel_list>(callback.getvivat().getChannel_lists());
        // The genre map is taken by reference and is used later by the genre dialog.
        genres_list = callback.getvivat().getGenres_list();
        adapter = new TVChannelsListAdapter(getActivity(), R.layout.channel_list_item_layout, arrayList);
        channels.setAdapter(adapter);
        // A new gallery adapter is built on each refill because it sizes its array from the list
        // at construction.
        myRecyclerAdapter = new MyRecyclerAdapter(arrayList);
        recycler.setAdapter(myRecyclerAdapter);
        drawer_main_layout.setVisibility(View.VISIBLE);

        // An id that is missing, or cleared by a genre or favourites change, falls back to the
        // first channel. An empty list leaves the channel details as they are.
        int last = channel_id_to_index(preferences.getInt("last_view_channel_index", 0));
        if (!arrayList.isEmpty()) setItemData(last, false);
        // The drawer opens only when the caller asks and slider_show is on (default true).
        if (open_drawer) {
            if (preferences.getBoolean("slider_show", true))
                drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Loads the guide for channel pos on a worker thread; startTime is passed to prepareEPG
     * unchanged. Both UI posts are queued in order, so the empty-list header check and the dialog
     * hide run after the refill. The second post runs even when prepareEPG fails.
     */
    private void fillEPGList(final int pos, final String startTime) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // pos is resolved against arrayList when the thread runs, not when it is created.
                final String channel_id = arrayList.get(pos).id;
                String is_arc = arrayList.get(pos).is_arc;
                // Archive entries are requested only for channels whose is_arc is "2".
                if (callback.getvivat().prepareEPG(channel_id, startTime, is_arc.equals("2"))) {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the backing list empties the adapter; addAll then fills
                            // that same list from VivatTV.
                            epgArrayList.clear();
                            epg_adapter.addAll(callback.getvivat().getEpg_lists());
                            epg_adapter.notifyDataSetChanged();

                            epg_arcArrayList.clear();
                            epg_arc_adapter.addAll(callback.getvivat().getEpg_arc_lists());
                            epg_arc_adapter.notifyDataSetChanged();

                            // Scrolls so the first programme that starts in the future appears as
                            // the third row, leaving two rows above it. Example: a first future
                            // entry at index 5 selects row 3; at index 0 or 1, i is raised to 2,
                            // so row 0 is selected. Date header rows with a null start_time are
                            // skipped.
                            for (int i = 0; i < epgArrayList.size(); i++) {
                                if (epgArrayList.get(i).start_time == null) {
                                    continue;
                                }
                                // start_time holds Unix seconds, so it is compared against the
                                // current milliseconds divided by 1000.
                                if (Long.valueOf(epgArrayList.get(i).start_time) > (new Date().getTime() / 1000)) {
                                    if (i < 2) {
                                        i = 2;
                                    }
                                    epg_listView.setSelection(i - 2);
                                    break;
                                }
                            }

                            // The archive list reopens at a saved position if one is stored;
                            // otherwise it scrolls to its last row.
                            int last_arch_position = preferences.getInt("last_arch_position", -1);
                            if (last_arch_position > -1){
                                epg_listView_arc.setSelection(last_arch_position);
                            } else {
                                epg_listView_arc.setSelection(epg_listView_arc.getCount() - 1);
                            }
                        }
                    });
                }

                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fixed "no programme" message is used only when a list is empty;
                        // otherwise the scroll listener sets the header to a date.
                        if (epg_adapter.getCount() == 0)
                            epg_listView_header.setText("Программа передач отсутствует");
                        if (epg_arc_adapter.getCount() == 0)
                            epg_listView_arc_header.setText("Программа передач отсутствует");
                        progressDialog.hide();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fills the archive URL template with the channel's server and tvarc_id, the programme start,
     * its length in seconds and the device token.
     */
    private String makeArcUrl(VivatTV.EPG_list epgItem, VivatTV.Channel_list channel) {
        String result = "http://[arc_server_addres]/[tvarc_id]/index-[UTC_start_time]-[long_play].m3u8?token=[stb_token]";
        result = result.replace("[arc_server_addres]", channel.arc_server);
        result = result.replace("[tvarc_id]", channel.tvarc_id);
        result = result.replace("[UTC_start_time]", epgItem.start_time);
        // Example: start 1000 and end 4600 give long_play 3600. Both values are parsed as int, so
        // text that is not numeric throws NumberFormatException.
        result = result.replace("[long_play]", "" + (Integer.parseInt(epgItem.end_time) - Integer.parseInt(epgItem.start_time)));
        result = result.replace("[stb_token]", callback.getvivat().getDevice_token());
        return result;
    }

    private class EpgOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Date header rows carry no times and start nothing.
            if (((VivatTV.EPG_list) parent.getItemAtPosition(position)).start_time == null) return;
            // In the live guide, a tap plays the channel only while the programme is running
            // (start < now < end). It goes through onClick on the play button, so the play
            // button's tag picks the channel.
            if (parent.getId() == R.id.tvchannel_epg_listview) {

                long curr_time = (new Date().getTime() / 1000);

                long start_time = Long.valueOf(epgArrayList.get(position).start_time);
                long end_time = Long.valueOf(epgArrayList.get(position).end_time);
                if ((start_time < curr_time) && (curr_time < end_time)) {
                    onClick(tvchannel_btn_play);
                }

            } else if (parent.getId() == R.id.tvchannel_epg_listview_arc) {

                // In the archive guide, the URL is built from the tapped entry and the
                // Channel_list that setItemData stored in the list's tag.
                final VivatTV.EPG_list epgCurrentItem = epg_arcArrayList.get(position);
                final String finalUrl = makeArcUrl(epgCurrentItem, (VivatTV.Channel_list) parent.getTag());

                // Uses the same player intent as live playback, but the title gets an archive
                // suffix and no parent-lock prompt or sendLog call comes first.
                if (MainActivity.mxplayer_installed_version != null) {
                    Intent intent = new Intent(getActivity(), BgRadioService.class);
                    getActivity().stopService(intent);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(finalUrl), "application/x-mpegURL");
                            intent.setPackage(MainActivity.mxplayer_package);
                            intent.setClassName(MainActivity.mxplayer_package, MainActivity.mxplayer_classname);
                            intent.putExtra("decode_mode", 2);
                            intent.putExtra("title", epgCurrentItem.title + " [архив]");
                            intent.putExtra("secure_uri", true);
                            intent.putExtra("video_zoom", Integer.valueOf(preferences.getString("video_zoom", "1")));
                            getActivity().startActivityForResult(intent, 1001);
                        }
                    });
                    thread.start();
                } else {
                    Toast.makeText(getActivity(), "MXPlayer is not installed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns false when it consumed the back press by closing the drawer, and true when the host
     * should handle back as usual.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers();
            result = false;
        }
        return result;
    }

    /**
     * Finds the arrayList index of a saved channel id. Returns 0 when the id is absent, which
     * includes the default 0 and an empty list.
     */
    private int channel_id_to_index(int channel_id) {
        for (int i = 0; i < arrayList.size(); i++) {
            // Integer.valueOf returns an Integer that is unboxed against the int, so this is a
            // numeric comparison. A non-numeric id throws.
            if (Integer.valueOf(arrayList.get(i).id) == channel_id) {
                return i;
            }
        }
        return 0;
    }

    private class EpgListViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The header shows the date of the last visible row in the default locale, uppercased,
            // e.g. "MONDAY, 5 MARCH". Rows with a null start_time leave it unchanged.
            if (totalItemCount > 0) {
                try {
                    DateFormat df = new SimpleDateFormat("EEEE, d MMMM");
                    EpgAdapter mAdapter = (EpgAdapter) view.getAdapter();
                    if (view.getId() == R.id.tvchannel_epg_listview) {
                        if (mAdapter.getItem(firstVisibleItem + visibleItemCount - 1).start_time != null) {
                            epg_listView_header.setText(df.format(new
                                    Date(Long.valueOf(mAdapter
                                    .getItem(firstVisibleItem + visibleItemCount - 1)
                                    .start_time) * 1000)).toUpperCase());
                        }
                    }
                    if (view.getId() == R.id.tvchannel_epg_listview_arc) {
                        if (mAdapter.getItem(firstVisibleItem + visibleItemCount - 1).start_time != null) {
                            epg_listView_arc_header.setText(df.format(new
                                    Date(Long.valueOf(mAdapter
                                    .getItem(firstVisibleItem + visibleItemCount - 1)
                                    .start_time) * 1000)).toUpperCase());
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Reached when the visible range runs past the adapter, e.g. while the list is
                    // being cleared and refilled; the header is then left as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Renders guide rows for both lists and picks the styling from the parent list's id.
     */
    private class EpgAdapter extends ArrayAdapter<VivatTV.EPG_list> {
        private int mResource;

        public EpgAdapter(Context context, int resource, List<VivatTV.EPG_list> objects) {
            super(context, resource, objects);
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Epg_Holder holder;
            // Row views are recycled and their child views are cached in an Epg_Holder tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(mResource, parent, false);
                holder = new Epg_Holder();
                holder.start_time = (TextView) convertView.findViewById(R.id.tvchannel_epg_item_starttime);
                holder.title = (TextView) convertView.findViewById(R.id.tvchannel_epg_item_title);
                holder.detail = (TextView) convertView.findViewById(R.id.tvchannel_epg_item_description);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.tvchannel_epg_item_progressbar);
                convertView.setTag(holder);
            } else {
                holder = (Epg_Holder) convertView.getTag();
            }

            // Times are Unix seconds, multiplied by 1000 and formatted as HH:mm in the device time
            // zone.
            DateFormat dateFormat = new SimpleDateFormat("HH:mm");

            if (parent.getId() == R.id.tvchannel_epg_listview) {
                if (getItem(position).start_time != null) {
                    holder.start_time.setText(dateFormat.format(new Date(Long.valueOf(getItem(position).start_time) * 1000)));
                    holder.title.setText(getItem(position).title);

                    long curr_time = (new Date().getTime() / 1000);
                    long start_time = Long.valueOf(getItem(position).start_time);
                    long end_time = Long.valueOf(getItem(position).end_time);
                    // The programme running now (start < now <= end) is drawn cyan with a progress
                    // bar; other live rows are light grey.
                    if ((start_time < curr_time) && (curr_time <= end_time)) {
                        holder.start_time.setTextColor(Color.CYAN);
                        holder.title.setTextColor(Color.CYAN);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        // Example: start 1000, end 4600, now 2800 gives max 3600 and progress
                        // 1800, a half-filled bar.
                        holder.progressBar.setMax((int) (end_time - start_time));
                        holder.progressBar.setProgress((int) (curr_time - start_time));
                    } else {
                        holder.start_time.setTextColor(Color.LTGRAY);
                        holder.title.setTextColor(Color.LTGRAY);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // Rows without a start time are date separators: an uppercase white title and
                    // an empty time.
                    holder.title.setText(getItem(position).title.toUpperCase());
                    holder.title.setTextColor(Color.WHITE);
                    holder.start_time.setText("");
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else if (parent.getId() == R.id.tvchannel_epg_listview_arc) {
                // Archive rows are always yellow and never show progress.
                if (getItem(position).start_time != null) {
                    holder.start_time.setText(dateFormat.format(new Date(Long.valueOf(getItem(position).start_time) * 1000)));
                    holder.title.setText(getItem(position).title);
                    holder.start_time.setTextColor(Color.YELLOW);
                    holder.title.setTextColor(Color.YELLOW);
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    holder.title.setText(getItem(position).title.toUpperCase());
                    holder.title.setTextColor(Color.WHITE);
                    holder.start_time.setText("");
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    /**
     * Channel list rows: 1-based number, name, and favourite, archive and lock icons. The selected
     * row's name is yellow.
     */
    private class TVChannelsListAdapter extends ArrayAdapter<VivatTV.Channel_list> {
        private int mResource;
        /**
         * Starts at 0 until setItemData sets it, so the first row is highlighted before any
         * selection.
         */
        private int selectedItem;

        public TVChannelsListAdapter(Context context, int resource, List<VivatTV.Channel_list> objects) {
            super(context, resource, objects);
            mResource = resource;
        }

        public void setSelectedItem(int num) {
            this.selectedItem = num;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TVviewHolder holder;
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(mResource, null);
                holder = new TVviewHolder();
                holder.channelNumber = (TextView) convertView.findViewById(R.id.channel_list_item_number);
                holder.channelName = (TextView) convertView.findViewById(R.id.channel_list_item_name);
                holder.channelIsFav = (ImageView) convertView.findViewById(R.id.channel_list_item_is_fav);
                holder.channelIsArc = (ImageView) convertView.findViewById(R.id.channel_list_item_is_arc);
                holder.channelIsLock = (ImageView) convertView.findViewById(R.id.channel_list_item_is_lock);
                convertView.setTag(holder);
            } else {
                holder = (TVviewHolder) convertView.getTag();
            }

            // Numbers are positions in the current list, not channel ids, so they change when the
            // genre or favourites filter changes.
            holder.channelNumber.setText(String.valueOf(position + 1));
            holder.channelName.setText(getItem(position).name);
            if (getItem(position).is_fav.equals("1")) {
                holder.channelIsFav.setImageResource(android.R.drawable.star_big_on);
            } else {
                holder.channelIsFav.setImageResource(android.R.drawable.star_big_off);
            }

            if (getItem(position).is_arc.equals("2")) {
                holder.channelIsArc.setVisibility(View.VISIBLE);
            } else {
                holder.channelIsArc.setVisibility(View.GONE);
            }

            if (getItem(position).is_parent_lock.equals("1")) {
                holder.channelIsLock.setVisibility(View.VISIBLE);
            } else {
                holder.channelIsLock.setVisibility(View.GONE);
            }

            if (position == selectedItem) {
                holder.channelName.setTextColor(Color.YELLOW);
            } else {
                holder.channelName.setTextColor(Color.LTGRAY);
            }

            // The star is wired to the fragment found by the tag "tvFragment", so this fragment
            // must be added with that tag. Its onClick then sends the row's position to
            // setFavorites.
            holder.channelIsFav.setTag(position);
            holder.channelIsFav.setOnClickListener((View.OnClickListener) getFragmentManager()
                    .findFragmentByTag("tvFragment"));

            return convertView;
        }
    }


    static class TVviewHolder {
        TextView channelNumber;
        TextView channelName;
        ImageView channelIsFav;
        ImageView channelIsArc;
        ImageView channelIsLock;
    }

    static class Epg_Holder {
        TextView start_time;
        TextView title;
        TextView detail;
        ProgressBar progressBar;
    }

    // ############################## My RecyclerView ################################

    public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {

        /**
         * mList is the same list instance given to the channel ListView adapter.
         */
        ArrayList<VivatTV.Channel_list> mList;
        int selectedItem;
        Picasso picasso;
        Drawable[] cache;

        public MyRecyclerAdapter(ArrayList<VivatTV.Channel_list> mList) {
            this.mList = mList;
            // Each adapter builds its own Picasso instance with logging enabled.
            this.picasso = new Picasso.Builder(context).loggingEnabled(true).build();
            cache = new Drawable[mList.size()];
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ImageView view = (ImageView) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.channel_list_item_gallery, null, false)
                    .findViewById(R.id.tvchannel_gallery_logo);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

            int square_size;
            // Logo square size is height_logo minus 10, or 100 if the height was never measured.
            // Example: 216 gives 206.
            if(height_logo == 0){
                square_size = 100;
            } else {
                square_size = height_logo - 10;
            }

            // Loading the logo into the view is left to VivatTV.getImageFromUrl.
            callback.getvivat().getImageFromUrl(viewHolder.image, mList.get(i).logo_url, square_size, false);
            viewHolder.image.setTag(i);
            viewHolder.image.setOnClickListener(new MyOnClickListener());
            // The selected channel's logo is fully opaque; all others are drawn at 40% opacity.
            if (selectedItem == i) {
                viewHolder.image.setAlpha(1f);
            } else {
                viewHolder.image.setAlpha(0.4f);
            }
        }

        @Override
        public int getItemCount() {
            return this.mList.size();
        }

        /**
         * The caller must call notifyDataSetChanged afterwards, as setItemData does, for the alpha
         * to update.
         */
        public void setSelectedItem(int item) {
            this.selectedItem = item;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;

            public ViewHolder(ImageView image) {
                super(image);
                this.image = image;
            }
        }
    }

    ImageView drawer_image_state;

    /**
     * Zero until onCreateView measures the screen; the gallery falls back to 100 px while it is
     * zero.
     */
    int height_logo = 0;

    /**
     * Routes a gallery tap to onItemClick with the logo's adapter position from its tag, so
     * gallery and list selection share one path.
     */
    class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onItemClick(null, v, (int) v.getTag(), 0);
        }
    }

    /**
     * Handles the genre and favourites controls. Each reloads the list on a worker thread and
     * refills it on the UI thread without auto-selecting a channel from the list.
     */
    private class ToggleButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The genre dialog lists genres_list.values() as a String array. The tapped index is
            // looked up again in values(), which relies on the map's iteration order staying the
            // same.
            if (v.getId() == R.id.action_genre) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.select_genre))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.vivat_cancel_button_dialog), null)
                        .setItems(Arrays.copyOf(genres_list.values().toArray(), genres_list.values().toArray().length, String[].class),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int which) {
                                        progressDialog.show();
                                        // Maps the chosen display name back to its genre argument,
                                        // saves the argument and the uppercase name for the
                                        // save_menu_state restore, and clears the last channel so
                                        // the new list opens at its first entry.
                                        is_genre_arg = callback.getvivat().getGenres_list_reverse().get(genres_list.values().toArray()[which]);
                                        preferences.edit().remove("last_arch_position").remove("is_arch").remove("last_view_channel_index").
                                                putString("menu_is_genre_arg", is_genre_arg).putString("menu_is_genre_arg_name", genres_list.values().toArray()[which].toString().toUpperCase()).apply();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // prepareChannelList runs with the new genre. If it
                                                // fails, nothing is refilled on the UI thread.
                                                if(callback.getvivat().prepareChannelList(is_genre_arg)) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fillChannelList(false);
                                                            drawer.openDrawer(Gravity.START);
                                                            // The genre label is updated only after a successful
                                                            // reload, so a failed reload keeps the previous
                                                            // label.
                                                            action_genre_text.setText(genres_list.values().toArray()[which].toString().toUpperCase());
                                                            action_favorites.setChecked(callback.getvivat().getIs_favorites_mode());
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                        // The dialog closes at once while the reload continues in
                                        // the background.
                                        dialog.dismiss();
                                    }
                                }).show();
            }
            if (v.getId() == R.id.action_favorites) {
                progressDialog.show();
                // The mode is set before the reload so prepareChannelList uses it. Saved positions
                // are cleared only when the reload succeeds.
                callback.getvivat().setIs_favorites_mode(action_favorites.isChecked());
                // Saved so the save_menu_state restore in onCreateView brings the favourites mode
                // back.
                preferences.edit().putBoolean("menu_is_fav_mode", action_favorites.isChecked()).apply();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.getvivat().prepareChannelList(is_genre_arg)) {
                            preferences.edit().remove("last_arch_position").remove("is_arch").remove("last_view_channel_index").apply();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refills without auto-opening the drawer through
                                    // fillChannelList; the next line opens it explicitly.
                                    fillChannelList(false);
                                    drawer.openDrawer(Gravity.START);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
