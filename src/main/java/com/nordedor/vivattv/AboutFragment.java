/*
 * Shows an About screen whose contact entries open phone, mail and other links through ACTION_VIEW
 * intents, and whose button swaps the contact list for an embedded web page. The host activity
 * must implement OnSelectedFragmentListener. onAttach casts the activity to that interface and
 * onDetach clears it again. The host is expected to call onBackPressed so that a back press first
 * closes the web page before doing anything else.
 */
package com.nordedor.vivattv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and nulled in onDetach; onClick dereferences it for the first contact entry,
     * so clicks rely on the fragment being attached.
     */
    OnSelectedFragmentListener callback;

    /**
     * Contract the host activity must fulfil; selectFragment receives a screen id such as
     * MainActivity.PHONE_FRAGMENT.
     */
    interface OnSelectedFragmentListener {
        VivatTV getvivat();
        void selectFragment(int id);
    }

    WebView webView;
    LinearLayout linearLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnSelectedFragmentListener) activity;
        } catch (ClassCastException e) {
            // The failed cast is rethrown with the activity's name, so attaching to an activity
            // that lacks the interface fails at once rather than on the first click.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // All nine contact views share this fragment as listener and onClick dispatches on the
        // view id, so a new contact view also needs a case there.
        view.findViewById(R.id.about_tel_0).setOnClickListener(this);
        view.findViewById(R.id.about_tel_1).setOnClickListener(this);
        view.findViewById(R.id.about_tel_2).setOnClickListener(this);
        view.findViewById(R.id.about_tel_3).setOnClickListener(this);
        view.findViewById(R.id.about_tel_4).setOnClickListener(this);
        view.findViewById(R.id.about_tel_5).setOnClickListener(this);
        view.findViewById(R.id.about_tel_6).setOnClickListener(this);
        view.findViewById(R.id.about_email_1).setOnClickListener(this);
        view.findViewById(R.id.about_email_2).setOnClickListener(this);

        // webView
        webView = (WebView) view.findViewById(R.id.about_webview);
        // The button handler and onBackPressed toggle these two views in opposite directions, so
        // at most one of them is made visible by this code at a time.
        linearLayout = (LinearLayout) view.findViewById(R.id.about_scrollview);

        view.findViewById(R.id.about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // just show webview...
                linearLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // The client is set again on each press; returning true after loading the link in
                // the same view keeps navigation inside this WebView instead of handing links to
                // another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                webView.loadUrl("http://forms.example/feedback");
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.about_tel_0:
                // This entry switches the host to another screen instead of starting an intent.
                callback.selectFragment(MainActivity.PHONE_FRAGMENT);
                break;
            case R.id.about_tel_1:
                call(Intent.ACTION_VIEW, "tel:+10000000001");
                break;
            case R.id.about_tel_2:
                call(Intent.ACTION_VIEW, "tel:+10000000002");
                break;
            case R.id.about_tel_3:
                call(Intent.ACTION_VIEW, "tel:+10000000003");
                break;
            case R.id.about_tel_4:
                call(Intent.ACTION_VIEW, "tel:+10000000004");
                break;
            case R.id.about_tel_5:
                // call accepts any URI string, so schemes other than tel: and mailto: go through
                // the same path.
                call(Intent.ACTION_VIEW, "skype:example.support");
                break;
            case R.id.about_email_1:
                call(Intent.ACTION_VIEW, "mailto:info@company.example");
                break;
            case R.id.about_tel_6:
                call(Intent.ACTION_VIEW, "tel:+10000000006");
                break;
            case R.id.about_email_2:
                call(Intent.ACTION_VIEW, "mailto:support@company.example");
                break;
        }
    }

    /**
     * Wraps the URI string in an intent with the given action and starts it; the system picks the
     * app that handles the scheme.
     */
    private void call(String action, String number) {
        Intent intent = new Intent(action, Uri.parse(number));
        startActivity(intent);
    }

    /**
     * Returns true when the back press was used to close the web page and restore the contact
     * list, and false when the web page was not showing, so the host can then do its default
     * handling.
     */
    public boolean onBackPressed(){
        // On Back Press, hide the webview
        // and restore the linear layout
        boolean result = false;
        if (webView.getVisibility() == View.VISIBLE){
            webView.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }
}
