/*
 * Hosts a client form fragment and titles the action bar with the location's name, or an "add
 * client" string when there is no location. The submit menu item, the back key and the home button
 * each open a confirmation dialog, told apart by tag, for saving or cancelling. This activity is
 * the listener for those dialogs. A positive answer either finishes the activity or collects the
 * fragment's data and returns it as the result. For a new client, submitting first searches stored
 * locations for similar names and lists any matches in the save dialog.
 */
package com.brabetix.android.ui.client;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;

import java.util.ArrayList;

public class NavigationClientFormActivity extends SingleFragmentActivity implements IDialogFragmentListener {

	/**
	 * Set once in onCreate; cancelDialog, checkNames and onDialogPositiveClick cast it to
	 * ClientFormFragment.
	 */
	private Fragment mFragment = null;
	/**
	 * Passed to the fragment and written back in onSaveInstanceState, so the original extras
	 * survive recreation.
	 */
	private Bundle navigationData;
	private static final String TAG_SAVE_CLIENT = "tag_save_client";
	private static final String TAG_CANCEL = "tag_cancel";
	private static final String TAG_CLIENT = "client";
	private String lokacijaName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			// The saved state holds everything putAll copied from navigationData, so cloning it
			// restores the same keys.
			navigationData = (Bundle) savedInstanceState.clone();
		} else {
			navigationData = getIntent().getExtras();
		}
		
		// Without this guard, a start with no extras would make the later containsKey and putAll
		// calls fail on null.
		if(navigationData == null){
			navigationData = new Bundle();
		}
		
		//add ClientFormFragment to the view
		mFragment = addFragmentToView(ClientFormFragment.class, TAG_CLIENT, navigationData);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A missing "LokacijaId" and an id that finds no location both fall back to the
		// clients_add title.
		if(navigationData.containsKey("LokacijaId")) {
			Lokacija lokacija = Lokacija.get(Application.getDbHandler(), navigationData.getString("LokacijaId"));
			if(lokacija != null){
				lokacijaName = lokacija.naziv;
			}
			else {
				lokacijaName = getString(R.string.clients_add);
			}
		}
		else {
			lokacijaName = getString(R.string.clients_add);
		}
		getActionBar().setTitle(lokacijaName);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Copies the extras in before super saves the bundle, so onCreate can rebuild
	    // navigationData from it.
	    outState.putAll(navigationData);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			// Id 0 is the submit item added in onCreateOptionsMenu.
			case 0:
				// Only a new client gets the similar-name check; an edit goes straight to the
				// plain save dialog.
				if(navigationData.containsKey("NewClient") && navigationData.getBoolean("NewClient")){
					checkNames();
				} else {
					saveDialog(null);
				}
				break;
			case android.R.id.home:
				cancelDialog();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 1, getString(R.string.submit)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
    	// The back key is always consumed here, so leaving happens only through cancelDialog.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		cancelDialog();
    		result = true;
    	} else {
			result = super.onKeyDown(keyCode, event);
    	}
    	return result;
	}
	
	private void cancelDialog(){
		// With no fragment, or an unchanged form, the activity closes without asking.
		if(mFragment != null){
			if (((ClientFormFragment) mFragment).isChanged()) {
				DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
				.setTitleText(lokacijaName)
				.setMessageText(getString(R.string.client_form_cancel_msg))
				.setOkButtonText(getString(R.string.yes))
				.setNoButtonText(getString(R.string.no))
				.show(getFragmentManager(), TAG_CANCEL);		
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	private void saveDialog(String nazivi){
		DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
				.setTitleText(lokacijaName)
				.setOkButtonText(getString(R.string.yes))
				.setNoButtonText(getString(R.string.no));
		
		// With null the save question sits under the location title; otherwise the question
		// becomes the title and the similar names are listed under it.
		if(nazivi == null){
			dialog.setMessageText(getString(R.string.client_form_save_msg));
		} else {
			dialog.setTitleText(getString(R.string.client_form_save_msg));
			dialog.setMessageText(getString(R.string.client_similar) + "\n" + nazivi);
		}
		
		dialog.show(getFragmentManager(), TAG_SAVE_CLIENT);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Looked up by TAG_CLIENT, so the forward still reaches the form after the activity is
		// recreated.
		Fragment f = getFragmentManager().findFragmentByTag(TAG_CLIENT);
		if (f != null){
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void checkNames(){
		String name = ((ClientFormFragment)mFragment).getNameOfClient();
		// An empty name shows a warning and opens no dialog.
		if(StringUtil.isNullOrEmpty(name)){
			Toast.makeText(this, R.string.poll_required_warning, Toast.LENGTH_SHORT).show();
		} else {
			ArrayList<LokacijaListView> data = Application.getDbHandler().getSimpleLokacijaArrayList(name, 10, 0, null, null);
			String nazivi = "";
			for(LokacijaListView item : data){
				// A row matches when its name equals the trimmed input or contains it, ignoring
				// case; for example, input " Mar " matches "Market Mara". The continue keeps the
				// same row from also adding nazivKupac.
				if(item.naziv != null && (item.naziv.trim().equalsIgnoreCase(name.trim()) || item.naziv.toLowerCase().contains(name.trim().toLowerCase()))){
					nazivi = nazivi + item.naziv + "\n";
					continue;
				}
				if(item.nazivKupac != null && (item.nazivKupac.trim().equalsIgnoreCase(name.trim()) || item.nazivKupac.toLowerCase().contains(name.trim().toLowerCase()))){
					nazivi = nazivi + item.nazivKupac + "\n";
				}
			}
			// nazivi holds one name per line, so any match turns the dialog into the similar-names
			// form.
			if(nazivi.length() > 0){
				saveDialog(nazivi);
			} else {
				saveDialog(null);
			}
		}
		
		
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The tag set in cancelDialog or saveDialog decides whether to quit or to submit.
		if(TAG_CANCEL.equals(dialog.getTag())){
			finish();
		} else if (TAG_SAVE_CLIENT.equals(dialog.getTag()) ){
			ArrayList<String> list = ((ClientFormFragment)mFragment).sendData();
			// On save, the activity finishes with RESULT_OK (-1) and the list under "results" only
			// when its first entry is non-empty; null (a required answer missing) keeps the form open.
			if(list == null || StringUtil.isNullOrEmpty(list.get(0))){
				
			} else {
				Intent intent = new Intent();
				intent.putExtra("results",  list);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * A negative answer or a cancel does nothing and leaves the form open.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		
	}
}
