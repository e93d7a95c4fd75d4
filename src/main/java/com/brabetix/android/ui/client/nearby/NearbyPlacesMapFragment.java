/*
 * Shows one nearby place received in the fragment arguments under "result". It builds contact rows
 * for its phone and its website (or its Google URL when there is no website), and loads a local
 * map page into a WebView; when that page finishes loading, a script call draws the place and the
 * device location. Tapping the clickme view opens a separate web view activity with the same page
 * and script. The "select place" menu item hands the place back to the host activity, and only if
 * that activity implements INearbyPlaceSelectedListener.
 */
package com.brabetix.android.ui.client.nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.ui.util.TitleHelper;

@SuppressLint("SetJavaScriptEnabled")
public class NearbyPlacesMapFragment extends Fragment
{
	/**
	 * Set in onCreateView and read later by the page-finished callback, the clickme handler and
	 * the menu handler, so it stays null until the view has been created.
	 */
	private NearbyPlaces mPlace = null;

	/**
	 * Stays null when the host activity does not implement the interface; a selected place is then
	 * not reported anywhere.
	 */
	private INearbyPlaceSelectedListener mSelectedListener;

	/**
	 * Listener for communication back to activity
	 * Fire event nearbyPlaceSelected, if place is selected
	 */
	public interface INearbyPlaceSelectedListener
	{
		public void nearbyPlaceSelected(NearbyPlaces place);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast throws when the activity does not implement the interface; the catch below
			// treats the listener as optional rather than failing.
			mSelectedListener = (INearbyPlaceSelectedListener)activity;
		}
		catch (ClassCastException e)
		{
			mSelectedListener = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the select
        // item would not appear.
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.nearby_places_map, container, false);

		// The caller must put a NearbyPlaces parcelable under the key "result"; mPlace.gps is then
		// split and the contact fields are read from it.
		mPlace = (NearbyPlaces)this.getArguments().getParcelable("result");

		LinearLayout contactLayout = (LinearLayout)rootView.findViewById(R.id.clientLayoutContact);
		addContactInfo(mPlace, contactLayout);

		WebView webMap = (WebView)rootView.findViewById(R.id.webview);
		// JavaScript must be on for the drawLocations call injected after the page loads to run.
		webMap.getSettings().setJavaScriptEnabled(true);
		webMap.loadUrl("file:///android_asset/map.htm");

