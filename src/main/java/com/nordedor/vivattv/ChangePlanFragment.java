/*
 * Shows a form for requesting a change of tariff plan. When the view is created, a progress dialog
 * covers the screen and a worker thread fetches the subscriber's register data through the host
 * activity's VivatTV. The result then either raises a warning about pending requests or fills a
 * radio group with tariffs chosen by the country of the client's IP. Checking a radio button
 * stores its label in descript. submit checks the text fields and descript, then sends them with
 * the stored country on another worker thread. The host must implement OnSelectedFragmentListener,
 * and both worker paths reach VivatTV only through that callback.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Фрагмент с формой заявки на изменение тарифного плана
 *
 */
public class ChangePlanFragment extends Fragment{


    /**
     * Contract the host activity must meet; getvivat supplies the VivatTV that both the
     * register-data load and submit call from worker threads.
     */
    interface OnSelectedFragmentListener{
         void selectFragment(final int id);
        VivatTV getvivat();
    }
    /**
     * Bound in onCreateView, so they are null before the view exists and submit can only run after
     * it.
     */
    TextView fioTextView,addrTextView,phoneTextView,emailTextView;
    RadioGroup radioGroup;
    OnSelectedFragmentListener callback;
    /**
     * Set from "first_entrance"; when true, one extra test tariff costing 10 is offered.
     */
    Boolean firstEntrance;
    /**
     * True when the server reports an unresolved request, and set to true again after a successful
     * submit; while true the tariff choice is not built.
     */
    Boolean unresolvedRequest = false;
    /**
     * Ids of requests with status 0, joined by a comma and two spaces, and put in place of "??" in
     * the warning text.
     */
    String unresolvedRequestsId = "";
    /**
     * country and ipaddr come from data.ip, and country is sent with the request; descript is the
     * label of the checked tariff, and submit refuses to send while it is null or empty.
     */
    String country,ipaddr,phone,addr,email,fio,descript;
    /**
     * One dialog serves both the load and the send: created in onCreateView, hidden when a result
     * arrives and dismissed in onPause.
     */
    ProgressDialog progressDialog;
    /**
     * Filled by the load, in display order; each entry becomes one radio button.
     */
    List<Tariff> tariffsList = new ArrayList<Tariff>();
    Integer requestId;

