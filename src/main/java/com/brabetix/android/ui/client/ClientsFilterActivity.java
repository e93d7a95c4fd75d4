/*
 * Lets the user tick entries in up to three lists received as parcelable extras: statuses (shown
 * under storage in MODE_ARTIKLI), route plans and tags. It then returns only the ticked entries.
 * onCreate takes the lists from the intent, or from the saved bundle after recreation, and builds
 * one CheckBoxView per entry in that list's section. Each checkbox listener writes its new state
 * into the shared list entries and sets changed, and onSaveInstanceState keeps both across
 * recreation. The overridden finish drops unselected entries and sets RESULT_OK with the lists, or
 * RESULT_CANCELED when nothing was touched.
 */
package com.brabetix.android.ui.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.view.CheckBoxView;
import com.brabetix.android.ui.util.TitleHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ClientsFilterActivity extends Activity {
	private static final int MENU_CLEAR_ALL = Menu.FIRST;
	
	/**
	 * Keys shared by the launching intent, the saved bundle and the result intent, so callers must
	 * read and write the lists under these same names.
	 */
	public static final String StatusListTag = "STATUS_LIST";
	public static final String TagListTag = "TAG_LIST";
	public static final String PlanObilaskaListTag = "PLAN_OBILASKA_LIST";
	/**
	 * Extra key for the int mode; when it is missing the mode falls back to MODE_LOKACIJA.
	 */
	public static final String TagSelectionMode = "MODE";
	
	/**
	 * MODE_LOKACIJA builds the status and route plan sections; MODE_ARTIKLI puts the same status
	 * list in the storage section and builds no route plans. Tags are built in both modes.
	 */
	public static final int MODE_LOKACIJA = 0;
	public static final int MODE_ARTIKLI = 1;
	
	private int mMode = 0;
	
	private ArrayList<SimpleFilter> statusList;
	private ArrayList<TagFilter> tagList;
	private ArrayList<SimpleFilter> planObilaskaList;
	
	/**
	 * Set by any checkbox toggle or by clear-all; finish uses it to decide whether a result is
	 * returned at all, so it is saved with the lists.
	 */
	private boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		
		setTitle(R.string.tag_filter_title);
		
		setContentView(R.layout.status_and_tags2);
		
		// The mode is read from the intent on every creation and not saved, because the launching
		// intent is kept when the activity is recreated.
		mMode = getIntent().getIntExtra(TagSelectionMode, MODE_LOKACIJA);
		
		// Only a fresh start reads the lists from the intent; after recreation the saved lists
		// carry the selected flags set so far.
		if(savedInstanceState==null)
		{
			statusList = getIntent().getParcelableArrayListExtra(StatusListTag);
			tagList = getIntent().getParcelableArrayListExtra(TagListTag);
			planObilaskaList = getIntent().getParcelableArrayListExtra(PlanObilaskaListTag);
		}
		else
		{
			statusList = savedInstanceState.getParcelableArrayList(StatusListTag);
			tagList = savedInstanceState.getParcelableArrayList(TagListTag);
			planObilaskaList = savedInstanceState.getParcelableArrayList(PlanObilaskaListTag);
			changed = savedInstanceState.getBoolean("changed");
		}
		
		// A section whose list is null is left as the layout defines it; each add method also does
		// nothing for an empty list.
		if(mMode==MODE_LOKACIJA && statusList != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutStatusi);
			addStatus(layout);
		}
		
		if(mMode==MODE_ARTIKLI && statusList != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutStorage);
			addStorage(layout);
		}

		if(mMode==MODE_LOKACIJA && planObilaskaList != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPlanovi);
			addPlanObilaska(layout);
		}

		if(tagList != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTagovi);
			addTags(layout);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(StatusListTag, statusList);
		outState.putParcelableArrayList(TagListTag, tagList);
		outState.putParcelableArrayList(PlanObilaskaListTag, planObilaskaList);
		outState.putBoolean("changed", changed);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept visible in the action bar; choosing it resets every selection through clearTags.
		menu.add(0, MENU_CLEAR_ALL, 0, getString(R.string.tag_clear_all)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case MENU_CLEAR_ALL:
			clearTags();
			break;
		// Up navigation goes through the overridden finish, so it also sets the result.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Reveals the tag section and its title, then appends one checkbox per tag. Tags are keyed by
	 * naziv, not id: mTabListener sets selected on every tag whose naziv equals the view's tag, so
	 * two tags with the same naziv change together.
	 */
	private void addTags(LinearLayout layout) {
		if(tagList!=null && tagList.size()>0) {
			layout.setVisibility(View.VISIBLE);
			
			ViewHelper.setVisibility(this, R.id.titleTag, View.VISIBLE);
			
			for(TagFilter s: tagList) {
				CheckBoxView cb = new CheckBoxView(this);
				cb.setText(s.naziv);
				cb.setItemId(s.naziv);
				// The state is set before the listener is attached, so building the views does not
				// mark the screen as changed.
				cb.setChecked(s.selected);
				cb.setOnCheckedChangeListener(mTabListener);
				layout.addView(cb);
			}
		}
	}
	
	/**
	 * Builds the status checkboxes keyed by id; toggles are handled by mStatusListener.
	 */
	private void addStatus(LinearLayout layout) {
		if(statusList!=null && statusList.size()>0) {
			layout.setVisibility(View.VISIBLE);

			ViewHelper.setVisibility(this, R.id.titleStatus, View.VISIBLE);
			
			for(SimpleFilter s: statusList) {
				CheckBoxView cb = new CheckBoxView(this);
				cb.setText(s.naziv);
				cb.setItemId(s.id);
				cb.setChecked(s.selected);
				cb.setOnCheckedChangeListener(mStatusListener);
				layout.addView(cb);
			}
		}
	}
	
	/**
	 * Used in MODE_ARTIKLI to show statusList under the storage title. It shares mStatusListener,
	 * so a tick here updates statusList exactly as in addStatus.
	 */
	private void addStorage(LinearLayout layout) {
		if(statusList!=null && statusList.size()>0) {
			layout.setVisibility(View.VISIBLE);

			ViewHelper.setVisibility(this, R.id.titleStorage, View.VISIBLE);
			
			for(SimpleFilter s: statusList) {
				CheckBoxView cb = new CheckBoxView(this);
				cb.setText(s.naziv);
				cb.setItemId(s.id);
				cb.setChecked(s.selected);
				cb.setOnCheckedChangeListener(mStatusListener);
				layout.addView(cb);
			}
		}
	}
	
	private void addPlanObilaska(LinearLayout layout) {
		if(planObilaskaList!=null && planObilaskaList.size()>0) {
			layout.setVisibility(View.VISIBLE);
			// The route plan title is added as a child view, so removeAllViews clears it and each
			// rebuild adds it again. The status and tag titles are separate views shown by id
			// instead.
			layout.addView(TitleHelper.getTitle(this, getString(R.string.tag_route_plans), layout, R.color.turqouise));
			for(SimpleFilter i: planObilaskaList) {
				CheckBoxView cb = new CheckBoxView(this);
				cb.setText(i.naziv);
				cb.setItemId(i.id);
				cb.setChecked(i.selected);
				cb.setOnCheckedChangeListener(mPlanObilaskaListener);
				layout.addView(cb);
			}
		}
	}
	
	/**
	 * Empties all four sections, unticks every entry in memory and rebuilds the sections for the
	 * current mode. Because changed is set, finish will then return RESULT_OK with empty lists,
	 * unless the user ticks something again.
	 */
	private void clearTags() {
		changed = true;
		
		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.layoutStatusi);
		// The add methods only append, so without removing the old views first every entry would
		// appear twice.
		statusLayout.removeAllViews();
		
		LinearLayout tagLayout = (LinearLayout) findViewById(R.id.layoutTagovi);
		tagLayout.removeAllViews();
		
		LinearLayout planLayout = (LinearLayout) findViewById(R.id.layoutPlanovi);
		planLayout.removeAllViews();
		
		LinearLayout storageLayout = (LinearLayout) findViewById(R.id.layoutStorage);
		storageLayout.removeAllViews();
		
		if(statusList!=null) {
			for(SimpleFilter s: statusList) {
				s.selected = false;
			}
		}
		
		if(tagList!=null) {
			for(TagFilter s: tagList) {
				s.selected = false;
			}
		}
		
		if(planObilaskaList != null) {
			for(SimpleFilter s: planObilaskaList) {
				s.selected = false;
			}
		}
		
		if(mMode==MODE_LOKACIJA && statusList != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutStatusi);
			addStatus(layout);
		}
		
		if(mMode==MODE_ARTIKLI && statusList != null)
		{
			addStorage(storageLayout);
		}
		
		if(tagList != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTagovi);
			addTags(layout);
		}
		
		if(mMode==MODE_LOKACIJA && planObilaskaList != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPlanovi);
			addPlanObilaska(layout);
		}
	}
	
	/**
	 * Writes isChecked into each tag whose naziv equals the toggled view's tag.
	 */
	private final CompoundButton.OnCheckedChangeListener mTabListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			changed=true;
			
			if(tagList!=null) {
				for(TagFilter s: tagList) {
					if(s.naziv.equals(buttonView.getTag()))
					{
						s.selected = isChecked;
					}
				}
			}
		}
	};
	
	/**
	 * Shared by the status and storage checkboxes; matches entries on id.
	 */
	private final CompoundButton.OnCheckedChangeListener mStatusListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			changed=true;
			
			if(statusList!=null) {
				for(SimpleFilter s: statusList) {
					if(s.id.equals(buttonView.getTag()))
					{
						s.selected = isChecked;
					}
				}
			}
		}
	};
	
	private final CompoundButton.OnCheckedChangeListener mPlanObilaskaListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			changed=true;
			
			if(planObilaskaList!=null) {
				for(SimpleFilter s: planObilaskaList) {
					if(s.id.equals(buttonView.getTag()))
					{
						s.selected = isChecked;
					}
				}
			}
		}
	};
	
	/**
	 * Back and home both end here. When changed is set, unselected entries are removed from the
	 * lists in place and the lists are returned. For example, statuses A, B and C with only B
	 * ticked come back as [B].
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		
		if(changed) {
			if(statusList != null) {
				// An Iterator is used because removing from an ArrayList inside a for-each loop
				// throws ConcurrentModificationException.
				Iterator<SimpleFilter> iter = statusList.iterator();
				while (iter.hasNext()) {
					SimpleFilter sf = iter.next();
					if(sf.selected==false)
						iter.remove();
				}
			}
			if(tagList != null) {
				Iterator<TagFilter> iter = tagList.iterator();
				while (iter.hasNext()) {
					TagFilter tf = iter.next();
					if(tf.selected==false)
						iter.remove();
				}
			}
			if(planObilaskaList != null) {
				Iterator<SimpleFilter> iter = planObilaskaList.iterator();
				while (iter.hasNext()) {
					SimpleFilter sf = iter.next();
					if(sf.selected==false)
						iter.remove();
				}
			}
			
			intent.putExtra(StatusListTag, statusList);
			intent.putExtra(TagListTag, tagList);
			intent.putExtra(PlanObilaskaListTag, planObilaskaList);
			setResult(RESULT_OK, intent);
		} else {
			// When nothing was toggled, no lists are put in the result.
			setResult(RESULT_CANCELED, intent);
		}
		
		super.finish();
	}
}
