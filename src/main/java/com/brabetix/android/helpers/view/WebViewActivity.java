package com.brabetix.android.helpers.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.personal.DeepLinkIntentActivity;

public class WebViewActivity extends Activity implements IDialogFragmentListener {

    /**
     * Tag identifying the leave-confirmation dialog, so onDialogPositiveClick ignores other
     * dialogs.
     */
    public static final String TAG_BACK = "tag_back";
    public ProgressBar pbLoading;
    public WebView mWebView;
    public TextView tvError;
    /**
     * Both defaults match the fallbacks used when reading the extras in onCreate.
     */
    public boolean overrideUrlLoading = false;
    public boolean showDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        if (getIntent().getExtras() == null) {
            // finish does not end onCreate, but the else branch is skipped, so the views below are
            // never looked up.
            finish();
        } else {
            Bundle bundle = getIntent().getExtras();
            String url = bundle.getString("url");
            String title = bundle.getString("title");
            this.overrideUrlLoading = bundle.getBoolean("overrideUrlLoading", false);
            this.showDialog = bundle.getBoolean("showDialog", true);

            tvError = (TextView) findViewById(R.id.tv_no_internet_webview);
            pbLoading = (ProgressBar) findViewById(R.id.pb_web_view_progress);
            mWebView = (WebView) findViewById(R.id.wv_web_view);

            // Both url and title are required; either being null or empty closes the activity.
            if (StringUtil.isNullOrEmpty(url) || StringUtil.isNullOrEmpty(title)) {
                finish();
            } else {
                // Offline, the page is never loaded and the action bar is not configured.
                if (!CommonFunctions.isNetworkAvailable(getApplication())) {
                    tvError.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    mWebView.setVisibility(View.GONE);
                } else {
                    // getActionBar can be null depending on the theme, hence the check before
                    // setting up the up button and title.
                    if (getActionBar() != null) {
                        getActionBar().setDisplayShowHomeEnabled(true);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        getActionBar().setTitle(title);
                        getActionBar().setDisplayShowTitleEnabled(true);
                    }

                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setWebViewClient(new WebViewClient() {
                        // Reveals the page and hides both the progress bar and the error text once
                        // loading finishes.
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            pbLoading.setVisibility(View.GONE);
                            mWebView.setVisibility(View.VISIBLE);
                            tvError.setVisibility(View.GONE);
                        }

                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            boolean result = false;
                            if (overrideUrlLoading && url.startsWith("brabetix://")) {
                                // The page is hidden behind the progress bar before handing the
                                // link to DeepLinkIntentActivity with FLAG_ACTIVITY_CLEAR_TOP.
                                mWebView.setVisibility(View.GONE);
                                pbLoading.setVisibility(View.VISIBLE);
                                startActivity(new Intent(getApplicationContext(), DeepLinkIntentActivity.class).setData(Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                result = true;
                            }
                            return result;
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            // On a load error only the error text remains visible.
                            pbLoading.setVisibility(View.GONE);
                            mWebView.setVisibility(View.GONE);
                            tvError.setVisibility(View.VISIBLE);
                        }
                    });

                    mWebView.loadUrl(url);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button asks for confirmation whenever showDialog is set, regardless of
                // overrideUrlLoading.
                if (showDialog)
                    showDialog();
                else
                    finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onBackPressed() {
        // Back asks only when both flags are set; otherwise it uses the default back behaviour.
        if (overrideUrlLoading && showDialog)
            showDialog();
        else
            super.onBackPressed();
    }

    private void showDialog() {
        // Yes/no confirmation in the Theme_Gray style, using the form editor's back-dialog title
        // and message.
        DialogFragmentStyled fragment = DialogFragmentStyled.newInstance(R.style.Theme_Gray).setNoButtonText(getString(R.string.no)).setOkButtonText(getString(R.string.yes)).setMessageText(getString(R.string.form_editor_back_dialog_message)).setTitleText(getString(R.string.form_editor_back_dialog_title));
        fragment.show(getFragmentManager(), TAG_BACK);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the dialog shown with TAG_BACK closes the activity on a positive answer.
        if (dialog.getTag().equals(TAG_BACK))
            finish();
    }

    /**
     * Declining keeps the activity open with the current page.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Cancelling the dialog likewise leaves the activity as it is.
     */
    @Override
    public void onDialogCancel(DialogFragment dialog) {
    }
}
