/*
 * Lets the user pick an area and then a city from dialogs, then lists that city's terminal streets
 * in tabs: one tab with all streets and one for each provider. select_terminal runs as a chain of
 * steps. Even steps have VivatTV prepare a list on a new thread; odd steps read it and show a
 * selection dialog whose listener starts the next even step; the last step builds the tabs. Each
 * resume restarts the chain, from the saved city when save_terminal_state is set. Tapping a street
 * offers a web search for it, and cancelling a selection dialog leaves the screen.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TerminalsFragment extends Fragment {

    TextView city_label;
    View view;
    /**
     * These arrays stay empty until steps 1, 3 and 5 fill them; the dialog listeners index area
     * and city by the chosen item.
     */
    String[] city = new String[]{};
    String[] area = new String[]{};
    String[] providers = new String[]{};
    ArrayList<VivatTV.TerminalItem> street = new ArrayList<>();
    ProgressDialog progressDialog;
    /**
     * Set in onAttach and cleared in onDetach. Steps posted from background threads check isAdded
     * before using it again.
     */
    OnSelectedFragmentListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so step 5 can find the TabHost after onCreateView has returned.
        view = inflater.inflate(R.layout.fragment_terminals, container, false);
        city_label = (TextView) view.findViewById(R.id.terminal_city_label);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new dialog is made on each resume, since onPause dismisses the old one. It cannot be
        // cancelled, so it stays until step 5 or a cancelled selection dialog hides it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Загрузка ...");
        progressDialog.show();

        // With save_terminal_state and a saved city, areas and cities are skipped and streets load
        // for that city. Without a saved city, the area is asked for as without the option.
        if (getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("save_terminal_state", false)
                && !getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("last_terminal_city", "").isEmpty()) {
            select_terminal(4, getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("last_terminal_city", ""));
        } else {
            // The default path starts from areas; the text becomes the title of the area dialog.
            select_terminal(0, "Области");
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed so the loading dialog is not left on screen while the fragment is paused.
        progressDialog.dismiss();
    }


    // Steps: 0 load areas, 1 pick area, 2 load cities, 3 pick city, 4 load streets, 5 build tabs
    private void select_terminal(int step, final String arg) {
        // Even steps prepare data on a new thread and post the next odd step to the UI thread. Odd
        // steps read what was prepared. arg is the dialog title for step 1, the area for steps 2–3
        // and the city for steps 4–5. The threads keep the activity and VivatTV, and the next step
        // is dropped once this screen has been left.
        final Activity activity = getActivity();
        final VivatTV vivat = callback.getvivat();
        switch (step) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        vivat.prepareAreaList();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) select_terminal(1, arg);
                            }
                        });
                    }
                }).start();
                break;
            case 1:
                // Reads what step 0 prepared. Choosing an item goes through
                // TerminalOnSelectItemListener(0) to step 2 with the chosen area.
                area = callback.getvivat().getArea();

                new AlertDialog.Builder(getActivity()).
                        setTitle(arg).
                        setItems(area, new TerminalOnSelectItemListener(0)).
                        setCancelable(true).setOnCancelListener(new SelectionOnCancelListener()).show();
                break;
            case 2:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        vivat.prepareCityList(arg);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) select_terminal(3, arg);
                            }
                        });
                    }
                }).start();
                break;
            case 3:
                // The area passed in becomes the dialog title. Choosing a city goes through
                // TerminalOnSelectItemListener(1) to step 4.
                city = callback.getvivat().getCity();
                new AlertDialog.Builder(getActivity()).
                        setTitle(arg).
                        setItems(city, new TerminalOnSelectItemListener(1)).
                        setCancelable(true).setOnCancelListener(new SelectionOnCancelListener()).show();
                break;
            case 4:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        vivat.prepareStreetList(arg);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) select_terminal(5, arg);
                            }
                        });
                    }
                }).start();
                break;
            case 5:
                // The city is saved on every completed run, whether or not save_terminal_state is
                // on, so turning the option on later resumes from the last city shown.
                getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                        .putString("last_terminal_city", arg).apply();
                city_label.setText(arg);
                // One tab per provider name is added after the Все tab; with no providers, only
                // that tab shows.
                providers = callback.getvivat().getProviders();
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                TabHost tabHost = (TabHost) view.findViewById(R.id.terminalTabHost);
                // setup() is required before addTab on a TabHost taken from a layout. Tabs from an
                // earlier resume are cleared first.
                tabHost.setup();
                // Without clearing, each resume would add another full set of tabs.
                tabHost.clearAllTabs();

                ListView listView = new ListView(getActivity());
                listView.setLayoutParams(llp);
                listView.setOnItemClickListener(new MyOnItemClickListener(arg));
                listView.setTag(arg);
                // getStreet("all") fills the first tab, and each provider tab calls getStreet with
                // its provider name.
                listView.setAdapter(new TerminalAdapter(getActivity(), R.layout.terminal_listview_item, callback.getvivat().getStreet("all")));
                TabHost.TabSpec tabSpec;
                // The tags are "tab" and then "tab_0", "tab_1" and so on by provider index, so
                // they stay unique within the host.
                tabSpec = tabHost.newTabSpec("tab");
                tabSpec.setIndicator("Все");
                tabSpec.setContent(new MyTabContentFactory(listView));
                tabHost.addTab(tabSpec);

                for (int i = 0; i < providers.length; i++) {
                    ListView listViewP = new ListView(getActivity());
                    listViewP.setLayoutParams(llp);
                    listViewP.setOnItemClickListener(new MyOnItemClickListener(arg));
                    listViewP.setTag(arg);
                    listViewP.setAdapter(new TerminalAdapter(getActivity(), R.layout.terminal_listview_item, callback.getvivat().getStreet(providers[i])));
                    TabHost.TabSpec tabSpecP;
                    tabSpecP = tabHost.newTabSpec("tab_" + i);
                    tabSpecP.setIndicator(providers[i]);
                    tabSpecP.setContent(new MyTabContentFactory(listViewP));
                    tabHost.addTab(tabSpecP);
                }
                // Ends the loading shown since onResume; the dialog object is kept for onPause to
                // dismiss.
                progressDialog.hide();
                break;
        }
    }


    /**
     * Picks a provider icon by substring of the provider name, testing in the order written, so
     * the first match wins. A name matching none gives null, and the row then shows no image.
     */
    private Drawable getDrawable(String provider) {
        if (provider.contains("Alfapay")) {
            return getResources().getDrawable(R.drawable.alfapay);
        } else if (provider.contains("Citypay")) {
            return getResources().getDrawable(R.drawable.citypay);
        } else if (provider.contains("Easypay")) {
            return getResources().getDrawable(R.drawable.easypay);
        } else if (provider.contains("nonstop")) {
            return getResources().getDrawable(R.drawable.nonstop);
        } else if (provider.contains("кредит")) {
            return getResources().getDrawable(R.drawable.nkredit);
        } else {
            return null;
        }
    }


    /**
     * step decides what a chosen item does: 0 loads cities for the chosen area, 1 loads streets
     * for the chosen city, and 2 starts over from areas. which indexes the array the dialog was
     * built from.
     */
    private class TerminalOnSelectItemListener implements DialogInterface.OnClickListener {
        int step;

        TerminalOnSelectItemListener(int step) {
            this.step = step;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (step) {
                case 0:
                    select_terminal(2, area[which]);
                    break;
                case 1:
                    select_terminal(4, city[which]);
                    break;
                case 2:
                    select_terminal(0, "Области");
                    break;
            }
            dialog.dismiss();
        }
    }

    private class TerminalAdapter extends ArrayAdapter<VivatTV.TerminalItem> {
        int resource;

        public TerminalAdapter(Context context, int resource, List<VivatTV.TerminalItem> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        /**
         * Reuses row views through the TerminalAdapterHolder kept in the view tag. Each row shows
         * the icon from getDrawable for the item's provider, and the item's street.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            TerminalAdapterHolder holder;

            if (view == null) {

                holder = new TerminalAdapterHolder();
                view = getActivity().getLayoutInflater().inflate(resource, null, false);
                holder.image = (ImageView) view.findViewById(R.id.terminal_listview_item_image);
                holder.text = (TextView) view.findViewById(R.id.terminal_listview_item_text);
                view.setTag(holder);
            } else {
                holder = (TerminalAdapterHolder) view.getTag();
            }
            holder.image.setImageDrawable(getDrawable(getItem(position).provider));
            holder.text.setText(getItem(position).street);

            return view;
        }
    }

    private class TerminalAdapterHolder {
        ImageView image;
        TextView text;
    }

    /**
     * Hands the TabHost a list view that is already built. createTabContent gives that view the
     * tab's tag, replacing the city tag set when the list was made.
     */
    private class MyTabContentFactory implements TabHost.TabContentFactory {
        View view;

        MyTabContentFactory(View view) {
            this.view = view;
        }

        @Override
        public View createTabContent(String tag) {
            view.setTag(tag);
            return view;
        }
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        String city;

        private MyOnItemClickListener(String city) {
            this.city = city;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: city A and street B give the query "A, B", which Uri.encode escapes before
            // it is added to the search URL.
            final String query = city + ", " + ((VivatTV.TerminalItem) parent.getAdapter().getItem(position)).street;

            new AlertDialog.Builder(getActivity()).setTitle("").setMessage("Искать адрес в интернет ?").setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)));
                    try {
                        // When no app can open the URL, the exception is only printed and nothing
                        // is shown.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }).show();
        }
    }

    /**
     * Cancelling any selection dialog hides the progress dialog and pops this screen, returning to
     * the main menu as Back does.
     */
    private class SelectionOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            progressDialog.hide();
            dialog.dismiss();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Implemented by the hosting activity and checked in onAttach; this class calls only getvivat.
     */
    interface OnSelectedFragmentListener {

        void selectFragment(int action);

        VivatTV getvivat();
    }
}
