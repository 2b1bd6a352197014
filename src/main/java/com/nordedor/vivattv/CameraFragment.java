package com.nordedor.vivattv;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists web cameras and remembers the last one picked. It shows that camera's preview and hands
 * its streams to an external player. An interstitial ad may load after a result comes back.
 */
public class CameraFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    OnSelectedFragmentListener callback;

    SharedPreferences preferences;
    ProgressDialog pd;

    interface OnSelectedFragmentListener {
        VivatTV getvivat();
        void selectFragment(int id);
    }

    TextView header;
    ListView listView;
    ImageView cameraPreview;
    ImageView cameraPreview_play;
    MyAdapter adapter;
    InterstitialAd interstitialAd;



    ArrayList<VivatTV.WebCamera> cameras = new ArrayList<>();

    // sets up the interstitial ad, shown as soon as it is loaded
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

    Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;

        try {
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }

    /**
     * This is called when the Fragment has been detached from its parent Activity.  This is called
     * after onDestroy().
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initApi runs on every resume.
        callback.getvivat().initApi();
    }

    @Override
    public void onDestroy() {
        pd.dismiss();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        // Uses the same file name as the default shared preferences, so values such as video_zoom
        // saved there are read here.
        preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);

        // The dialog is hidden after a camera preview loads, or at once when the camera list is
        // empty.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Загрузка ...");
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        cameraPreview = (ImageView) view.findViewById(R.id.camera_image_preview);
        cameraPreview_play = (ImageView) view.findViewById(R.id.camera_image_preview_play);
        cameraPreview_play.setOnClickListener(this);

        header = (TextView) view.findViewById(R.id.camera_label);

        listView = (ListView) view.findViewById(R.id.camera_listview);
        listView.setOnItemClickListener(this);

        // thread for updating cameras list; it keeps the activity and VivatTV, as the screen may
        // be left before the list comes, and then shows nothing
        final Activity activity = getActivity();
        final VivatTV vivat = callback.getvivat();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // update cameras listview
                vivat.prepareListCameras();
                cameras = vivat.getCameras();

                if (cameras.size() > 0 ){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            adapter = new MyAdapter(getActivity(), R.layout.camera_listview_item, cameras);
                            // Restores the last visited index (default 0) for the highlight, the
                            // scroll position and the preview. An index beyond the new list
                            // falls back to 0.
                            if (preferences.getInt("last_visited_camera", 0) >= cameras.size())
                                preferences.edit().putInt("last_visited_camera", 0).apply();
                            adapter.setSelectedItem(preferences.getInt("last_visited_camera", 0) );
                            listView.setAdapter(adapter);
                            listView.setSelection(preferences.getInt("last_visited_camera", 0));

                            onItemClickWork(preferences.getInt("last_visited_camera", 0));
                            pd.hide();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.hide();
                        }
                    });
                }
            }
        }).start();

        return view;
    }

    @Override
    public void onClick(View v) {

        int position = -1;
        try {
            // The tag is set only after a preview loads. Before that it is null, unboxing throws,
            // position stays -1, and nothing launches.
            position = (Integer) v.getTag();
        }catch (NullPointerException e){e.printStackTrace();}

        if (position > -1) {
            pd.show();
            callMXPlayer(cameras.get(position).video, cameras.get(position).description);
        }
    }

    void callMXPlayer(final String[] mUrl, final String camera_name) {
        // When MainActivity.mxplayer_installed_version is null, nothing is launched.
        if (MainActivity.mxplayer_installed_version == null) {
            pd.hide();
            return;
        }

        // stop radio's service
        Intent intent = new Intent(getActivity(), BgRadioService.class);
        // The radio service is stopped first so its audio does not play over the video.
        getActivity().stopService(intent);


        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> adv_content = new ArrayList<String>();

                Intent mIntent = new Intent(Intent.ACTION_VIEW);

                if (mUrl != null) {

                    // ветвь просмотра видео
                    Parcelable[] parcelables = new Parcelable[adv_content.size() + mUrl.length];
                    String[] names = new String[adv_content.size() + mUrl.length];
                    int i = 0;
                    for (; i < adv_content.size(); i++) {
                        if (i == 0) mIntent.setDataAndType(Uri.parse(adv_content.get(i)), "application/x-mpegURL");
                        parcelables[i] = Uri.parse(adv_content.get(i));
                        names[i] = "Реклама";
                    }

                    for (int j = 0; j < mUrl.length; j++) {
                        parcelables[adv_content.size() + j] = Uri.parse(mUrl[j]);
                        names[j] = camera_name;
                    }

                    // "video_list" and "video_list.name" are parallel arrays: names[i] titles
                    // parcelables[i].
                    mIntent.putExtra("video_list", parcelables);
                    mIntent.putExtra("video_list.name", names);

                    mIntent.setDataAndType((Uri) parcelables[0], "application/x-mpegURL");
                    mIntent.setPackage(MainActivity.mxplayer_package);
                    mIntent.setClassName(MainActivity.mxplayer_package, MainActivity.mxplayer_classname);
                    mIntent.putExtra("decode_mode", 2);
                    mIntent.putExtra("title", camera_name);
                    mIntent.putExtra("secure_uri", true);

                    // Stored as a string preference (default "1") and passed to the player as an
                    // int.
                    mIntent.putExtra("video_zoom",
                            Integer.valueOf(preferences.getString("video_zoom", "1")));


                    getActivity().startActivityForResult(mIntent, 1003);
                }
            }
        });

        thread.start();
        // This runs as soon as the thread starts, not after the player opens.
        pd.hide();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClickWork(position);
    }

    void onItemClickWork(final int position) {

        pd.show();
        // Saved immediately, so the choice is restored on the next onCreateView.
        preferences.edit().putInt("last_visited_camera", position).apply();

        adapter.setSelectedItem(position);
        adapter.notifyDataSetChanged();
        header.setText(cameras.get(position).description);

        final Activity activity = getActivity();
        final VivatTV vivat = callback.getvivat();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // updateCameras returns the list with this camera's preview and streams filled in.
                // The preview below is read from that list at the same position.
                cameras = vivat.updateCameras(position);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;

                        adapter.notifyDataSetChanged();
                        Picasso.with(context).load(cameras.get(position).preview).into(cameraPreview);
                        cameraPreview_play.setVisibility(View.VISIBLE);
                        // The position tag is what onClick and the play/pause key read.
                        cameraPreview_play.setTag(position);

                        pd.hide();
                    }
                });
            }
        }).start();
    }

    private class MyAdapter extends ArrayAdapter<VivatTV.WebCamera> {

        int resource;
        int selectedItem;
        ViewHolder holder;

        public MyAdapter(Context context, int resource, List<VivatTV.WebCamera> objects) {
            super(context, resource, objects);
            this.resource = resource;
            selectedItem = -1;
        }

        public void setSelectedItem(int selectedItem){
            this.selectedItem = selectedItem;
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
         * layout file to the View.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null){

                convertView = getActivity().getLayoutInflater().inflate(resource, null, false);

                holder = new ViewHolder();
                holder.city = (TextView) convertView.findViewById(R.id.camera_listviewitem_city);
                holder.description = (TextView) convertView.findViewById(R.id.camera_listviewitem_description);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            holder.city.setText(getItem(position).city);
            holder.description.setText(getItem(position).description);

            // Only the row at selectedItem is yellow. Every other row is reset to light gray,
            // because recycled rows keep their old colors.
            if (selectedItem == position){
                holder.city.setTextColor(Color.YELLOW);
                holder.description.setTextColor(Color.YELLOW);
            }else {
                holder.city.setTextColor(Color.LTGRAY);
                holder.description.setTextColor(Color.LTGRAY);
            }
            return convertView;
        }
    }

    class ViewHolder{
        TextView city;
        TextView description;
    }

    /**
     * Not a framework callback; the host passes key events here. It returns true when the key was
     * handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        switch (keyCode){
            // The media play/pause key acts like tapping the play overlay.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // 85
                onClick(cameraPreview_play);
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reloads an ad when VivatTV allows ads, whatever the request code. The
        // listener set in onCreate shows the ad once it has loaded.
        if (callback.getvivat().is_show_google_ads()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
