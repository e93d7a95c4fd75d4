/*
 * Edits the header of one internal order: the order date, a note, and a read-only total quantity
 * summed from its items. The order is loaded from the database by the "DokumentId" argument when
 * the activity is created, shown in onResume, and saved back in onPause and after each date pick
 * with its current status. The hosting activity calls the public methods to save with a new
 * status, cancel, copy, refresh the quantity, or mark the order deleted, which stops later saves.
 * Dates are picked through the nested DatePickerDialogFragment, which reports back to
 * mDateListener on this fragment.
 */
package com.brabetix.android.ui.storage;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.EditTextHelper;
import com.brabetix.android.helpers.ViewHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class  InternalOrderRecapFragment extends Fragment {

  /**
   * Order loaded in onActivityCreated; every save writes this object, so the view values are
   * copied into it first.
   */
  private InternaNarudzba narudzba;
  private EditText date;
  private EditText quantity;
  private EditText note;
  private String internaNarudbaId;
  /**
   * True for any non-zero status; it locks the note and leaves the date picker disabled.
   */
  private boolean readOnly = false;
  /**
   * Set by documentDeleted; once true, saveInternaNarudzba does nothing, so onPause cannot write
   * back an order that was just deleted.
   */
  private boolean mDeleted = false;
  
  

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.office_order_recap, container, false);
    
    date = (EditText) v.findViewById(R.id.editTextDate);
    quantity = (EditText) v.findViewById(R.id.editTextQuantity);
    note = (EditText) v.findViewById(R.id.editTextNote);
    return v;
  }
  
  @Override  
  public void onActivityCreated(Bundle savedInstanceState) {    
    super.onActivityCreated(savedInstanceState);
    // Arguments are read only on first creation; afterwards the id comes from the saved state
    // written in onSaveInstanceState.
    if (savedInstanceState == null) {
      Bundle b = getArguments();
      
      if (b != null) {
    	  internaNarudbaId = b.getString("DokumentId");        
      }
    } else {
    	internaNarudbaId = savedInstanceState.getString("DokumentId");
      
    }
    
    SpDbHelper dbHandler = Application.getDbHandler();    
	narudzba = InternaNarudzba.get(dbHandler, internaNarudbaId);
    readOnly = narudzba.status != 0;
    
    
    
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
  	outState.putString("DokumentId", internaNarudbaId);
    
    super.onSaveInstanceState(outState);
  }
  

	@Override
	public void onResume() {
		super.onResume();

		
        
        setupScreen();
	}

  
  @Override
  public void onPause() {
    super.onPause();
    // Saving on every pause keeps the typed note and chosen date without changing the status.
    saveInternaNarudzba(narudzba.status);
  }
          
  private void fillChangableValues() {
  	
    quantity.setText(String.valueOf(countItems(narudzba)));
    
  }
  
  
  /**
   * Sums the item quantities: items of 2 and 3.5 make the field show 5.5, and an empty item list
   * gives 0.0.
   */
  private double countItems(InternaNarudzba internaNarudba) {
    double q=0;
    for (InternaNarudzbaStavka s : internaNarudba.stavke) {
      q += s.kolicina;
    }
    return q;
  }
  
 
  
  private void setupScreen() {
  	  quantity.setText(String.valueOf(countItems(narudzba)));
      note.setText(narudzba.napomena);

      
      // Quantity is always derived from the items, so it is never editable; the date has no key
      // listener, so it changes only through the picker.
      EditTextHelper.markEditTextReadOnly(quantity, this.getActivity());
      date.setKeyListener(null);
	  date.setText(DateFormat.getDateInstance().format(narudzba.datumVrijemeNarudbe));
      
      if (readOnly) 
      {
      EditTextHelper.markEditTextReadOnly(note, this.getActivity());     
      }
      
	  if (!readOnly) 
	  {
		  date.setOnTouchListener(new View.OnTouchListener() {
		     @Override
		      public boolean onTouch(View v, MotionEvent event) {
		       boolean handled = false;
		           // Only the finger-up event opens the picker and is consumed; other events pass
		           // on. If the field's text cannot be parsed with the default date format, d
		           // stays null and the picker starts at the current date.
		           if (event.getAction() == MotionEvent.ACTION_UP) {
		               Date d = null;
		               try {
		                 
		               d = DateFormat.getDateInstance().parse(((EditText) v).getText().toString());
		               } catch (ParseException e) {
		                 e.printStackTrace();
		               }
		               DialogFragment newFragment = DatePickerDialogFragment.getInstance(InternalOrderRecapFragment.this, d);
		               newFragment.show(getFragmentManager(), "dialog");
		               handled = true;
		           }
		           return handled;
		      }
		   });
	  }
  }
  
  private void StartServerWriteService()
  {
	ServiceStarter s = new ServiceStarter(getActivity());
  	s.startWriteSync();  	
  }

	/**
	 * Marks the order cancelled, saves it and starts the write sync; the returned object is this
	 * fragment's own order.
	 */
	public InternaNarudzba cancelDokument() {  
	    narudzba.storno = 1;
	    // Status 1 puts the sent order back in the write sync's queue, so the cancellation is sent.
	    narudzba.status = 1;
	    SpDbHelper dbHandler = Application.getDbHandler();
	    narudzba.save(dbHandler);
	    StartServerWriteService();
	    return narudzba;
	}
  
  public InternaNarudzba copyDokument() {  
    InternaNarudzba copy = new InternaNarudzba();
    copy.napomena = narudzba.napomena;
    copy.cjenikId = narudzba.cjenikId;
    
    CPutnik p = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
    // The number is the prefix of the "putnik" dictionary entry joined by a dash to the current
    // Unix time in seconds minus 1230336000, so two copies made within the same second get the
    // same number.
    long timestamp = System.currentTimeMillis() / 1000 - 1230336000;
    copy.urBroj = p.putnikPrefiks+"-"+String.valueOf(timestamp);
    
    // Items are copied into new objects tied to copy.id, carrying over only quantity, note, naziv
    // and sifra.
    for (InternaNarudzbaStavka s : narudzba.stavke) {
    	InternaNarudzbaStavka cs = new InternaNarudzbaStavka();
      cs.internaNarudzbaId = copy.id;
      cs.kolicina = s.kolicina;
      cs.napomena = s.napomena;
      cs.naziv = s.naziv;
      cs.sifra = s.sifra;
      copy.stavke.add(cs);
    }
    // obrisiZapocete runs before the copy is returned, so it happens before the activity saves the
    // copy.
    InternaNarudzba.obrisiZapocete(Application.getDbHandler());
    return copy;  
  }
  
  
  //Spasavaj narudzbu na bazu
  public void saveInternaNarudzba(int status) {
  	if (!mDeleted) { // prevent from saving back pending changes on deleted document
  		// Stamps datumVrijeme with the current time and reads the order date and note back from
  		// the views before saving; an unparsable date field stores null as the order date.
  		narudzba.status = status;
  		narudzba.datumVrijeme = DateTimeUtil.getDateTime();
                        narudzba.datumVrijemeNarudbe = getDatumNarudbe();
  		
  		narudzba.napomena = ViewHelper.getText(getView(),R.id.editTextNote);

  		SpDbHelper dbHandler = Application.getDbHandler();
      
  		narudzba.save(dbHandler);
  	}
  }
  
  public void documentDeleted() {
  	mDeleted = true;
  }
  
  
  /**
   * Date picker whose chosen date goes to the target fragment's mDateListener. The start date and
   * a flag travel as arguments so a recreated dialog can rebuild itself, and the listener is
   * fetched from the target fragment each time the dialog is created.
   */
  public static class DatePickerDialogFragment
          extends DialogFragment {
      
	  private DatePickerDialog.OnDateSetListener listener;
	  private Date date;
      public DatePickerDialogFragment() {
          super();
      }

      /**
       * Creates a date picker dialog that reports the picked date to the target fragment.
       */
      public static DatePickerDialogFragment getInstance(InternalOrderRecapFragment target, Date date) {
          DatePickerDialogFragment dialogFragment = new DatePickerDialogFragment();
          dialogFragment.setTargetFragment(target, 0);
          Bundle bundle = new Bundle();
          // A null date starts the picker at the current moment.
          bundle.putLong("date", (date == null? new Date() : date).getTime());
          bundle.putBoolean("mDateListener", true);
          dialogFragment.setArguments(bundle);
          return dialogFragment;
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the given date as the initial date in the picker
      	this.date = new Date(getArguments().getLong("date"));
        // Without the flag the listener stays null and the picker reports nothing.
        if (getArguments().containsKey("mDateListener"))
        	this.listener = ((InternalOrderRecapFragment) getTargetFragment()).mDateListener;
          Calendar cal = Calendar.getInstance();
          cal.setTime(this.date);
          int year = cal.get(Calendar.YEAR);
          // Calendar.MONTH is zero-based, the form DatePickerDialog expects, so it is passed on
          // unchanged.
          int month = cal.get(Calendar.MONTH);
          int day = cal.get(Calendar.DAY_OF_MONTH);

          Dialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
          return dialog;
      }



  }
  
  /**
   * Sets the picked day on a Calendar that keeps the current time of day, shows it, and saves at
   * once with the unchanged status.
   */
  private final DatePickerDialog.OnDateSetListener  mDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
        		int dayOfMonth) {
          	Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            setDatum(cal);
            saveInternaNarudzba(narudzba.status);

        }
    };
    
    private void setDatum(Calendar calendar) {
  		date.setText(DateFormat.getDateInstance().format(calendar.getTime()));
  		narudzba.datumVrijemeNarudbe = calendar.getTime();
  	}
    
    public void changedStavke() {
    	fillChangableValues();   	
  }
    
    /**
     * Parsing the date-only text yields midnight of that day, so the time of day set by setDatum
     * is replaced on each save; a ParseException gives null.
     */
    private Date getDatumNarudbe()
    {
  	  Date result = null;
  	  try {          
  	    result = DateFormat.getDateInstance().parse(date.getText().toString());
  	  } catch (ParseException e) {          
  	  e.printStackTrace();
  	  }
  	  return result;
     }

} //end of class
