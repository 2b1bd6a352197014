/*
 * Displays the subscriber's account details and recent payments, all read from the host's VivatTV
 * object. onCreateView first calls prepareAccountInfo, then copies each getter's value into its
 * text view, and fills a ListView through PaymentAdapter. PaymentAdapter reuses row views by
 * storing an AccountViewHolder in each row's tag. A NullPointerException anywhere in that filling
 * is logged and swallowed. Views filled before the exception keep their text, and the rest keep
 * what the layout gives them.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class AccountFragment extends Fragment {
    /**
     * Assigned in onAttach; onCreateView reads it, which is safe because the framework attaches a
     * fragment before creating its view.
     */
    OnSelectedFragmentListener callback;

    public interface OnSelectedFragmentListener {
        VivatTV getvivat();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_account, container, false);

        TextView clientID = (TextView) view.findViewById(R.id.account_ClientID);
        TextView balance = (TextView) view.findViewById(R.id.account_Balance);
        TextView tariff_name = (TextView) view.findViewById(R.id.account_Tariff_name);
        TextView price = (TextView) view.findViewById(R.id.account_Price);
        TextView interval_price = (TextView) view.findViewById(R.id.account_Interval);
        TextView count_channel = (TextView) view.findViewById(R.id.account_CountChanel);
        TextView serial_number = (TextView) view.findViewById(R.id.account_SerialNumber);
        TextView mac_addr = (TextView) view.findViewById(R.id.account_macAddr);
        ListView payments_list = (ListView) view.findViewById(R.id.account_ListView);

        try {
            // Runs on the UI thread before any getter below, so the screen is not returned until
            // this call finishes.
            callback.getvivat().prepareAccountInfo();

            serial_number.setText("s/n: " + callback.getvivat().getSerial_number());
            mac_addr.setText("mac: " + callback.getvivat().getMac_addr());

            clientID.setText(callback.getvivat().getClient_id());
            balance.setText(callback.getvivat().getBalance());
            tariff_name.setText(callback.getvivat().getTarif_name());
            price.setText(callback.getvivat().getPrice());
            // toLowerCase without an argument uses the device's default locale.
            interval_price.setText(callback.getvivat().getInterval_price().toLowerCase());
            count_channel.setText(callback.getvivat().getCount_channel());


            PaymentAdapter adapter = new PaymentAdapter(getActivity(), R.layout.last_payments_item_layout, callback.getvivat().getLast_payments());
            payments_list.setAdapter(adapter);
            // The balance string is parsed as a float: for example "-12.5" turns the text red,
            // while "0" or "3.00" keeps the layout's colour.
            if (Float.valueOf(callback.getvivat().getBalance()) < 0){
                balance.setTextColor(Color.RED);
            }
        }catch (NullPointerException e){e.printStackTrace();}

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds one row per VivatTV.Last_payments entry from the layout passed to the constructor.
     */
    class PaymentAdapter extends ArrayAdapter<VivatTV.Last_payments> {

        private int layout_resource;

        public PaymentAdapter(Context context, int resource, List<VivatTV.Last_payments> objects) {
            super(context, resource, objects);
            layout_resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AccountViewHolder holder;

            // A new row is inflated and its holder stored as the view's tag; recycled rows get
            // their views back from the tag, so findViewById runs once per inflated row.
            if (convertView == null){
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(layout_resource, null);

                holder = new AccountViewHolder();
                holder.pay_date = (TextView) convertView.findViewById(R.id.list_item_pay_date);
                holder.sum_pay = (TextView) convertView.findViewById(R.id.list_item_sum_pay);
                holder.descript = (TextView) convertView.findViewById(R.id.list_item_descript);
                convertView.setTag(holder);
            }else {
                holder = (AccountViewHolder) convertView.getTag();
            }

            holder.pay_date.setText(getItem(position).pay_date);
            // An in_out value of "0" marks an outgoing payment with a leading minus: sum_pay "150"
            // with in_out "0" shows "-150", while in_out "1" shows "150".
            holder.sum_pay.setText(
                    ( getItem(position).in_out.equals("0") ? "-" : "" ) + getItem(position).sum_pay);
            holder.descript.setText(getItem(position).descript);

            return convertView;
        }
    }

    /**
     * Cache of the three text views of one payment row, kept in the row's tag.
     */
    static class AccountViewHolder{
        TextView pay_date;
        TextView sum_pay;
        TextView descript;
    }
}