	    webMap.setWebViewClient(new WebViewClient()
        {
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	            super.onPageFinished(view, url);

	            // Matching the exact asset URL restricts the script call to the map page's own
	            // load event.
	            if (url.equals("file:///android_asset/map.htm"))
	            {
	            	// gps is expected as "latitude,longitude", so "52.1,4.3" gives coord[0] =
	            	// "52.1" and coord[1] = "4.3", and both are inserted into the script unquoted
	            	// as numbers.
	            	String[] coord = mPlace.gps.split(",");
	            	GPS loc = Application.getLocation();

	            	// Builds a call such as drawLocations([{lat:52.1,long:4.3}],{lat:a,long:b}),
	            	// where the first argument is an array of places and the second is the current
	            	// location from Application.getLocation().
	            	String executeAfterLoad = "javascript:drawLocations(" +
	                          "[{lat:" + coord[0] + ",long:" + coord[1] + "}]," +
	           	              "{lat:" + loc.latitude + ",long:" + loc.longitude + "});";

	            	view.loadUrl(executeAfterLoad);
	            }
	        }

	    });

	    View clickme = rootView.findViewById(R.id.clickme);
	    clickme.setOnClickListener(new OnClickListener()
	    {
	      public void onClick(View v)
	      {
	          // The target activity receives the page under "URL", the current activity's intent
	          // action under "Back", the place name under "Title" and the same script string under
	          // "executeAfterLoad".
	          Intent i = new Intent("com.brabetix.android.WEB_VIEW");

	          Bundle b = new Bundle();
	          b.putString("URL", "file:///android_asset/map.htm");
	          b.putString("Back", getActivity().getIntent().getAction());
	          b.putString("Title", mPlace.name);

	          String[] coord = mPlace.gps.split(",");
            	GPS loc = Application.getLocation();

            	String executeAfterLoad = "javascript:drawLocations(" +
                          "[{lat:" + coord[0] + ",long:" + coord[1] + "}]," +
               	              "{lat:" + loc.latitude + ",long:" + loc.longitude + "});";

	          b.putString("executeAfterLoad", executeAfterLoad);
	          i.putExtras(b);

	          // If no activity handles the custom action, startActivity throws; the exception is
	          // printed and the tap does nothing.
	          try
	          {
	              startActivity(i);
	              getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	          }
	          catch (Exception e)
	          {
	          	e.printStackTrace();
	          }
	      }
	    });

	    return rootView;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Select place
        menu.add(0, 0, 0, R.string.nearby_places_select).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item 0 reports true as handled; any other id takes the result of the superclass.
        boolean b = true;

        switch (item.getItemId())
        {
        	case 0: // select place
        	{
        		Bundle b2 = new Bundle();
                b2.putParcelable("result", mPlace);

                // Communicate with parent activity
                if (mSelectedListener != null)
                    mSelectedListener.nearbyPlaceSelected(mPlace);
        	}
        	break;
            default:
            	b = super.onOptionsItemSelected(item);
                break;
        }

        return b;
    }

	private void addContactInfo(NearbyPlaces place, LinearLayout layout)
	{
		// Clearing first means calling this again does not duplicate the header or the rows.
		layout.removeAllViews();

		layout.addView(TitleHelper.getTitle(getActivity(), getString(R.string.client_contact), layout, R.color.turqouise));

		// Each row stores its value as the view tag, and the shared click listeners read the
		// number or URL from that tag.
		if (!StringUtil.isNullOrEmpty(place.phone))
		{
			RelativeLayout rl = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.extra_info_content, layout, false);

			ImageView img = (ImageView)rl.findViewById(R.id.imageRight);
			img.setImageResource(R.drawable.client_info_phone);
			img.setVisibility(View.VISIBLE);

			TextView t = (TextView)rl.findViewById(R.id.textTitle);
			t.setText(getString(R.string.client_tel));
			TextView t1 = (TextView)rl.findViewById(R.id.text);
			t1.setText(place.phone);
			rl.setTag(place.phone);
			rl.setClickable(true);
			rl.setOnClickListener(mButtonPhone);
			layout.addView(rl);
		}

		if (!StringUtil.isNullOrEmpty(place.website))
		{
			RelativeLayout rl = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.extra_info_content, layout, false);

			ImageView img = (ImageView)rl.findViewById(R.id.imageRight);
			img.setImageResource(R.drawable.client_notes_green);
			img.setVisibility(View.VISIBLE);

			TextView t = (TextView)rl.findViewById(R.id.textTitle);
			t.setText(R.string.client_web);
			TextView t1 = (TextView)rl.findViewById(R.id.text);
			t1.setText(place.website);
			rl.setTag(place.website);
			rl.setClickable(true);
			rl.setOnClickListener(mButtonWeb);
			layout.addView(rl);
		}

		// The Google URL row appears only when no website is present, so at most one web row is
		// added.
		if (StringUtil.isNullOrEmpty(place.website) && !StringUtil.isNullOrEmpty(place.googleUrl))
		{
			RelativeLayout rl = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.extra_info_content, layout, false);

			ImageView img = (ImageView)rl.findViewById(R.id.imageRight);
			img.setImageResource(R.drawable.client_info_url);
			img.setVisibility(View.VISIBLE);

			TextView t = (TextView)rl.findViewById(R.id.textTitle);
			t.setText(R.string.client_web);
			TextView t1 = (TextView)rl.findViewById(R.id.text);
			t1.setText(place.googleUrl);
			rl.setTag(place.googleUrl);
			rl.setClickable(true);
			rl.setOnClickListener(mButtonWeb);
			layout.addView(rl);
		}
	}

	/**
	 * Does nothing on devices reporting PHONE_TYPE_NONE; otherwise a tag of "0123" becomes
	 * "tel:0123", which ACTION_DIAL opens in the dialer without placing the call.
	 */
	private final OnClickListener mButtonPhone = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				String url = "tel:" + v.getTag().toString();
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

				try
				{
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	private final OnClickListener mButtonWeb = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			String url = v.getTag().toString();
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			Uri uri = Uri.parse(url);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			try
			{
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

}
