/*
 * Shows the same status, storage, route plan and tag checkboxes as the filter screen, but returns
 * the selections only after the user confirms a yes/no dialog. onCreate restores the lists from
 * the intent or the saved bundle. When a LokacijaId extra is present, it also looks up that
 * Lokacija's naziv to use as the dialog title. A positive click on that dialog runs returnTags,
 * which removes unselected entries and finishes with RESULT_OK. Home and back use the inherited
 * finish, which sets no result, so the caller gets RESULT_CANCELED.
 */
package com.brabetix.android.ui.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.view.CheckBoxView;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.util.TitleHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ClientsTagActivity extends Activity implements IDialogFragmentListener {
	public static final int MENU_SUBMIT = Menu.FIRST;
	
	public static final String StatusListTag = "STATUS_LIST";
	public static final String TagListTag = "TAG_LIST";
	public static final String PlanObilaskaListTag = "PLAN_OBILASKA_LIST";
	public static final String TagSelectionMode = "MODE";
	
	public static final int MODE_LOKACIJA = 0;
	public static final int MODE_ARTIKLI = 1;
	
	/**
	 * Fragment tag of the save dialog. onDialogPositiveClick compares against it, so only that
	 * dialog's confirmation returns the tags.
	 */
	private static final String TAG_SAVE_CLIENT = "tag_save_client";
	
	private int mMode = 0;
	
	private ArrayList<SimpleFilter> statusList;
	private ArrayList<TagFilter> tagList;
	private ArrayList<SimpleFilter> planObilaskaList;
	
	/**
	 * Title of the save dialog; stays null when the intent has no LokacijaId extra.
	 */
	private String lokacijaName;
	
	/**
	 * Set by any checkbox toggle and kept in the saved bundle. returnTags returns the lists only
	 * when it is true.
	 */
	private boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		
		setTitle(R.string.tag_add_title);
		
		setContentView(R.layout.status_and_tags2);
		
		// Read from the intent on every creation and not saved, because the launching intent
		// survives recreation.
		mMode = getIntent().getIntExtra(TagSelectionMode, MODE_LOKACIJA);
		
		// After recreation the saved lists carry the ticks made so far; the intent is read only on
		// a fresh start.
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
		
		// The lookup runs on the main thread during creation through the app's db handler; only
		// the naziv is kept.
		if(getIntent().hasExtra("LokacijaId")) {
			Lokacija lokacija = Lokacija.get(Application.getDbHandler(), getIntent().getStringExtra("LokacijaId"));
			lokacijaName = lokacija.naziv;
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
		// Submit does not finish directly; it opens the confirmation dialog, and the result is set
		// only in onDialogPositiveClick.
		menu.add(0, MENU_SUBMIT, 0, getString(R.string.submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case MENU_SUBMIT:
			// Shown under TAG_SAVE_CLIENT so that the positive callback can tell this dialog apart
			// from others.
			DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
				.setTitleText(lokacijaName)
				.setOkButtonText(getString(R.string.yes))
				.setNoButtonText(getString(R.string.no))
				.setMessageText(getString(R.string.client_form_save_msg))
				.show(getFragmentManager(), TAG_SAVE_CLIENT);
			break;
		// Home calls the inherited finish, which sets no result, so the selections are not
		// returned and the caller receives RESULT_CANCELED.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Reveals the tag section and appends one checkbox per tag, keyed by naziv. mTabListener
	 * updates every tag whose naziv equals the view's tag.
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
				// set changed.
				cb.setChecked(s.selected);
				cb.setOnCheckedChangeListener(mTabListener);
				layout.addView(cb);
			}
		}
	}
	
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
	 * In MODE_ARTIKLI, shows statusList under the storage title, sharing mStatusListener with
	 * addStatus.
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
			// The title is a child of the section layout, so it is added again on every call.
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
	
	protected void clearTags() {
		changed = true;
		
		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.layoutStatusi);
		statusLayout.removeAllViews();
		
		LinearLayout tagLayout = (LinearLayout) findViewById(R.id.layoutTagovi);
		tagLayout.removeAllViews();
		
		LinearLayout planLayout = (LinearLayout) findViewById(R.id.layoutPlanovi);
		planLayout.removeAllViews();
		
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
	private CompoundButton.OnCheckedChangeListener mTabListener = new CompoundButton.OnCheckedChangeListener() {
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
	private CompoundButton.OnCheckedChangeListener mStatusListener = new CompoundButton.OnCheckedChangeListener() {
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
	
	private CompoundButton.OnCheckedChangeListener mPlanObilaskaListener = new CompoundButton.OnCheckedChangeListener() {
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
	 * Called only from a confirmed save dialog. Unselected entries are removed in place, so the
	 * result holds only ticked items; for example, tags X, Y and Z with X and Z ticked return [X,
	 * Z]. If nothing was toggled, even a confirmed save returns RESULT_CANCELED with an empty
	 * intent.
	 */
	private void returnTags() {
		Intent intent = new Intent();
		
		if(changed) {
			if(statusList != null) {
				// An Iterator allows removal during the loop without a
				// ConcurrentModificationException.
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
			setResult(RESULT_CANCELED, intent);
		}
		
		// finish is not overridden here, so this ends the activity with the result just set.
		super.finish();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if(TAG_SAVE_CLIENT.equals(dialog.getTag()))
			returnTags();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {}

	@Override
	public void onDialogCancel(DialogFragment dialog) {}
}
