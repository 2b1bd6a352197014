/*
 * Shows why the app cannot work, chosen by the access level that the host's VivatTV reports. The
 * Wi-Fi settings button appears for levels -4 and -5, and an overflow icon opens a context menu.
 * Clicks handled by onClick and context-menu choices pass their view or item id to the host's
 * selectFragment, so the host decides which screen follows. onAttach requires the host to
 * implement OnSelectedFragmentListener.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ErrorFragment extends Fragment implements View.OnClickListener {
    interface OnSelectedFragmentListener{
        void selectFragment(final int id);
        VivatTV getvivat();
    }
    OnSelectedFragmentListener callback;
    public ErrorFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, with its name in the message.
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement callback interface OnSelectedFragmentListener.");
        }
    }

    @Override
    public void onClick(View v){
        // The view id is passed as it is; mapping ids to screens is left to the host.
        callback.selectFragment(v.getId());
    }
    TextView userMessage;
    Button btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_error, container, false);
        setHasOptionsMenu(true);
        ImageView iv = (ImageView) rootView.findViewById(R.id.ic_action_overflow);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain click opens the menu that registerForContextMenu below ties to this
                // icon.
                v.showContextMenu();
            }
        });

        registerForContextMenu(iv);


        userMessage = (TextView)rootView.findViewById(R.id.user_message);
        btn = (Button)rootView.findViewById(R.id.wifimanagerbutton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings screen.
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // Hidden until onResume decides from the access level.
        btn.setVisibility(View.GONE );
        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Evaluated on every resume, so the message and the Wi-Fi button follow the current access
        // level each time the fragment returns.
        btn.setVisibility(View.GONE);
        // Levels -1 and 1 show the same client-id message, 0 and -2 show serial number and MAC,
        // and -3 to -5 show fixed text. Any other level keeps the previous text.
        switch (callback.getvivat().getAccess_level()) {
            case -1:
                String s = String.format(getString(R.string.init_error_msg__1),callback.getvivat().getClient_id());
                Spannable spa = new SpannableString(s);
                // Colours the first occurrence of the client id green; with id "1234" found at
                // index 20, the span covers 20 to 24.
                spa.setSpan(new ForegroundColorSpan(Color.GREEN),s.indexOf(callback.getvivat().getClient_id()), s.indexOf(callback.getvivat().getClient_id())+callback.getvivat().getClient_id().length(), 0);
                // Centres the whole message.
                spa.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0, s.length(), 0);
                userMessage.setText(spa);
                break;
            case -2:
                // The resource text is joined to the pattern before formatting, so any % in it is
                // read as a format specifier.
                s = String.format(getString(R.string.init_error_msg__2)+"\nsn: %s\nmac: %s",
                        callback.getvivat().getSerial_number(),
                        callback.getvivat().getMac_addr());
                userMessage.setText(s);
                break;
            case -3:
                userMessage.setText("Нет доступа к Интернет.\nРабота приложения не возможна.");
                break;
            case -4:
                userMessage.setText("Нет доступа к Интернет.. -4 \nРабота приложения не возможна.");
                btn.setVisibility(View.VISIBLE);
                break;
            case -5:
                userMessage.setText("Нет доступа к Интернет.. -5\nРабота приложения не возможна.");
                btn.setVisibility(View.VISIBLE);
                break;
            case 0:
                s = String.format(getString(R.string.init_error_msg_0)+"\nsn: %s\nmac: %s",
                        callback.getvivat().getSerial_number(),
                        callback.getvivat().getMac_addr());
                userMessage.setText(s);
                break;
            case 1:
                s = String.format(getString(R.string.init_error_msg__1),callback.getvivat().getClient_id());
                spa = new SpannableString(s);
                spa.setSpan(new ForegroundColorSpan(Color.GREEN),s.indexOf(callback.getvivat().getClient_id()), s.indexOf(callback.getvivat().getClient_id())+callback.getvivat().getClient_id().length(), 0);
                spa.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0, s.length(), 0);
                userMessage.setText(spa);
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Fills the menu from main_context_menu and adds a header.
        this.getActivity().getMenuInflater().inflate(R.menu.main_context_menu, menu);
        menu.setHeaderTitle(getString(R.string.context_menu_preferences));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every chosen item id goes to the host before the default handling.
        callback.selectFragment(item.getItemId());return super.onContextItemSelected(item);
    }


}
