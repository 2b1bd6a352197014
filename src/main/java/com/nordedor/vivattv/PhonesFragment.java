/*
 * Shows the phone list held by VivatTV. onCreateView takes the VivatTV object from the attached
 * activity, fetches the phones on a new thread, and hands them to a PhoneAdapter on the UI thread.
 * The adapter fills one row per entry with country, city, phone and code. callback must be set by
 * onAttach before onCreateView runs, since getvivat is called there.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Фрагмент - список телефонов
 */

public class PhonesFragment extends Fragment {

    /**
     * This has the same two-method contract as MainFragment's listener; the host activity must
     * implement this one too, or onAttach throws.
     */
    interface OnSelectedFragmentListener {
        void selectFragment(int id);
        VivatTV getvivat();
    }
    /**
     * Non-null only between onAttach and onDetach; the loading thread takes its VivatTV first.
     */
    OnSelectedFragmentListener callback;

    /**
     * Written on the loading thread and read on the UI thread when the posted adapter update runs.
     */
    ArrayList<VivatTV.Phone> phones;
    ListView listView;

    /* Установка связи СО МейнАктивити */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so the failure shows
            // at attach time rather than at first use.
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }


    /* Разъединение МейнАктивити */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }


    /* Создание ListView и подключение к ВИВАТТВ */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phones, container,
                false);

        listView = (ListView) view.findViewById(R.id.phone_listview);
        // getPhones runs off the UI thread; the adapter is set on the UI thread once the list is
        // ready, unless the screen was left meanwhile.
        final Activity activity = getActivity();
        // The activity is captured here, so runOnUiThread still has a target if the fragment is
        // detached before getPhones returns; isAdded then skips the update.
        final VivatTV vivat = callback.getvivat();
        new Thread( new Runnable() {
            @Override
            public void run() {
                phones = vivat.getPhones();

                // UI можно изменять только в главном потоке, поэтому
                // используем activity.runOnUiThread()
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After detaching, getActivity would give no context for the adapter, so
                        // the update stops here.
                        if (!isAdded()) return;
                        listView.setAdapter(new PhoneAdapter(getActivity(), R.layout.phone_listview_item, phones));
                    }
                });

            }
        }).start();

        return view;
    }


    // Адаптер списка телефонов
    private class PhoneAdapter extends ArrayAdapter<VivatTV.Phone> {

        /**
         * The row layout id, kept for inflating rows in getView.
         */
        int resource;

        public PhoneAdapter(Context context, int resource, List<VivatTV.Phone> objects) {
            super(context, resource, objects);

            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A row is inflated and its four TextViews looked up only when no recycled view is
            // offered; recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // Because the parent is null, layout params declared on the row's root in the XML
                // are not applied.
                convertView = LayoutInflater.from(getActivity()).inflate(resource, null, false);
                holder.country = (TextView)  convertView.findViewById(R.id.phone_listview_item_country);
                holder.city = (TextView) convertView.findViewById(R.id.phone_listview_item_city);
                holder.phone = (TextView) convertView.findViewById(R.id.phone_listview_item_phone);
                holder.code = (TextView) convertView.findViewById(R.id.phone_listview_item_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.country.setText(getItem(position).country);
            holder.city.setText(getItem(position).city);
            holder.phone.setText(getItem(position).phone);
            holder.code.setText(getItem(position).code);

            return convertView;
        }
    }

    /**
     * Caches a row's four text views and is attached to the row view with setTag.
     */
    private class ViewHolder {
        TextView country;
        TextView city;
        TextView phone;
        TextView code;
    }
}
