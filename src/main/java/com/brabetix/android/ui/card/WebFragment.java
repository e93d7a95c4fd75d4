/*
 * Loads the "URL" argument into a WebView with JavaScript enabled, and switches between the
 * progress, empty and web views as pages start, fail and finish. When a page offers a file, the
 * download listener derives a file name and starts a DownloadAsync task. That task shows a
 * cancelable progress dialog targeted at this fragment and copies the response into a private
 * output file in the background. It then asks the system to open the file by its MIME type. The
 * fragment implements the dialog's cancel listener, so onProgressCancel cancels the task held in
 * the download field. The WebView is exposed to the hosting activity for back navigation and is
 * destroyed with the fragment.
 */
package com.brabetix.android.ui.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fragment that shows web page in WebView component.
 * 
 */
public class WebFragment extends Fragment implements ProgressDialogFragment.OnProgressCanceledListener {

    /**
     * Tag under which the download progress dialog is shown, and later looked up to dismiss it.
     */
    private static final String TAG_PROGRESS = "tag_progress";
    /**
     * Public so the hosting activity can step back through page history; it is null until
     * onViewCreated runs.
     */
    public WebView mWebView;
    /**
     * Most recent download task, kept so the dialog's cancel can reach it; each new download
     * replaces it.
     */
    private DownloadAsync download;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.billboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.webview);
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "InlinedApi"
    })
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments are the Bundle the hosting activity passed in, and they must hold a "URL"
        // entry.
        String url = this.getArguments().getString("URL");

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WvClient());
        mWebView.loadUrl(url);

        // Each page event leaves exactly one of the progress, empty and web views visible.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);
                ViewHelper.setVisibility(getView(), R.id.empty, View.GONE);
                ViewHelper.setVisibility(getView(), R.id.webview, View.VISIBLE);

                // An optional "executeAfterLoad" entry is loaded into the same view after every
                // page that finishes loading.
                if (getArguments().containsKey("executeAfterLoad")) {
                    view.loadUrl(getArguments().getString("executeAfterLoad"));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);
                ViewHelper.setVisibility(getView(), R.id.empty, View.GONE);
                ViewHelper.setVisibility(getView(), R.id.webview, View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);
                ViewHelper.setVisibility(getView(), R.id.empty, View.VISIBLE);
                ViewHelper.setVisibility(getView(), R.id.webview, View.GONE);
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // file name is taken from the "filename=" part of the URL, else guessed from the URL
                String fileName;
                try {
                    // Example: for a URL ending in "get?filename=report.pdf&id=7", the name starts
                    // nine characters after "filename=" (its length) and runs up to the next '&',
                    // giving "report.pdf". With no '&', it runs to the end of the URL.
                    int start = url.indexOf("filename=");
                    if (start < 0) {
                        fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    } else {
                        int end = url.indexOf('&', start);
                        fileName = url.substring(start + 9, end < 0 ? url.length() : end);
                    }
                } catch (Exception e) {
                    // Any failure while deriving the name is shown in a toast, and no download
                    // starts.
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                download = new DownloadAsync(getActivity());
                download.execute(url, fileName);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    /**
     * Keeps link navigation inside this WebView by loading the URL itself and reporting the load
     * as handled.
     */
    private class WvClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Gets MIME type specified by the given URL.
     * 
     * @param url
     *            This can be a local path as well.
     * @return MIME type String.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        // When MimeTypeMap finds no extension, the text after the last dot is used instead. For
        // "/files/report.PDF" that is "PDF", which is lowercased to "pdf" before the lookup.
        if (StringUtil.isNullOrEmpty(extension)) {
            int dotPos = url.lastIndexOf('.');

            // A dot in the first or last position gives no extension, so names such as ".hidden"
            // or "name." are skipped here.
            if (0 < dotPos && dotPos < url.length() - 1) {
                extension = url.substring(dotPos + 1, url.length());
            }
        }

        // The type stays null when there is no extension or the map has no entry for it.
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }

        return type;
    }

    /**
     * Takes the URL and the file name as its two parameters, and yields the saved file, or null on
     * any failure.
     */
    private class DownloadAsync extends ManagedAsyncTask<String, Void, File> {

        public DownloadAsync(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is titled with the action bar title and is shown only when an action bar
            // exists.
            if (this.getActivity().getActionBar() != null) {
                ProgressDialogFragment dialog = ProgressDialogFragment.getInstance(getActivity().getActionBar().getTitle().toString(), 
                        WebFragment.this.getString(R.string.web_downloading), true);
                dialog.setTargetFragment(WebFragment.this, 0);
                dialog.show(WebFragment.this.getFragmentManager(), TAG_PROGRESS);
            }
        }

        @Override
        protected File doInBackground(String... params) {
            int count;
            // Only the last path element of the given name is used, so "a/b/c.txt" becomes
            // "c.txt". Empty, "." and ".." names produce no file.
            String fileName = new File(params[1]).getName();
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                return null;
            }
            InputStream input;
            File f;

            try {
                URL url = new URL(params[0]);

                // The output file, the connection and the input stream are all opened before any
                // bytes are read, and a failure in any of them returns null.
                f = FileHelper.getPrivateOutputFile(getActivity(), fileName);
                URLConnection conn = url.openConnection();
                input = conn.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Copies in 2048-byte chunks; the same size is used for the output buffer.
            byte buffer[] = new byte[2048];
            try {
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(f), buffer.length);
                try {
                    while ((count = input.read(buffer)) != -1) {
                        // On cancellation the loop stops between chunks, and the partly written
                        // file is flushed, closed and returned like a complete one.
                        if (isCancelled()) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                } finally {
                    output.close();
                    if (input != null) {
                        input.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    input.close();
                } catch (Exception ignored) {
                }
                // A read or write failure makes the result null, so onPostExecute reports a save
                // error.
                f = null;
            }
            return f;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            // The dialog is found by tag rather than kept in a field. It is dismissed allowing
            // state loss, so it also goes away after the activity state has been saved.
            DialogFragment f = (DialogFragment) getActivity().getFragmentManager().findFragmentByTag(TAG_PROGRESS);
            if (f != null){
                f.dismissAllowingStateLoss();
            }            
            if (result != null && result.exists()) {
                // Opens the file with an activity that handles the MIME type derived from its
                // path; if none can start, a toast is shown instead.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(result), WebFragment.getMimeType(result.getAbsolutePath()));
                try {
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.error_opening_file, Toast.LENGTH_LONG).show();
                }
                
            } else {
                Toast.makeText(Application.getInstance(), R.string.web_error_saving_file, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onProgressCancel() {
        // Nothing happens when no download was ever started.
        if (download != null) {
            download.cancel(true);
        }
    }

}
