/*
 * Shows one internal order, found by the "DokumentId" extra, in two action-bar tabs: a recap tab
 * (InternalOrderRecapFragment) and an item-list tab (InternalOrderListFragment). Both tabs get the
 * same id plus a Status of 1 for an editable order or 2 for a read-only one. The order's status
 * picks the menu: an order whose status is not above 0 can be deleted or submitted, and a sent one
 * can be cancelled or copied. Each menu choice opens a yes/no dialog whose listener runs the
 * action, and most actions go through the recap fragment at pager position 0 so its pending edits
 * are saved or suppressed. Sending and cancelling start the write sync, and sending or deleting
 * returns to HomeDrawerActivity.
 */
package com.brabetix.android.ui.storage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.IDokumentStavkeChangedListener;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.SingleFragmentActivity;

import java.util.ArrayList;

public class InternalOrderRecapActivity extends SingleFragmentActivity implements InternalOrderListFragment.ArticleDataListener, IDokumentStavkeChangedListener {
	
  private TabsAdapter mTabsAdapter;
  private ViewPager mViewPager;
  /**
   * Id of the shown order, kept in saved state under "DokumentId" so a recreated activity reloads
   * the same order.
   */
  private String internaNarudbaId;
  /**
   * Order loaded once in onCreate; onResume, the menu and the fallback branches of send and cancel
   * read this object, while the recap fragment loads its own.
   */
  private InternaNarudzba narudba;
  /**
   * True once the order's status is above 0; it chooses the menu set and the Status passed to the
   * tabs.
   */
  private boolean readOnly = false;

  /**
   * Tab titles: index 0 names the recap tab, index 1 the list tab.
   */
  private String[] navigationArray;


  

  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    
    navigationArray  =getResources().getStringArray(R.array.navigation_document);

    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    // Saved state is checked first; on a fresh start the id comes from the intent extras.
    if (savedInstanceState != null) {
      internaNarudbaId = savedInstanceState.getString("DokumentId");
     
    } else {
      Bundle b = getIntent().getExtras();
      if (b != null) {
      	internaNarudbaId = b.getString("DokumentId");
       
      }
    }
    
