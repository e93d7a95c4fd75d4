/*
 * Shows one client note, read from the intent extras: its author, text, time and avatar, under an
 * action bar titled from a string resource. An optional "ThemeId" extra selects the action bar
 * background colour and defaults to Theme_Turqouise. The avatar is requested from the app server
 * URL joined to the relative avatar path, with the no-avatar bitmap passed to the downloader. When
 * no path is given, that drawable is set directly. The home item closes the activity.
 */
package com.brabetix.android.ui.client;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ImageDownloader;

public class ClientNoteDetailsActivity extends Activity{

	/**
	 * These start as empty strings; an extra missing from a non-null Bundle sets them to null,
	 * which TextView shows as empty text.
	 */
	private String messageAuthor = "";
	private String avatarUrl = "";
	private String messageText = "";
	private String timeOfCreation = "";
	
	/**
	 * Used only to choose the action bar colour; the activity's own theme is not changed.
	 */
	private int themeId = R.style.Theme_Turqouise;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Fetch data from intent
		Bundle extras = this.getIntent().getExtras();
		if(extras != null){
			messageAuthor = extras.getString("messageAuthor");
			avatarUrl = extras.getString("avatarUrl");
			messageText = extras.getString("messageText");	
			timeOfCreation = extras.getString("timeOfCreation");
			if(extras.containsKey("ThemeId")){
				themeId = extras.getInt("ThemeId");
			}
		}else{
			this.finish();
		}
		setContentView(R.layout.client_note_details);
		ImageDownloader imageDownloader = new ImageDownloader();
		
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.act_note);
		setActionBarColor(themeId);
		
		//Initialize fields
		TextView tvMessageAuthor = (TextView) findViewById(R.id.tv_message_author);
		ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar_author);
		TextView tvMessageText = (TextView) findViewById(R.id.tv_text_of_message);
		TextView tvTimeOfCreation = (TextView) findViewById(R.id.tv_time_of_message);
		
		//Set values of fields
		tvMessageAuthor.setText(messageAuthor);
		tvMessageText.setText(messageText);
		tvTimeOfCreation.setText(timeOfCreation);
		// Example: for server URL S and avatar path "img/a.png", the request goes to S +
		// "/img/a.png"; a null or empty path skips the download.
		if(!StringUtil.isNullOrEmpty(avatarUrl))
			imageDownloader.download(Application.getAppConfig().getServerUrl() + "/" + avatarUrl, ivAvatar, getApplicationContext(), ((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.no_avatar)).getBitmap(), true);
		else
			ivAvatar.setImageResource(R.drawable.no_avatar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up only finishes this activity, returning to whatever lies below it in the task.
				this.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
	
	/**
	 * Maps the four known theme styles to their colours; any other id leaves the action bar
	 * background unchanged.
	 */
	private void setActionBarColor(int themeResId) {
		ActionBar bar = getActionBar();
		
		if (themeResId == R.style.Theme_Red) {
			bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
		} else if (themeResId == R.style.Theme_Turqouise) {
			bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.turqouise)));		
		} else if (themeResId == R.style.Theme_Orange){
			bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange)));
		} else if (themeResId == R.style.Theme_Blue){
			bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
		}
		
	}

}
