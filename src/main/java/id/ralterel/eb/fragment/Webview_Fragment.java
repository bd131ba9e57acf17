/*
 * Shows one web page inside the app under a title, with a spinner while each page loads.
 * onCreateView configures the WebView and its client, then reads the title and URL from the
 * arguments. The client's start and finish callbacks toggle the progress bar for every page,
 * followed links included.
 */
package id.ralterel.eb.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.ralterel.eb.R;

/**
 * In-app web page. Arguments: "URLWebview" the page to load and "TipeData" the title shown above
 * it. Links open inside the same view; back leaves the screen.
 */
public class Webview_Fragment extends BaseFragment implements View.OnClickListener {

    View rootView;
    WebView wvContainer;
    ProgressBar pbLoading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        pbLoading = rootView.findViewById(R.id.awv_progressBar);
        wvContainer = rootView.findViewById(R.id.wvContainer);
        // JavaScript and DOM storage are switched on for pages that rely on script and local
        // storage.
        wvContainer.getSettings().setJavaScriptEnabled(true);
        wvContainer.getSettings().setDomStorageEnabled(true);
        wvContainer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
            }
        });

        Bundle bundle = getArguments();
        // Without arguments the title keeps its layout text and nothing loads.
        if (bundle != null) {
            ((TextView) rootView.findViewById(R.id.tvTitle)).setText(bundle.getString("TipeData", ""));
            String url = bundle.getString("URLWebview", "");
            // The text "null" also counts as no address; the bar is hidden here because no page
            // callbacks will come to hide it.
            if (url == null || url.isEmpty() || url.equals("null")) {
                pbLoading.setVisibility(View.GONE);
            } else {
                wvContainer.loadUrl(url);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBack) {
            getParentFragmentManager().popBackStack();
        }
    }
}
