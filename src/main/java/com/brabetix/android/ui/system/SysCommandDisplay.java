/*
 * Activity that shows an HTML string, passed under "FullText", in a WebView with JavaScript
 * enabled. The text comes from the saved state when the activity is recreated, otherwise from the
 * launching intent's extras, and it is saved again under the same key so recreation keeps it. The
 * Up button finishes the activity.
 */
package com.brabetix.android.ui.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brabetix.android.R;

public class SysCommandDisplay extends Activity
{
	/**
	 * Stays empty when no extras arrive, so the WebView then loads an empty page.
	 */
	private String fullText = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_message_layout);
		WebView vv = (WebView) findViewById(R.id.webView);		
	    String mime = "text/html";
	    String encoding = "utf-8";
	    
	    getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
	    
	    if(savedInstanceState != null)
		{
			// Saved state takes priority over the intent, so a recreated activity keeps the text
			// it first received.
			Bundle navigationData = (Bundle) savedInstanceState.clone();
		
			fullText = navigationData.getString("FullText");
		}
		else
		{
			Bundle b = getIntent().getExtras();     		    
		    if (b!=null)
		    {
		    	Bundle navigationData = b;
			
		    	fullText = navigationData.getString("FullText");
		    }
		}
	    
	    vv.getSettings().setJavaScriptEnabled(true);
	    // Loaded with a null base URL as UTF-8 HTML.
	    vv.loadDataWithBaseURL (null, fullText, mime, encoding, null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back.
		outState.putString("FullText", fullText);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
			{
				finish();
				return true;
			}
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
