/*
 * Shows one of four web pages in a WebView, with the page and the toolbar title chosen by the
 * integer "des" argument; any other value falls back to the about page. The view's history, form
 * data and cache are cleared before loading, and the progress bar is hidden once a page finishes.
 * The toolbar's back icon follows the layout direction, and tapping it goes back in the activity.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.prefs.Links;
import com.elvolor.tiktim.prefs.SettingsActivity;

public class WebViewFragment extends Fragment {

    private AppCompatActivity activity;
    private Context context;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pages_fragment_web_view_main, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        WebView webView = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.progressBar);
        // context is set in onCreate, which runs before onCreateView.
        if (new SettingsActivity(context).getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
        }
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // Hidden on the first finished page and never shown again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

        });
        // A missing "des" reads as 0 and shows the same page as the default branch.
        switch (getArguments().getInt("des", 0)) {
            case 0: // about
                webView.loadUrl(Links.getSiteUrl());
                toolbar.setTitle(getResources().getString(R.string.about));
                break;
            case 1: // privacy
                webView.loadUrl(Links.getPrivacyUrl());
                toolbar.setTitle(getResources().getString(R.string.privacy));
                break;
            case 2: // terms
                webView.loadUrl(Links.getTermsUrl());
                toolbar.setTitle(getResources().getString(R.string.termsOfUseAndPrivacy));
                break;
            case 3: // help
                webView.loadUrl(Links.getHelpUrl());
                toolbar.setTitle(getResources().getString(R.string.help));
                break;
            default:
                webView.loadUrl(Links.getSiteUrl());
                toolbar.setTitle(getResources().getString(R.string.about));
                break;
        }
        // Installed after the title is set.
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here for use in onCreateView and the navigation listener.
        context = getContext();
        activity = (AppCompatActivity) getActivity();
    }
}
