/*
 * Shows the page at the "URL" argument inside a WebView with JavaScript and file access turned
 * off. A progress bar follows the load and hides when it reaches 100, and certificate errors raise
 * an alert whose OK button cancels the load. While the fragment is resumed, the Back key is routed
 * through HomeActivity's navigation, and the app-name title is restored when the view is
 * destroyed.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.ui.activity.HomeActivity;

public class WebViewFragment extends BaseFragment {
    private WebView webView;
    private ProgressBar progressBar;

    private void setupWebView(View v) {
        // The caller must put the page address in the arguments under "URL"; it is loaded once
        // setup is complete.
        String url = getArguments().getString("URL");
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        webView = (WebView) v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(false);
        // Passing true clears the disk cache as well as the memory cache, so the page is fetched
        // again.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDisplayZoomControls(false);
        // This replaces the plain WebChromeClient set above, so ProgressWebChromeClient is the one
        // that receives progress callbacks.
        webView.setWebChromeClient(new ProgressWebChromeClient());
        webView.setWebViewClient(new WebViewClient()
        {
            // The handler is neither continued nor cancelled until the user taps OK, which cancels
            // it; the page never proceeds past a certificate error.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Tell the user about the certificate problem and stop loading the page.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String message = "SSL Certificate error.";
                // Error codes not listed here, such as SSL_DATE_INVALID or SSL_INVALID, keep the
                // generic message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            }
        });
        // Loading starts only after both clients are attached, so the first page load reports
        // progress and certificate errors.
        webView.loadUrl(url);
    }

    /**
     * Forwards each progress value (0 to 100) to updateProgress before the default handling.
     */
    private class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar hides only at exactly 100, and this class never makes it visible again, so later
        // navigation in the same view shows no bar.
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Puts the app name back as the title when leaving, but only when the host is
        // HomeActivity.
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setTitleText(getString(R.string.app_name));
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused for its OnKeyListener to receive the Back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-up of Back is consumed, and only under HomeActivity; every other
                // key event returns false and gets default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && activity instanceof HomeActivity) {
                    ((HomeActivity) activity).navigateBack();
                    ((HomeActivity) activity).resetNavigation();
                    return true;
                } else return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView(view);
    }
}
