/*
 * Builds a settings screen by appending label/value rows to settingsLayout1: the company and agent
 * from the stored activation record, the app version, a masked SIM-based user id and, when
 * printing is configured, the saved Bluetooth printer and print speed. Changing the printer first
 * asks to enable Bluetooth if it is off, then opens DeviceChooser; a successful choice clears and
 * rebuilds the rows. Loaders registered here report through a shared Handler that drives a
 * horizontal ProgressDialog, and onLoadFinished dismisses the dialog and writes the result onto a
 * tagged button. loadData calls getView(), so it must run after onCreateView has returned.
 */
package com.brabetix.android.ui.system;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.btprint.DeviceChooser;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.test.ClientGenerator;
import com.brabetix.android.test.HistoryPeriodTestLoader;
import com.brabetix.android.test.ProductGenerator;
import com.brabetix.android.test.StressLoader;

public class SettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Integer>
{	
	// message codes
	public static final int MSGCODE_PROGRESS=  1;
	public static final int MSGCODE_SIZE    =  2;
	/**
	 * Shared by the handler and onLoadFinished; it is created in onActivityCreated, so it must
	 * exist before any loader posts a message or finishes.
	 */
	private ProgressDialog pd;
	/**
	 * Static, so a single handler is shared by every instance; each onActivityCreated replaces it,
	 * and onCreateLoader hands the current one to each new loader.
	 */
	private static Handler mHandler;
	
	/**
	 * onCreateLoader and onLoadFinished both dispatch on these ids, so each must stay distinct.
	 */
	private static final int PRODUCT_GENERATOR_ID = 101;
	private static final int CLIENT_GENERATOR_ID  = 102;
	private static final int STRESS_TEST_ID  	  = 103;
	private static final int HISTORY_BY_LOCATION_PERIOD_ID  	= 104;
	private static final int HISTORY_BY_USER_PERIOD_ID    		= 105;
	 
