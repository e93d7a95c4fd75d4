/*
 * Hosts one WebFragment tagged "webView". The fragment gets a Bundle from saved state or from the
 * intent extras as its arguments, and that Bundle's "Title" entry becomes the action bar title.
 * Without data or an action bar, the activity finishes. Back and the home item first step back
 * through the WebView history, and home closes the activity only when no history is left. Page
 * callbacks turn the title bar progress indicator on and off.
 */
package com.brabetix.android.ui.card;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brabetix.android.interfaces.IPageLoading;
import com.brabetix.android.ui.SingleFragmentActivity;

/**
 * Activity that shows web page in WebView component.
 * 
 */
public class NavigationWebActivity extends SingleFragmentActivity implements IPageLoading {
    
    /**
     * Saved state takes priority over the intent extras, so a recreated activity reuses what
     * onSaveInstanceState stored.
     */
    private Bundle navigationData = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            navigationData = (Bundle)savedInstanceState.clone();
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras!=null){
                navigationData = extras;
            }
        }

        if (navigationData != null && getActionBar() != null) {
            getActionBar().setTitle(navigationData.getString("Title"));
            addFragmentToView(WebFragment.class, "webView", navigationData);
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the entries into the state Bundle so that onCreate finds "Title" and "URL" again
        // after recreation.
        outState.putAll(navigationData);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                if(!handleBackPressed())
                    finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPageFinished(int level) {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onPageStarted(int level) {
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void dataLoaded(boolean noNewDataLoaded) {
    }

    @Override
    public boolean getLoadNewData() {
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the WebView actually moved back a page; otherwise the
        // superclass handles the key.
        return (keyCode == KeyEvent.KEYCODE_BACK && handleBackPressed()) ? true : super.onKeyDown(keyCode, event);
    }
    
    /**
     * Finds the fragment by the same tag used in onCreate, and returns false when the fragment is
     * missing or its WebView has no earlier page.
     */
    private boolean handleBackPressed() {
        WebFragment wf = (WebFragment)getFragmentManager().findFragmentByTag("webView");
        boolean result = false;
        if(wf != null) {
            WebView w = wf.mWebView;
            if (w.canGoBack()) {
                w.goBack();
                result = true;
            }
        }
       return result;
    }
}