    Preference preference;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the rethrown exception
            // names the activity.
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+"you must implement callback interface OnSelectedFragmentListener.");
        }
    }

    @Override
    public void onPause() {
        // A dialog left showing by a pending load or send is dismissed here, before the fragment
        // pauses.
        progressDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the background thread started in onCreateView; getRegisterData is called off the UI
     * thread, and everything touching views is posted back to it, unless the screen was left
     * meanwhile.
     */
    Runnable loadRegisterData = new Runnable() {
        @Override
        public void run() {
            // Captured before getRegisterData so the posted UI code has an activity to run on.
            final Activity activity = getActivity();
            // A null answer skips parsing and falls through to building an empty choice.
            final JSONObject registerData = (JSONObject) callback.getvivat().getRegisterData();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    try {
                        // Data is parsed only when an answer came and its "error" is absent or
                        // null; otherwise the tariff list stays empty.
                        if(registerData != null && registerData.isNull("error")) {
                            // Expects data.first_entrance, data.unresolved, data.requests and
                            // data.ip with country and ip; a missing key throws JSONException,
                            // which is only logged, and the code below still runs with whatever
                            // was set so far.
                            JSONObject data = registerData.getJSONObject("data");
                            firstEntrance = data.getBoolean("first_entrance");
                            unresolvedRequest = data.getBoolean("unresolved");
                            JSONArray requests = data.getJSONArray("requests");

                            // Only status 0 counts as pending; for requests with id "7" status 0,
                            // id "8" status 1 and id "9" status 0, the string becomes "7,  9".
                            for (Integer i = 0; i < requests.length(); i++)
                                if ((requests.getJSONObject(i).getInt("status")) == 0)
                                    unresolvedRequestsId += (unresolvedRequestsId.length() > 0
                                            ? ",  " : "") + requests.getJSONObject(i).getString("id"); //получить уникальный id запроса

                            country = data.getJSONObject("ip").getString("country");
                            ipaddr = data.getJSONObject("ip").getString("ip");

                            // Country "UA" in any letter case gets tariffs costing 60, 99 and 168,
                            // plus the test tariff on first entrance. Any other country gets one
                            // tariff costing 215, plus its own test tariff.
                            if (country.equalsIgnoreCase("UA")) {
                                tariffsList.add(new Tariff(getString(R.string.request_optimal), 60));
                                tariffsList.add(new Tariff(getString(R.string.request_maximal), 99));
                                tariffsList.add(new Tariff(getString(R.string.request_premium), 168));
                                if (firstEntrance) {
                                    tariffsList.add(new Tariff(getString(R.string.request_premium_test), 10));
                                }

                            } else {
                                tariffsList.add(new Tariff(getString(R.string.request_european), 215));

                                if (firstEntrance) {
                                    tariffsList.add(new Tariff(getString(R.string.request_european_test), 10));
                                }
                            }
                        }
                    }catch (JSONException e) {  e.printStackTrace(); }

                    // With a pending request only the warning is shown and the group is never
                    // filled, so descript stays unset and submit stops at its tariff check.
                    if (unresolvedRequest){
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Warning");
                        alertDialog.setMessage(getString(R.string.request_already_sent).replace("??",unresolvedRequestsId));
                        alertDialog.show();
                    }else {
                        // Whatever the layout put in the group is removed before one button per
                        // tariff is added.
                        radioGroup.removeAllViews();
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                View v = getView();
                                if (v != null){
                                    // The checked button carries its Tariff as a tag, so descript
                                    // gets the same text as the button's label.
                                    Tariff tariff = (Tariff) v.findViewById(group.getCheckedRadioButtonId()).getTag();
                                    descript = tariff.name+", "+tariff.cost+getString(R.string.request_uah_month);
                                }

                            }
                        });
                        for(Tariff tariff : tariffsList){
                            RadioButton radioButton = new RadioButton(getActivity());
                            radioButton.setText(tariff.name + ", " + tariff.cost+getString(R.string.request_uah_month));
                            radioButton.setTag(tariff);
                            radioGroup.addView(radioButton);
                        }
                    }
                    // Hidden rather than dismissed so submit can show the same dialog again.
                    progressDialog.hide();
                }
            });
        }
    };

    /**
     * Checks run in order and the first failure shows its toast and returns. The email only has to
     * contain "@", so "a@" passes and "user.example" fails.
     */
    void submit() throws JSONException{

        if(fioTextView.getText().length() == 0 ){
            Toast.makeText(getActivity(),R.string.request_name_incorrect,Toast.LENGTH_SHORT).show();
            return;
        }

        if(addrTextView.getText().length() == 0){
            Toast.makeText(getActivity(),R.string.request_addr_incorrect,Toast.LENGTH_SHORT).show();
            return;
        }

        if(phoneTextView.getText().length() == 0 ){
            Toast.makeText(getActivity(),R.string.request_phone_incorrect,Toast.LENGTH_SHORT).show();

            return;
        }

        if(emailTextView.getText().length() == 0 || !emailTextView.getText().toString().contains("@")){
            Toast.makeText(getActivity(),R.string.request_email_incorrect,Toast.LENGTH_SHORT).show();

            return;
        }

        if(descript == null || descript.length() == 0){
            Toast.makeText(getActivity(),R.string.request_select_tariff, Toast.LENGTH_SHORT).show();
            return;
        }

        // Shows the dialog again with a new message; cancelling it still navigates back, as set up
        // in onCreateView.
        progressDialog.setMessage("Отправка данных ...");
        progressDialog.show();
        // Field texts are copied on the UI thread before the worker starts; descript and country
        // are read from fields inside the worker.
        final String fio = fioTextView.getText().toString();
        final String addr = addrTextView.getText().toString();
        final String phone = phoneTextView.getText().toString();
        final String email = emailTextView.getText().toString();
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null answer, or one whose "error" is present and not null, is reported as a
                // failure below.
                final JSONObject result = callback.getvivat().sendRequest(fio,addr,phone,email,descript,country);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        progressDialog.hide();
                        String message = "";
                        // A missing "request_id" shows the exception text as the message, but the
                        // send is still treated as a success.
                        if(result != null && result.isNull("error")){
                            try {
                                message = getString(R.string.request_send_success) + result.getString("request_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message = e.getMessage();
                            }
                            unresolvedRequest = true;
                            // The form is left before the result dialog is built, and that dialog
                            // still uses the fragment's activity.
                            getActivity().onBackPressed();
                        }else{
                            message = getString(R.string.request_error);
                        }
                        AlertDialog.Builder  alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setMessage(message);
                        alertDialog.show();
                    }
                });
            }
        }).start();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_plan,container,false);
        // A new dialog is made each time the view is created. It can be cancelled with the back
        // key but not by touching outside, and cancelling navigates back.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                getActivity().onBackPressed();
            }
        });
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Загрузка доступных тарифов ...");
        progressDialog.show();

        fioTextView = (TextView) view.findViewById(R.id.fio);
        addrTextView = (TextView) view.findViewById(R.id.addr);
        phoneTextView = (TextView) view.findViewById(R.id.phone);
        emailTextView = (TextView) view.findViewById(R.id.email);

        Button submit = (Button)view.findViewById(R.id.submit_request_btn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    submit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        radioGroup = (RadioGroup)view.findViewById(R.id.radio_group_tariff);

        // Started only after every view and the dialog are set up, since the posted code uses
        // radioGroup and progressDialog.
        new Thread(loadRegisterData).start();

        return view;
    }



    /**
     * One offered plan: the label text and the monthly cost, kept as the radio button's tag.
     */
    class Tariff{
        String name;
        Integer cost;
        Tariff(String name, Integer cost){
            this.name = name;
            this.cost = cost;
        }
    }
}