	public SettingsFragment()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View v = inflater.inflate(R.layout.settings, container, false);
		
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		getActivity().getActionBar().setCustomView(null);
		
		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        
        if(savedInstanceState != null)
        {
        }
        else
        {
        	Bundle arg = getArguments();
        }
        
        
        // getView() is already available here because onCreateView has returned.
        loadData();
        pd = new ProgressDialog(getActivity());
        pd.setCancelable(true);
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        
        // Runs on the main thread, so loaders can update the dialog through messages instead of
        // touching views directly.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
            	Bundle bundle = msg.getData();
     			if (bundle != null)
     			{
     				// Both codes read the same key; a SIZE message with 200 followed by a PROGRESS
     				// message with 50 shows 50 of 200.
     				int data = msg.getData().getInt("progress");
     				
     				if (msg.what == MSGCODE_SIZE)
     				{
     					pd.setMax(data);
     				}
     				else if (msg.what == MSGCODE_PROGRESS)
     				{        			        			
     					pd.setProgress(data);
     				}
     			}
            }
        };
        // initLoader reuses a loader already registered under the same id, so onCreateLoader runs
        // only when none exists yet.
        getLoaderManager().initLoader(PRODUCT_GENERATOR_ID, null, this);
        getLoaderManager().initLoader(CLIENT_GENERATOR_ID, null, this);
        // The empty Bundle lets onCreateLoader call args.getInt and fall back to 60 for
        // "timeToTest"; the product and client loaders never read their null args.
        getLoaderManager().initLoader(STRESS_TEST_ID, new Bundle(), this);
    }

	
	/**
	 * Only appends rows and never clears, so running it again needs removeAllViews first, as
	 * onActivityResult does.
	 */
	private void loadData()
	{
		SpDbHelper dbHandler = Application.getDbHandler();
		
		JsonActivateObject activation = (JsonActivateObject) dbHandler.getAppDictionary("activation");
		CDefaults def = (CDefaults) dbHandler.getAppDictionary("defaults");
		
		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.settingsLayout1);
		// Inflated without attaching, so it takes its layout params from the parent and is then
		// added explicitly with addView.
		RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.info_two_line, layout, false);  
		
		TextView t = (TextView)rl.findViewById(R.id.textBig);
		t.setText(R.string.system_settings_company);
		
		t = (TextView)rl.findViewById(R.id.textSmall);
		// A missing activation record or a missing field shows "Error" instead of a blank value.
		if (activation != null && activation.tvrtka != null)
			t.setText(activation.tvrtka);
		else
			t.setText("Error");
		
		layout.addView(rl);	
		
		rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.info_two_line, layout, false);  		
		t = (TextView)rl.findViewById(R.id.textBig);
		t.setText(R.string.system_settings_agent);
		
		t = (TextView)rl.findViewById(R.id.textSmall);
		
		if (activation != null && activation.putnik != null)
			t.setText(activation.putnik);
		else
			t.setText("Error");
		
		layout.addView(rl);	
		
		rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.info_two_line, layout, false);		
		t = (TextView)rl.findViewById(R.id.textBig);
		t.setText(R.string.system_settings_version);
		
		t = (TextView)rl.findViewById(R.id.textSmall);		
		t.setText(Application.getAppConfig().getAppVersion());
		
		layout.addView(rl);	
		
		rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.info_two_line, layout, false);		
		t = (TextView)rl.findViewById(R.id.textBig);
		t.setText("User Id");
		
		t = (TextView)rl.findViewById(R.id.textSmall);		
		// Keeps only the last five characters of the SIM serial, e.g. "8938510123456789" becomes
		// "XXXX-XXXX-56789".
		t.setText("XXXX-XXXX-" + BrabetixApplication.getSimSerial(Application.getDbHandler()).substring(BrabetixApplication.getSimSerial(Application.getDbHandler()).length() - 5));		
		
		layout.addView(rl);	
		
		// The printer rows appear only when document or form printing is configured.
		if (ConfigHelper.hasPrintingDocuments() || ConfigHelper.hasPrintingForms())
		{		
			
	        SharedPreferences settings = getActivity().getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
	        // Falls back to an empty string when no printer was chosen, so the row shows a blank
	        // name.
	        String deviceName = settings.getString("printer_bt_name", "");
	        
			rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.info_two_line_button, layout, false);		
			t = (TextView)rl.findViewById(R.id.textBig);
			t.setText("Printer");
			
			t = (TextView)rl.findViewById(R.id.textSmall);
			t.setText(deviceName);
			
			Button bAdd = (Button) rl.findViewById(R.id.button);
			bAdd.setOnClickListener(changePrinterListener);
			
			layout.addView(rl);	
			
			// The speed slider is added only for the CPCL Bluetooth printer type.
			if (PrinterType.BLUETOOTH_CPCL == ConfigHelper.getPrinterType())
			{			
				rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.info_two_line_seek, layout, false);
				
				t = (TextView)rl.findViewById(R.id.textBig);
				t.setText(R.string.print_speed);
				
				SeekBar bar = (SeekBar) rl.findViewById(R.id.seekBar);
				
				// Read from the same preference key that onStopTrackingTouch writes.
				int printSpeed = settings.getInt("print_speed", 6);
				
				bar.setMax(5);
				bar.setProgress(printSpeed);
				
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			    {
			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar)
			        {
			        	// Only the position at release is saved, not each step while dragging;
			        	// commit writes synchronously.
			        	SharedPreferences settings = getActivity().getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
				        
			        	settings.edit().putInt("print_speed", seekBar.getProgress()).commit();
			        	
			        }
			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {}

			        @Override
			        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			    });		
				
				
				layout.addView(rl);	
			}
		}
	}
	
	/**
	 * Creates a button with the given title, appends it to the layout and returns it so the caller
	 * can tag it or attach a listener.
	 */
	private Button addButton(ViewGroup layout, String title)
    {
    	Button b = new Button(getActivity());    	
    	b.setText(title);    	
    	layout.addView(b);	
    	
    	return b;
    }

	/**
	 * Held in a field so that each rebuild of the rows by loadData can reuse the same listener.
	 */
	private final View.OnClickListener changePrinterListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			changePrinter();
			
		}
	};
		
	@Override
	public Loader<Integer> onCreateLoader(int id, Bundle args)
	{
		// Unknown ids return null; the history loaders read "numPeriods" (default 26) and differ
		// only in the boolean, true for location and false for user.
		return id == PRODUCT_GENERATOR_ID ? new ProductGenerator(getActivity(), mHandler) :
					id == CLIENT_GENERATOR_ID ? new ClientGenerator(getActivity(), mHandler) :
						id == STRESS_TEST_ID ? new StressLoader(getActivity(), mHandler, args.getInt("timeToTest", 60)) :
							id == HISTORY_BY_LOCATION_PERIOD_ID ? new HistoryPeriodTestLoader(getActivity(), mHandler, args.getInt("numPeriods", 26), true) : 
								id == HISTORY_BY_USER_PERIOD_ID ? new HistoryPeriodTestLoader(getActivity(), mHandler, args.getInt("numPeriods", 26), false) : 
									null;
	}

	@Override
	public void onLoadFinished(Loader<Integer> loader, Integer result)
	{
		// Dismissed whichever loader finished.
		pd.dismiss();
		
		 if (loader.getId() == PRODUCT_GENERATOR_ID)
		 {
			 // Buttons are found by tag, and findViewWithTag compares with equals, so a new String
			 // with the same text still matches; e.g. a result of 120 shows "Generate products
			 // (120)".
			 Button b = (Button) getView().findViewWithTag(new String("products"));
			 
			 b.setText("Generate products (" + result + ")");
		 }
		 else if (loader.getId() == CLIENT_GENERATOR_ID)
		 {
			 Button b = (Button) getView().findViewWithTag(new String("clients"));
			 
			 b.setText("Generate clients (" + result + ")");
		 }
		 else if (loader.getId() == STRESS_TEST_ID)
		 {
			 Button b = (Button) getView().findViewWithTag(new String("clients"));
			 
			 b.setText("stress test finished in " + result + " sec");
		 }
		 else if (loader.getId() == HISTORY_BY_LOCATION_PERIOD_ID)
		 {
			 Button b = (Button) getView().findViewWithTag(new String("history"));
			 
			 b.setText("PovijestLokacija size after pull " + result);
		 }
		 else if (loader.getId() == HISTORY_BY_USER_PERIOD_ID)
		 {
			 Button b = (Button) getView().findViewWithTag(new String("userHistory"));
			 
			 b.setText("DnevnoIzvjesce size after pull " + result);
		 }
	}

	@Override
	public void onLoaderReset(Loader<Integer> loader)
	{
		
	}
	
	/**
	 * Request codes that let onActivityResult tell the Bluetooth-enable prompt apart from the
	 * device chooser.
	 */
	private static final int REQUEST_DEVICE = 1; 
	private static final int REQUEST_ENABLE_BT = 2; 
	
	private void changePrinter()
	{
		// Get the local Bluetooth adapter
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
	    // If Bluetooth is off, the user is asked to turn it on first; an accepted prompt then
	    // opens the chooser from onActivityResult.
	    if (!mBluetoothAdapter.isEnabled()) 
	    {
	        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	    }
	    else
	    	startActivityForResult(new Intent(getActivity(), DeviceChooser.class), REQUEST_DEVICE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case REQUEST_DEVICE:
				// When DeviceChooser finishes
				if (resultCode == Activity.RESULT_OK)
				{
					// Clearing before loadData avoids duplicate rows and shows the newly chosen
					// printer name.
					LinearLayout layout = (LinearLayout) getView().findViewById(R.id.settingsLayout1);
					layout.removeAllViews();
					
					loadData();
				}
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK)
				{
					startActivityForResult(new Intent(getActivity(), DeviceChooser.class), REQUEST_DEVICE);
				}
				else
				{
					// A declined enable request ends here, and the chooser is not opened.
					Toast.makeText(getActivity(), R.string.bt_disabled, Toast.LENGTH_LONG).show();
				}
				break;
		}		
	}
}
