/*
 * Shows the radio station list, starts and stops playback through BgRadioService, and keeps the
 * playing station across visits. onCreateView builds the views and starts LoadListRadiostations on
 * a new thread. That thread asks VivatTV for the stations, then on the UI thread fills
 * RadioAdapter and replays the station saved under last_radio_station_id. playPlayer and
 * stopPlayer send intents to the service with a pending result, and onActivityResult applies that
 * result to the header, the stop button, the playing marker and the saved id. The hosting activity
 * must implement OnSelectedFragmentListener to supply the shared VivatTV.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RadioFragment extends Fragment implements View.OnClickListener {

    /**
     * Replaced by the list VivatTV returns on each load. List positions, the tags on the favourite
     * icons and resolvePosById all index into it.
     */
    ArrayList<VivatTV.RadioStation> stations = new ArrayList<>();
    TextView stationHeader;
    ImageView stop_btn;
    CheckBox fav_btn;
    RadioAdapter radioAdapter;
    ListView radiolist;
    OnSelectedFragmentListener callback;
    SharedPreferences preferences;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        // Lets this screen rotate freely; onDestroy puts the activity back to sensor landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // The preferences file is named after the package with the _preferences suffix, the same
        // name default shared preferences use. It holds the favourites filter, the background
        // option and the last played station id.
        preferences = getActivity().getSharedPreferences(getActivity().getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling this dialog with Back also stops any playback the service was starting; a
        // touch outside cannot cancel it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                stopPlayer();
            }
        });
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Загрузка ...");
        // Stays shown until the first load finishes on the UI thread and hides it.
        progressDialog.show();
        radiolist = (ListView) view.findViewById(R.id.bonus_radio_list);
        stationHeader = (TextView) view.findViewById(R.id.bonus_radio_text_header);
        stop_btn = (ImageView) view.findViewById(R.id.bonus_radio_stop_button);
        stop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
            }
        });
        fav_btn = (CheckBox) view.findViewById(R.id.bonus_radio_fav_filter);
        // Restored before the listener is attached, so only the load below runs.
        fav_btn.setChecked(preferences.getBoolean("radio_fav_filter", false));
        fav_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the choice and reloads the whole list on a new thread, so the
                // filter takes effect at once.
                preferences.edit().putBoolean("radio_fav_filter", isChecked).apply();
                progressDialog.show();
                new Thread(new LoadListRadiostations()).start();
            }
        });
        radiolist.setOnItemClickListener(new MyOnItemClickListener());
        // The adapter is built on the current list object once. Later loads refill it through
        // clear and addAll instead of replacing the adapter.
        radioAdapter = new RadioAdapter(getActivity(), R.layout.bonus_radio_listitem, stations);
        radiolist.setAdapter(radioAdapter);
        new Thread(new LoadListRadiostations()).start();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so the loading dialog is not left on screen while the fragment is paused.
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.getvivat().initApi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The host must implement OnSelectedFragmentListener; otherwise creation fails with a
            // ClassCastException naming the activity.
            callback = (OnSelectedFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With background playback off, leaving the screen stops the service and forgets the last
        // station, so the next visit does not start playing by itself. With it on, the service
        // keeps playing, and the saved id replays that station when the list next loads.
        if (!preferences.getBoolean("radio_in_background", false)) {
            Intent intent = new Intent(getActivity(), BgRadioService.class);
            getActivity().stopService(intent);
            preferences.edit().putInt("last_radio_station_id", -1).apply();
        }
        callback = null;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }


    private class LoadListRadiostations implements Runnable {
        // Taken on the UI thread when the load is started, as the screen may be left before it
        // ends; the list is then not shown.
        final Activity activity = getActivity();
        final VivatTV vivat = callback.getvivat();

        @Override
        public void run() {

            // The radio_station_isfav preference decides when it is present; otherwise the
            // favourites checkbox decides whether only favourites are requested.
            vivat.prepareListRadioStations(preferences.getBoolean("radio_station_isfav", fav_btn.isChecked()));
            // The field now points at the new list, which the UI step below copies into the
            // adapter.
            stations = vivat.getRadioStations();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once the fragment is detached, its views and adapter are no longer shown, so
                    // the refill is skipped.
                    if (!isAdded()) return;
                    radioAdapter.clear();
                    radioAdapter.addAll(stations);
                    progressDialog.hide();
                    // Replays the saved station. Example: saved id 12 in a list with ids 5, 9, 12
                    // resolves to position 2, which is played and scrolled to. An id missing from
                    // the list resolves to -1, and playPlayer then does nothing.
                    int last_radio_station_id = preferences.getInt("last_radio_station_id", -1);
                    if (last_radio_station_id != -1) {
                        playPlayer(resolvePosById(last_radio_station_id));
                        radiolist.setSelection(resolvePosById(last_radio_station_id));
                    }
                }
            });

        }
    }

    /**
     * Tells the service to stop by sending position -1, with the same pending-result request code
     * 1002 as playPlayer. It then resets the UI at once, without waiting for a result, and forgets
     * the saved station.
     */
    private void stopPlayer() {
        Intent intent = new Intent(getActivity(), BgRadioService.class);
        intent.putExtra("position", -1);
        PendingIntent pendingIntent = getActivity().createPendingResult(1002, new Intent(), 0);
        intent.putExtra("pendingIntent", pendingIntent);
        getActivity().startService(intent);

        radioAdapter.setSelectedItem(-1);
        radioAdapter.notifyDataSetChanged();
        stop_btn.setVisibility(View.INVISIBLE);
        stationHeader.setText(getString(R.string.radio_top_label));
        preferences.edit().putInt("last_radio_station_id", -1).apply();
    }

    /**
     * Takes a list position, not a station id, and negative positions do nothing. The service gets
     * the station's name and url, and its id travels in the extra named position. send_notify
     * passes the background option on.
     */
    private void playPlayer(int pos) {
        if (pos >= 0) {
            // Hidden again when a result arrives in onActivityResult.
            progressDialog.show();
            Intent intent = new Intent(getActivity(), BgRadioService.class);
            intent.putExtra("station", stations.get(pos).name);
            intent.putExtra("url", stations.get(pos).url);
            intent.putExtra("position", stations.get(pos).id);
            intent.putExtra("send_notify", preferences.getBoolean("radio_in_background", false));

            PendingIntent pendingIntent = getActivity().createPendingResult(1002, new Intent(), 0);
            intent.putExtra("pendingIntent", pendingIntent);
            getActivity().startService(intent);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            switch (data.getIntExtra("resultFlag", -1)) {
                case 0:
                    // playback started, resultInfo holds the station id
                    int station_id = data.getIntExtra("resultInfo", -1);
                    // The saved id lets the next list load resume this station.
                    preferences.edit().putInt("last_radio_station_id", station_id).apply();
                    progressDialog.hide();
                    // The adapter marks rows by station id, not position, so the marker follows
                    // the station whatever its place in a filtered list.
                    radioAdapter.setSelectedItem(station_id);
                    radioAdapter.notifyDataSetChanged();
                    // A station that the loaded list no longer holds keeps the header as it is.
                    if (resolvePosById(station_id) >= 0)
                        stationHeader.setText(stations.get(resolvePosById(station_id)).name);
                    stop_btn.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // stream cannot be played, resultInfo holds its url
                    progressDialog.hide();
                    stop_btn.setVisibility(View.INVISIBLE);
                    stationHeader.setText(getString(R.string.radio_top_label));
                    radioAdapter.setSelectedItem(-1);
                    radioAdapter.notifyDataSetChanged();
                    preferences.edit().putInt("last_radio_station_id", -1).apply();
                    final String error_url = data.getStringExtra("resultInfo");
                    // Offers to hand the failed url to another app that can view it; when none is
                    // installed, a second dialog says so.
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Невозможно воспроизвести поток встроенным плеером.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Открыть в другом плеере?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(error_url));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        new AlertDialog.Builder(getActivity()).setMessage("Не найдено ни одного приложения соответствующее воспроизводимому потоку.").setNegativeButton("Ok", null).show();
                                    }
                                }
                            }).show();
                    break;
                default:
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the list position stored on favLayout in getView.
        int position = (int) v.getTag();
        stations.get(position).isfav = !stations.get(position).isfav;
        callback.getvivat().set_radio_favorites(stations.get(position).id, stations.get(position).isfav);
        radioAdapter.notifyDataSetChanged();

    }


    /**
     * Returns true in every case without doing anything.
     */
    public boolean onBackPressed() {

        return true;

    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The clicked position indexes stations directly, as the adapter holds that list's
            // contents in the same order.
            playPlayer(position);
        }
    }


    private class RadioAdapter extends ArrayAdapter<VivatTV.RadioStation> {
        int resource;
        Context context;
        /**
         * Station id of the playing row, or -1 for none; getView compares it with each item's id.
         */
        int selectedItem;

        public RadioAdapter(Context context, int resource, List<VivatTV.RadioStation> objects) {
            super(context, resource, objects);
            this.resource = resource;
            this.context = context;
            selectedItem = -1;
        }

        public void setSelectedItem(int station_id) {
            selectedItem = station_id;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RadioListItemHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(resource, null, false);
                holder = new RadioListItemHolder();
                holder.playingImage = (ImageView) view.findViewById(R.id.bonus_radio_listitem_image1);
                holder.number = (TextView) view.findViewById(R.id.bonus_radio_listitem_number);
                holder.text = (TextView) view.findViewById(R.id.bonus_radio_listitem_text);
                holder.favLayout = (LinearLayout) view.findViewById(R.id.bonus_radio_listitem_image2_layout);
                holder.favImage = (ImageView) view.findViewById(R.id.bonus_radio_listitem_image2);
                view.setTag(holder);
            } else {
                holder = (RadioListItemHolder) view.getTag();
            }
            try {
                if (getItem(position).id == selectedItem) {
                    holder.playingImage.setVisibility(View.VISIBLE);
                } else {
                    holder.playingImage.setVisibility(View.INVISIBLE);
                }
                holder.number.setText(String.valueOf(position + 1));
                holder.text.setText(getItem(position).name);
                holder.favLayout.setTag(position);
                holder.favLayout.setOnClickListener(RadioFragment.this);
                if (getItem(position).isfav) {
                    holder.favImage.setImageResource(android.R.drawable.star_big_on);
                } else {
                    holder.favImage.setImageResource(R.drawable.ic_action_not_important);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return view;
        }
    }


    /**
     * Caches a row's child views, so getView looks them up only once per inflated row.
     */
    private class RadioListItemHolder {
        ImageView playingImage;
        TextView number;
        TextView text;
        LinearLayout favLayout;
        ImageView favImage;
    }

    /**
     * Linear search for the first station with the given id; returns its list position, or -1 when
     * none matches. Example: ids 5, 9, 12 and id 9 give 1.
     */
    private int resolvePosById(int id) {
        int station_index = -1;
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).id == id) {
                station_index = i;
                break;
            }
        }
        return station_index;
    }

    /**
     * Implemented by the hosting activity; getvivat supplies the VivatTV used by loads and
     * favourite changes.
     */
    public interface OnSelectedFragmentListener {
        VivatTV getvivat();

        void sendLog(String tag, String message);
    }

}