    // Without an id there is nothing to show, so the activity closes without building tabs.
    if (internaNarudbaId == null) {
      finish();

    } else {      
      SpDbHelper dbHandler = Application.getDbHandler();
     
      narudba = InternaNarudzba.get(dbHandler, internaNarudbaId);
      // Status 0 keeps the order editable; any higher status, such as the 1 set on submit, makes
      // the screen read-only.
      readOnly = narudba.status > 0;
      
      addAllTabs();
     
      // Restores the tab that was selected before recreation, defaulting to the first (recap) tab.
      if (savedInstanceState != null) {
        getActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
      } else {
        getActionBar().setSelectedNavigationItem(0);
      }
    }
    
    
  }
  

  @Override
  protected void onResume() {
    super.onResume();

    // The screen closes whenever the loaded order has no items, checked on every resume.
    if (narudba.stavke == null || narudba.stavke.size() <= 0)
      finish();
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
      // Stores the selected tab and the order id, both read back in onCreate.
      outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
      outState.putString("DokumentId", internaNarudbaId);
      super.onSaveInstanceState(outState);
  }

 /**
  * Item removals are not passed on to the recap; only changes trigger a refresh.
  */
 @Override
  public void removedStavka(ArrayList<String> sifre) {
  }
  
  @Override
  public void changedStavka(ArrayList<String> sifre) {
    // Position 0 is the recap tab added first in addAllTabs; refreshing it recounts the total
    // quantity from the order's items.
    InternalOrderRecapFragment f = (InternalOrderRecapFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
    if (f != null) {
      f.changedStavke();
    }
  }
  

  @Override
  public void clearSearch() {
  
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids 0 to 3 match the items added in onCreateOptionsMenu: 0 delete, 1 submit, 2
		// cancel, 3 copy. Each opens a yes/no dialog, and the action itself runs only from the
		// dialog listener after a yes.
		boolean result = true;
		AlertDialog.Builder b = null;
		switch (item.getItemId()) {
		case (android.R.id.home):
			finish();
			break;
		case 0:
	     b = new AlertDialog.Builder(this);
	   	   b.setIcon(R.drawable.client_notes_green).setTitle(R.string.internal_order_title).
	         setMessage(getString(R.string.document_delete_message)+" "+getString(R.string.internal_order_title)+"?").
	         setPositiveButton(getString(R.string.yes), dialogDeleteClickListener).
	         setNegativeButton(getString(R.string.no), dialogDeleteClickListener).
	         show();         
			break;
		case 1:
		      // Submitting an order with no items is refused with a toast instead of a dialog.
		      if(!checkForDokumentStavke())
		      {
		        Toast.makeText(this, R.string.document_no_stavka_message, Toast.LENGTH_LONG).show();
		        break;
		      }
		      
		     b = new AlertDialog.Builder(this);
		   	   b.setIcon(R.drawable.client_notes_green).setTitle(R.string.internal_order_title).
		         setMessage(getString(R.string.document_send_message)+" "+getString(R.string.internal_order_title)+"?").
		         setPositiveButton(getString(R.string.yes), dialogSendClickListener).
		         setNegativeButton(getString(R.string.no), dialogSendClickListener).
		         show();      
			break;
		case 2:
  	   	b = new AlertDialog.Builder(this);
  	   	b.setIcon(R.drawable.client_notes_green).setTitle(R.string.internal_order_title).
	         setMessage(getString(R.string.document_cancel_message)+" "+getString(R.string.internal_order_title)+"?").
	         setPositiveButton(getString(R.string.yes), dialogCancelClickListener).
	         setNegativeButton(getString(R.string.no), dialogCancelClickListener).
	         show();
     
			break;
		case 3:
		   	   b = new AlertDialog.Builder(this);
		   	   b.setIcon(R.drawable.client_notes_green).setTitle(R.string.internal_order_title).
			         setMessage(getString(R.string.document_copy_message)+" "+getString(R.string.internal_order_title)+"?").
			         setPositiveButton(getString(R.string.yes), dialogCopyClickListener).
			         setNegativeButton(getString(R.string.no), dialogCopyClickListener).
			         show();
			break;
		default:
			// Unknown ids go to the superclass, whose answer says whether the item was handled.
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Editable orders offer delete and submit; read-only orders offer cancel only while storno
		// is 0, and copy only when ConfigHelper.hasInternaNarudzba() is true. The order's state is
		// read at the time the menu is built.
		if (!readOnly) {
			menu.add(0, 0, 0, getString(R.string.document_delete))
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(0, 1, 1, getString(R.string.submit)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} 
		else 
		{
			if (narudba.storno == 0)
			menu.add(0, 2, 2, getString(R.string.document_cancel))
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			if(checkTransactionAvailable())
			menu.add(0, 3, 3, getString(R.string.document_copy)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);		
	}  
    
  /**
   * Builds the two tabs on the pager and hides the single-fragment container inherited from
   * SingleFragmentActivity, so only the pager shows. Both tabs share one arguments bundle with the
   * order id and Status 2 for read-only or 1 for editable. The recap tab is added first so it sits
   * at position 0, which changedStavka and the document actions rely on.
   */
  private void addAllTabs() {
    
	  ActionBar bar = getActionBar();
     
    mViewPager = (ViewPager)findViewById(R.id.pager);     

     findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
    Bundle bundleDokument = new Bundle();
    
    bundleDokument.putString("DokumentId", internaNarudbaId);
    if(readOnly)
    bundleDokument.putInt("Status", 2);
    else
    bundleDokument.putInt("Status", 1);
    
    mTabsAdapter = new TabsAdapter(this, mViewPager);
    mTabsAdapter.addTab(bar.newTab().setText(navigationArray[0]),
        InternalOrderRecapFragment.class, bundleDokument);
    
    mTabsAdapter.addListTab(bar.newTab().setText(navigationArray[1]),
            InternalOrderListFragment.class, bundleDokument);
  }
  
	/**
	 * Each dialog listener runs its action only on the positive button; the negative button just
	 * lets the dialog close.
	 */
	private final DialogInterface.OnClickListener dialogDeleteClickListener = 
			new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            deleteDokument();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            break;
	        }
	    }
	};
  
	private final DialogInterface.OnClickListener dialogSendClickListener = 
			new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            sendDokument();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            break;
	        }
	    }
	};
	
	private final DialogInterface.OnClickListener dialogCopyClickListener = 
			new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            copyDokument();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            break;
	        }
	    }
	};
	
	private final DialogInterface.OnClickListener dialogCancelClickListener = 
			new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            cancelDokument();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            break;
	        }
	    }
	};

  /**
   * Saves the order with status 1 through the recap fragment, which also writes the current note
   * and date, and sets the status directly only when no fragment is returned. The write sync
   * starts after the save so the order is already in the database, then the screen returns home.
   */
  private void sendDokument() {
    
    
    InternalOrderRecapFragment f = (InternalOrderRecapFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
    if (f != null) {
      f.saveInternaNarudzba(1);
    }
    else
    {
    	narudba.status = 1;
        SpDbHelper dbHandler = Application.getDbHandler();
     
    	narudba.save(dbHandler);
    }
    StartServerWriteService();
    exitToVisitActivity();
  }
  
  
  /**
   * Deletes the order, then flags the recap fragment as deleted before leaving; without the flag
   * the fragment's onPause would save the order again as the screen closes.
   */
  private void deleteDokument() {
    
    SpDbHelper dbHandler = Application.getDbHandler();
    narudba.delete(dbHandler);    
    InternalOrderRecapFragment f = (InternalOrderRecapFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
    if (f != null) {
      f.documentDeleted();
    }
    exitToVisitActivity();
  }

  /**
   * The recap fragment builds the copy with new item objects and a new urBroj; it is saved here
   * and then opened through the "com.brabetix.android.MAIN" action with the CopyInternaNarudzba
   * flag and the copy's id. If no fragment is returned, nothing is copied and the screen stays
   * open.
   */
  private void copyDokument() {
    
	InternaNarudzba nn = null;
    InternalOrderRecapFragment f = (InternalOrderRecapFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
    if (f != null) {
      nn = f.copyDokument();
      SpDbHelper dbHandler = Application.getDbHandler();
      nn.save(dbHandler);
    }
        
    if (nn != null) {
    	
    	Intent intent = new Intent("com.brabetix.android.MAIN");
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	Bundle b = new Bundle();
    	b.putBoolean("CopyInternaNarudzba", true);
    	b.putString("DokumentId", nn.id);

    	intent.putExtras(b);
    	startActivity(intent);
    	finish();
    }
  }
  
  /**
   * The fragment's cancel sets storno and status and starts the write sync; the fallback only sets
   * storno and saves.
   */
  private void cancelDokument() {
    
	    
	    InternalOrderRecapFragment f = (InternalOrderRecapFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
	    if (f != null) {
	      f.cancelDokument();
	    }
	    else
	    {
	    	narudba.storno = 1;
	        SpDbHelper dbHandler = Application.getDbHandler();
	     
	    	narudba.save(dbHandler);
	    }
	  }
  
  private void StartServerWriteService()
  {
  	ServiceStarter s = new ServiceStarter(this);
  	s.startWriteSync();  	
  }
  
  private boolean checkTransactionAvailable() {
      
      return  ConfigHelper.hasInternaNarudzba();
    }
  
  /**
   * True only for a non-null, non-empty item list, the same test onResume uses to close the
   * screen.
   */
  private boolean checkForDokumentStavke() {
    return narudba.stavke  != null && narudba.stavke.size() > 0;
  }

  @Override
  public Bundle getArticleData() {
    Bundle bundle = new Bundle();
  
    bundle.putString("DokumentId", internaNarudbaId);
    if(readOnly)
        bundle.putInt("Status", 2);
    else
     bundle.putInt("Status", 1);
   
    
      return bundle;  
  }

  @Override
  public void setArticleData(Bundle b) {
    
  }
  
  /**
   * CLEAR_TOP with SINGLE_TOP brings an existing HomeDrawerActivity to the front and removes the
   * activities above it instead of stacking a new instance; finish closes this screen either way.
   */
  private void exitToVisitActivity() {
    Intent intent = new Intent(this, HomeDrawerActivity.class);
    
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();    
  }

} //end of class
