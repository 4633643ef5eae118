package com.dravetra.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dialog showing a web page in a WebView: the string is loaded as an address when isUrl is true,
 * otherwise as HTML text.
 */
public class GenericWebViewDialogFragment extends DialogFragment {

    public static final String TAG = GenericWebViewDialogFragment.class.getSimpleName();

    private static final String ARG_URL = "url";
    private static final String ARG_IS_URL = "isUrl";

    public static GenericWebViewDialogFragment newInstance(String url, boolean isUrl) {
        GenericWebViewDialogFragment fragment = new GenericWebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_IS_URL, isUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Keeps links and redirects inside the dialog instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments().getString(ARG_URL);
        if (getArguments().getBoolean(ARG_IS_URL))
            webView.loadUrl(url);
        else
            webView.loadData(url, "text/html", "UTF-8");
        return webView;
    }
}
