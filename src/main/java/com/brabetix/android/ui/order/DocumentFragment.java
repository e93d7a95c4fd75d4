/*
 * Shows and edits the header of one stored Dokument: payment and delivery method, payment term and
 * dates, extra discount, tax, note and signature. onCreate takes the ids from the arguments or
 * from saved state and builds a DocFunctions. Each onResume reloads the document through
 * loadDocument, which sets docStatus and readOnly from its status code, and then setupScreen fills
 * the views and attaches the listeners. Every edit writes into the shared mDokument and calls
 * saveDokument, which writes only while docStatus is NEZAVRSEN and the document has items. onPause
 * detaches the text watchers and saves an unfinished document with status 0, and the calculating
 * flag stops a watcher from reacting to text the code sets itself.
 */
package com.brabetix.android.ui.order;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CNaciniDostave;
import com.brabetix.android.core.comm.entity.CNaciniPlacanja;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PoreznaPolitikaEnum;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.fiskalizacija.ZKIException;
import com.brabetix.android.fiskalizacija.ZastitniKodIzracun;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.EditTextHelper;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.OnItemSelectedListenerWrapper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.photo.PhotoLoader;
import com.brabetix.android.ui.sign.SigningActivity;
import com.splunk.mint.Mint;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements IDialogFragmentListener so it can receive the delete-signature confirmation and the
 * delivery-date dialog result. Implements LoaderCallbacks<Bitmap> to fetch a signature image whose
 * file is not on the device.
 */
public class DocumentFragment extends Fragment implements IDialogFragmentListener, LoaderManager.LoaderCallbacks<Bitmap> {
	/**
	 * Dialog tags are compared in onDialogPositiveClick to decide which result a positive click
	 * carries.
	 */
	private static final String TAG_DELETE_SIGNATURE = "DeleteSignatureDialog";
	private static final String TAG_DELIVERY_DATE = "delivery_date";
	/**
	 * Set in loadDocument from mDokument.status, restored in onCreate, and moved to SPREMAN,
	 * STORNO or NE_POSTOJI by saveDokument, cancelDokument and documentDeleted. Saving and editing
	 * depend on it.
	 */
	private DokumentStatus docStatus;
	/**
	 * Stays null until onResume loads the document, and documentDeleted sets it back to null.
	 */
	private Dokument mDokument = null;
	/**
	 * These start from the arguments, but loadDocument replaces cjenikId and lokacijaId with the
	 * values stored in the loaded document.
	 */
	private String lokacijaId, dokumentId, cjenikId, mLokacijaDiskontId;
	private VrstaTransakcijeEnum vrstaTransakcije;
	/**
	 * The argument value is overridden in loadDocument: documents with status 1 or 2 become
	 * read-only and all others become editable.
	 */
	private boolean readOnly = false;
	private ArrayList<CNaciniPlacanja> naciniPlacanja;
	private ArrayList<CNaciniDostave> naciniDostave;
	private DocFunctions docFunctions;
	private ArrayList<Integer> rokPlacanja;
	/**
	 * Wraps the rokPlacanja list itself. The payment-method listener therefore refills that same
	 * list and calls notifyDataSetChanged instead of creating a new adapter.
	 */
	private ArrayAdapter<Integer> adapterRokPlacanja;
	/**
	 * Index of the term currently applied to the document. The due-days listener skips a position
	 * equal to this, so a setSelection made by code does not recompute the date and save a second
	 * time.
	 */
	private int dDaysSelection = 0;
	/**
	 * Red and orange themes also recolour the subtotal and total in setupScreen.
	 */
	private int themeId = R.style.Theme_Turqouise;

	// (used to avoid callback loop when we manually set EditText text on click)
	private boolean calculating;
	/**
	 * Kept in fields so onPause can detach them. setupScreen creates them only when the discount
	 * or tax field is editable, so either may be null.
	 */
	private GenericTextWatcher mDiscountWatcher, mTaxWatcher;

	/**
	 * NEZAVRSEN is any status other than 1 or 2 and is the only editable state. SPREMAN is status
	 * 1 and POSLAN is status 2. STORNO replaces either of those when getStorno() is true, and
	 * NE_POSTOJI follows documentDeleted.
	 */
	private enum DokumentStatus {
		NEZAVRSEN, 
		SPREMAN, 
		POSLAN,
		NE_POSTOJI,
		STORNO
	}
	
	/**
	 * Opens SigningActivity with the location id, this document's id as the event id and the
	 * signatureDocument entry type. The stored signature is read again by setupFoto on the next
	 * onResume.
	 */
	private View.OnClickListener mSignListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		  	Intent signingActivity = new Intent(getActivity(), SigningActivity.class);
		  	signingActivity.putExtra("LokacijaId", lokacijaId);
		  	signingActivity.putExtra("DogadjajId", dokumentId);
		  	signingActivity.putExtra("dogadjajTip", Foto.EntryType.signatureDocument.name());
			startActivity(signingActivity);
		}
	};

	/**
	 * Accepts a picked due date only if it is not before datumDVO and its day distance, as counted
	 * by daysBetween minus one, equals one of the offered terms. With terms [0, 15, 30], a razmak
	 * of 30 selects index 2. A razmak of 20 matches nothing and shows the error toast.
	 */
	private DatePickerDialog.OnDateSetListener mDueDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			Calendar calendarMin = Calendar.getInstance();
			calendarMin.setTime(DateTimeUtil.getDate(mDokument.datumDVO));
			calendar.set(year, monthOfYear, dayOfMonth);
			// A picked date equal to the document date passes, while any earlier date goes to the
			// error toast below.
			if(!calendar.before(calendarMin)) {
				Spinner dDays = (Spinner) getView().findViewById(R.id.documentspinnerDueDays);
				int razmak = DocumentFragment.daysBetween(calendarMin, calendar) - 1;
				int rok = -1;
				for (int i = 0; i < rokPlacanja.size(); i++) {
					if (razmak == rokPlacanja.get(i)) {
						// dDaysSelection is set before setSelection, so the due-days listener sees
						// the same position and skips its own recompute.
						dDaysSelection = i;
						rok = razmak;
						break;
					}
				}
				// rok stays -1 when no term matched, so nothing is saved and the error toast is
				// shown.
				if (rok >= 0) {
					setDatumValute(calendar);
					dDays.setSelection(dDaysSelection);
					mDokument.rokPlacanja = rok;
					saveDokument(mDokument.status);
				} else {
					Toast.makeText(getActivity(), R.string.document_date_error, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.document_date_error, Toast.LENGTH_LONG).show();	
			}
		}
	};
	
	/**
	 * Setting the document date also moves the due date so the chosen term stays the same. A
	 * document dated the 10th with a 15-day term gets a due date of the 25th.
	 */
	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);	
			Spinner dDays = (Spinner) getView().findViewById(R.id.documentspinnerDueDays);
			// Relies on the term spinner having a selected item. Its items are Integers from
			// rokPlacanja.
			int rok = (Integer) dDays.getSelectedItem();
			// setDatumDVO must run before calendar.add, because add changes the same Calendar that
			// setDatumDVO reads.
			setDatumDVO(calendar);
			calendar.add(Calendar.DATE, rok);
			setDatumValute(calendar);
			saveDokument(mDokument.status);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (savedInstanceState == null) {
	        Bundle b = getArguments();
			if(b != null) {
				lokacijaId = b.getString("LokacijaId");
				mLokacijaDiskontId = b.getString("LokacijaDiskontId");
				cjenikId = b.getString("CjenikId");
				vrstaTransakcije = VrstaTransakcijeEnum.fromCode(b.getString("VrstaTransakcije"));
				dokumentId = b.getString("DokumentId");
				readOnly = b.getBoolean("ReadOnly");
				// Falls back to the turquoise theme when the caller gave no ThemeId.
				themeId = b.getInt("ThemeId", R.style.Theme_Turqouise);
			}
        } else {
			lokacijaId = savedInstanceState.getString("LokacijaId");
			mLokacijaDiskontId = savedInstanceState.getString("LokacijaDiskontId");
			cjenikId = savedInstanceState.getString("CjenikId");
			vrstaTransakcije = VrstaTransakcijeEnum.fromCode(savedInstanceState.getString("VrstaTransakcije"));
			dokumentId = savedInstanceState.getString("DokumentId");
			readOnly = savedInstanceState.getBoolean("ReadOnly");
			docStatus = DokumentStatus.valueOf(savedInstanceState.getString("DocStatus"));
			// No default is given on this path, because onSaveInstanceState always writes ThemeId.
			themeId = savedInstanceState.getInt("ThemeId"); 
        }
		
		// docFunctions supplies rabatnaPolitika, poreznaPolitika and maloprodaja, which
		// setupScreen and saveDokument read.
		docFunctions = new DocFunctions(dokumentId, lokacijaId, cjenikId, vrstaTransakcije, mLokacijaDiskontId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout. The values are filled in onResume through setupScreen, after
		// the document is loaded.
		View v = inflater.inflate(R.layout.document, container, false);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// record the fragment's state 

		outState.putString("LokacijaId", lokacijaId);
		outState.putString("LokacijaDiskontId", mLokacijaDiskontId);
		outState.putString("CjenikId", cjenikId);
		outState.putString("VrstaTransakcije", vrstaTransakcije.name());
		outState.putString("DokumentId", dokumentId);
		outState.putBoolean("ReadOnly", readOnly);
		outState.putString("DocStatus", docStatus.toString());
		outState.putInt("ThemeId", themeId);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The document is reloaded from storage on every resume, so a signature saved by
		// SigningActivity appears on return. setupScreen is skipped when no document exists for
		// dokumentId.
		loadDocument();
		
		if (mDokument != null)
			setupScreen();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Detaching the watchers stops setupScreen's setText calls on the next resume from
		// triggering saves. It also stops each resume from stacking another watcher on the same
		// field.
		View v = getView();
		((EditText) v.findViewById(R.id.documenteditTextDisExtra)).removeTextChangedListener(mDiscountWatcher);
		((EditText) v.findViewById(R.id.documenteditTextTaxInput)).removeTextChangedListener(mTaxWatcher);

		// Only an unfinished document is auto-saved on pause, and a loaded status of 3 is
		// excluded. Status 0 is passed explicitly.
		if (docStatus == DokumentStatus.NEZAVRSEN && mDokument.status != 3) {
			saveDokument(0);
		}
	}

	/**
	 * Refreshes the computed amounts from mDokument after a recalculation without rebuilding the
	 * screen. changedId names the field being edited, and the extra discount field is not
	 * rewritten when it is the one that changed, so the user's typing is not overwritten.
	 */
	public void fillChangableValues(int changedId) {
		View v = getView();

		TextView quantity = (TextView) v.findViewById(R.id.documenteditTextQuantity);
		TextView amount = (TextView) v.findViewById(R.id.documenteditTextAmount);
		TextView netAmount = (TextView) v.findViewById(R.id.documenteditTextNetAmount);
		TextView discountRegular = (TextView) v.findViewById(R.id.documenteditTextDisRegular);
		TextView discountExtra = (TextView) v.findViewById(R.id.documenteditTextDisExtra);
		TextView discountTotal = (TextView) v.findViewById(R.id.documenteditTextDisTotal);
		TextView discountAmount = (TextView) v.findViewById(R.id.documenteditTextDisAmount);
		TextView subtotal = (TextView) v.findViewById(R.id.documenteditTextSubtotal);
		TextView tax = (TextView) v.findViewById(R.id.documenteditTextTax);
		TextView taxAmount = (TextView) v.findViewById(R.id.documenteditTextTaxAmount);
		TextView totalAmount = (TextView) v.findViewById(R.id.documenteditTextTotal);

		quantity.setText(String.valueOf(docFunctions.countArticlesFromDokument(mDokument)));
		amount.setText(StringHelper.formatCurrency(mDokument.ukupnoIznosBezZaglavlja));
		// The net amount row is shown only when ukupnoIznosBezZaglavlja differs from iznos.
		if (mDokument.ukupnoIznosBezZaglavlja != mDokument.iznos) {
			((RelativeLayout) v.findViewById(R.id.documentlayoutNetAmount)).setVisibility(View.VISIBLE);
			netAmount.setText(StringHelper.formatCurrency(mDokument.iznos));
		} else {
			((RelativeLayout) v.findViewById(R.id.documentlayoutNetAmount)).setVisibility(View.GONE);
		}
		
		discountRegular.setText(StringHelper.formatDiscount(mDokument.rabatRedovniPostotak));
		if (changedId != R.id.documenteditTextDisExtra) {
			discountExtra.setText(StringHelper.formatDiscount(mDokument.rabatDodatniPostotak));
		}
		// The two discounts apply one after the other rather than adding up. For example, 10 and 5
		// give 100 * (1 - 0.90 * 0.95) = 14.5.
		double rp = 100 * (1 - (((1 - mDokument.rabatRedovniPostotak / 100) * (1 - mDokument.rabatDodatniPostotak / 100))));
		discountTotal.setText(StringHelper.formatDiscount(rp));
		discountAmount.setText(StringHelper.formatCurrency(mDokument.rabatIznos));
		subtotal.setText(StringHelper.formatCurrency(mDokument.osnovicaIznos));

		// Shows the distinct item tax rates as text, or an empty string when all rates sum to
		// zero.
		tax.setText(getTaxFromStavke());
		taxAmount.setText(StringHelper.formatCurrency(mDokument.porezIznos));

		totalAmount.setText(StringHelper.formatCurrency(mDokument.ukupnoIznos));
	}

	private void setupScreen() {

		View v = getView();
		TextView trans = (TextView) v.findViewById(R.id.documenttextViewTransaction);
		Spinner pMethod = (Spinner) v.findViewById(R.id.documentspinnerPaymentMethod);
		Spinner dMethod = (Spinner) v.findViewById(R.id.documentspinnerDeliveryMethod);
		Spinner dDays = (Spinner) v.findViewById(R.id.documentspinnerDueDays);
		TextView quantity = (TextView) v.findViewById(R.id.documenteditTextQuantity);
		TextView amount = (TextView) v.findViewById(R.id.documenteditTextAmount);
		TextView netAmount = (TextView) v.findViewById(R.id.documenteditTextNetAmount);
		EditText date = (EditText) v.findViewById(R.id.documenteditTextDate);
		EditText dueDate = (EditText) v.findViewById(R.id.documenteditTextDueDate);
		TextView discountRegular = (TextView) v.findViewById(R.id.documenteditTextDisRegular);
		EditText discountExtra = (EditText) v.findViewById(R.id.documenteditTextDisExtra);
		TextView discountTotal = (TextView) v.findViewById(R.id.documenteditTextDisTotal);
		TextView discountAmount = (TextView) v.findViewById(R.id.documenteditTextDisAmount);
		TextView subtotal = (TextView) v.findViewById(R.id.documenteditTextSubtotal);
		TextView tax = (TextView) v.findViewById(R.id.documenteditTextTax);
		EditText taxInput = (EditText) v.findViewById(R.id.documenteditTextTaxInput);
		TextView taxAmount = (TextView) v.findViewById(R.id.documenteditTextTaxAmount);
		TextView totalAmount = (TextView) v.findViewById(R.id.documenteditTextTotal);
		EditText note = (EditText) getView().findViewById(R.id.documenteditTextNote);
		
		// The transaction name gets " - " and URBrojDokumenta appended only when that number is
		// set.
		if(StringUtil.isNullOrEmpty(mDokument.URBrojDokumenta)) 
			trans.setText(ConfigHelper.getVrstaTransakcijeNaziv(getActivity(), vrstaTransakcije));
		else
			trans.setText(ConfigHelper.getVrstaTransakcijeNaziv(getActivity(), vrstaTransakcije) + " - " + mDokument.URBrojDokumenta);
		
		// When the location is not found, the client name and address views keep whatever they
		// already show.
		Lokacija lok = Lokacija.get(Application.getDbHandler(), lokacijaId);
		if (lok != null) {
			ViewHelper.setText(v, R.id.textClientName, lok.naziv);
			ViewHelper.setText(v, R.id.textClientAddress, lok.adresa1);
		}
		
		quantity.setText(String.valueOf(docFunctions.countArticlesFromDokument(mDokument)));
		amount.setText(StringHelper.formatCurrency(mDokument.ukupnoIznosBezZaglavlja));
		if (mDokument.ukupnoIznosBezZaglavlja != mDokument.iznos) {
			((RelativeLayout) v.findViewById(R.id.documentlayoutNetAmount)).setVisibility(View.VISIBLE);
			netAmount.setText(StringHelper.formatCurrency(mDokument.iznos));
		} else {
			((RelativeLayout) v.findViewById(R.id.documentlayoutNetAmount)).setVisibility(View.GONE);
		}
		
		// Both date setters write the view and mDokument together.
		setDatumDVO(mDokument.datumDVO);		
		setDatumValute(mDokument.datumValute);
		ViewHelper.setTextDate(v, R.id.documenteditTextDeliveryDate, DateTimeUtil.getDate(mDokument.datumIsporuke));
		
		discountRegular.setText(StringHelper.formatDiscount(mDokument.rabatRedovniPostotak));
		discountExtra.setText(StringHelper.formatDiscount(mDokument.rabatDodatniPostotak));
		discountTotal.setText(StringHelper.formatDiscount(100 * (1 - ((1 - mDokument.rabatRedovniPostotak / 100) * (1 - mDokument.rabatDodatniPostotak / 100)))));
		discountAmount.setText(StringHelper.formatCurrency(mDokument.rabatIznos));
		subtotal.setText(StringHelper.formatCurrency(mDokument.osnovicaIznos));

		if(themeId == R.style.Theme_Red)
			subtotal.setTextColor(getResources().getColor(R.color.red));
		else if(themeId == R.style.Theme_Orange)
			subtotal.setTextColor(getResources().getColor(R.color.orange));
		
		tax.setText(getTaxFromStavke());
		// taxInput is used only under POREZ_NA_PROMET. It shows the first item's rate or the
		// configured default.
		taxInput.setText(getTaxFromStavkePorezNaPromet());
		taxAmount.setText(StringHelper.formatCurrency(mDokument.porezIznos));

		totalAmount.setText(StringHelper.formatCurrency(mDokument.ukupnoIznos));
		
		if(themeId == R.style.Theme_Red)
			totalAmount.setTextColor(getResources().getColor(R.color.red));
		else if(themeId == R.style.Theme_Orange)
			totalAmount.setTextColor(getResources().getColor(R.color.orange));

		note.setText(mDokument.napomena);
				
		// A read-only document lists every payment method, so its stored choice can still be
		// matched. An editable one uses the list for its transaction type and falls back to all
		// methods when there is none.
		if (readOnly)
			naciniPlacanja = new ArrayList<>(Arrays.asList(ConfigHelper.getNaciniPlacanja()));
		else {
			naciniPlacanja = ConfigHelper.getNaciniPlacanjaForVrstaTransakcije(vrstaTransakcije, getActivity());
			if(naciniPlacanja == null) {
				naciniPlacanja = new ArrayList<>(Arrays.asList(ConfigHelper.getNaciniPlacanja()));
			}
			
			// For a location with blokiran equal to 2, only methods whose sifra equals the
			// configured code, ignoring case, remain. If none matches, the list is empty and the
			// block below is skipped.
			if(lok != null && lok.blokiran == 2) {
				String sifraNacinaPlacanjaZabrana = ConfigHelper.getSifraNacinPlacanjaDozvoljen();
				Iterator<CNaciniPlacanja> iter = naciniPlacanja.iterator();
				while (iter.hasNext()) {
					CNaciniPlacanja nap = iter.next();
					if(!nap.sifra.equalsIgnoreCase(sifraNacinaPlacanjaZabrana))
						iter.remove();
				}
			}
		}
		
		if (naciniPlacanja != null && naciniPlacanja.size() > 0) {
			
			// When an empty choice is allowed, a blank CNaciniPlacanja goes in at index 0. It
			// becomes the fallback selection below, and checkNacinPlacanja later rejects an empty
			// id.
			if(ConfigHelper.isNacinPlacanjaEmpty() == true)
				naciniPlacanja.add(0, new CNaciniPlacanja());
				
			ArrayAdapter<CNaciniPlacanja> adapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_spinner_item, naciniPlacanja);
			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			pMethod.setAdapter(adapter);
			pMethod.setSelection(0);
			boolean hasNacinPlacanja = false;
			// Selects the entry whose id equals the stored nacinPlacanjaId, skipping entries with
			// a null id.
			for (int i = 0; i < naciniPlacanja.size(); i++) {
				if (naciniPlacanja.get(i).id != null && naciniPlacanja.get(i).id.equals(mDokument.nacinPlacanjaId)) {
					pMethod.setSelection(i);
					hasNacinPlacanja = true;
					break;
				}
			}
			// When the stored id is not offered, the first entry is selected and its id is written
			// into the document, so the document matches what the spinner shows.
			if (!hasNacinPlacanja) {
				pMethod.setSelection(0);
				mDokument.nacinPlacanjaId = naciniPlacanja.get(0).id;
			}
		}

		naciniDostave = new ArrayList<>(Arrays.asList(ConfigHelper.getNaciniDostave()));
		if (naciniDostave != null && naciniDostave.size() > 0) {
			ArrayAdapter<CNaciniDostave> adapter = new ArrayAdapter<>(
					getActivity(), android.R.layout.simple_spinner_item, naciniDostave);
			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			dMethod.setAdapter(adapter);
			dMethod.setSelection(0);
			boolean hasNacinDostave = false;
			for (int i = 0; i < naciniDostave.size(); i++) {
				if (naciniDostave.get(i).id != null && naciniDostave.get(i).id.equals(mDokument.nacinDostaveId)) {
					dMethod.setSelection(i);
					hasNacinDostave = true;
					break;
				}
			}
			if (!hasNacinDostave) {
				dMethod.setSelection(0);
				mDokument.nacinDostaveId = naciniDostave.get(0).id;
			}
		}
		// With fewer than two delivery methods there is nothing to choose, so the row is hidden.
		if (naciniDostave == null || naciniDostave.size() < 2) {
		    ViewHelper.setVisibility(v, R.id.documentlayoutDeliveryMethod, View.GONE);
		}

		// The offered payment terms depend on the selected payment method's sifra, and the general
		// list is used when that method has none.
		CNaciniPlacanja selectedMethod = (CNaciniPlacanja) pMethod.getSelectedItem();
		String nacinPlacanjaSifra = selectedMethod.sifra;

		rokPlacanja = ConfigHelper.getDaniOdgodeForNacinPlacanjaSifra(nacinPlacanjaSifra);

		if (rokPlacanja == null)
			rokPlacanja = ConfigHelper.getDaniOdgode();
		adapterRokPlacanja = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, rokPlacanja);
		adapterRokPlacanja.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		dDays.setAdapter(adapterRokPlacanja);
		
		// Preselects the stored term. If the term is not offered, the spinner keeps its default
		// position and dDaysSelection keeps its previous value.
		for (int i = 0; i < rokPlacanja.size(); i++) {
			if (mDokument.rokPlacanja == rokPlacanja.get(i)) {
				dDaysSelection = i;
				dDays.setSelection(i);
				break;
			}
		}

		// Without the due-date picker, the due date is always datumDVO plus the selected term. For
		// example, the 1st plus 30 days gives the 31st, or the next month's date where Calendar
		// rolls over.
		if(!ConfigHelper.hasRokoviPlacanjaDatepicker()){
			int i = dDays.getSelectedItemPosition();
			mDokument.rokPlacanja = rokPlacanja.get(i);
			dDaysSelection = i;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateTimeUtil.getDate(mDokument.datumDVO));
			calendar.add(Calendar.DAY_OF_YEAR, mDokument.rokPlacanja);
			mDokument.datumValute = DateTimeUtil.getDate(calendar.getTime());
			dueDate.setText(DateFormat.getDateInstance().format(DateTimeUtil.getDate(mDokument.datumValute)));
		}
		// Removing the key listeners stops typing in the date fields, so they change only through
		// the date pickers.
		dueDate.setKeyListener(null);
		date.setKeyListener(null);
		ViewHelper.disableInput(v, R.id.documenteditTextDeliveryDate);
		

		// The header discount is editable only under the SVE or ZAGLAVLJE policy with
		// imaRabatZaglavlje equal to 1. The tag "rabatDodatni" is how GenericTextWatcher
		// recognises this field.
		CDefaults def = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE
				|| docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)
				&& def.imaRabatZaglavlje == 0)
			EditTextHelper.markEditTextReadOnly(discountExtra, true, getActivity());
		else if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE
				|| docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)
				&& def.imaRabatZaglavlje == 1) {
			discountExtra.setTag(new String("rabatDodatni"));
			mDiscountWatcher = new GenericTextWatcher(discountExtra);
			discountExtra.addTextChangedListener(mDiscountWatcher);
		}
		// The term spinner can be changed only when the defaults enable imaRokPlacanja.
		if (def.imaRokPlacanja != 1)
			dDays.setEnabled(false);
		if (readOnly) {
			EditTextHelper.markEditTextReadOnly(discountExtra, getActivity());
			EditTextHelper.markEditTextReadOnly(note, getActivity());
			pMethod.setEnabled(false);
			dMethod.setEnabled(false);
			dDays.setEnabled(false);
			EditTextHelper.markEditTextReadOnly(taxInput, getActivity());
			taxInput.setEnabled(false);
		}
		// Ready and sent documents also lock the header fields, matching the readOnly state that
		// loadDocument gives statuses 1 and 2.
		if (docStatus == DokumentStatus.POSLAN || docStatus == DokumentStatus.SPREMAN) {
			EditTextHelper.markEditTextReadOnly(discountExtra, getActivity());
			EditTextHelper.markEditTextReadOnly(note, getActivity());
			pMethod.setEnabled(false);
			dMethod.setEnabled(false);
			dDays.setEnabled(false);
		}
		
		ViewHelper.setVisibility(v, R.id.documentLayoutDeliveryDate, ConfigHelper.isDeliveryDate() ? View.VISIBLE : View.GONE);
		
		// show/hide discounts
		RelativeLayout lDiscountRegular = (RelativeLayout) getView().findViewById(R.id.documentlayoutDisRegular);
		RelativeLayout lDiscountExtra = (RelativeLayout) getView().findViewById(R.id.documentlayoutDisExtra);
		RelativeLayout lDiscountTotal = (RelativeLayout) getView().findViewById(R.id.documentlayoutDisTotal);
		RelativeLayout lDiscountAmount = (RelativeLayout) getView().findViewById(R.id.documentlayoutDisAmount);

		boolean rDiscount = false;
		boolean eDiscount = false;

		// The regular discount row is shown only for a nonzero percent under SVE or ZAGLAVLJE.
		// Otherwise the percent is zeroed in memory and is stored by the next save.
		if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)
				&& mDokument.rabatRedovniPostotak != 0) {
			rDiscount = true;
		} else
			mDokument.rabatRedovniPostotak = 0;

		if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)
				&& def.imaRabatZaglavlje == 1) {
			eDiscount = true;

			// When only the extra discount is visible, its label is changed to the generic
			// discount text.
			if (rDiscount == false) {
				TextView tv = (TextView) getView().findViewById(R.id.documenttextViewDisExtra);
				tv.setText(R.string.document_discount);
			}
		} else {
			// In this branch no discount watcher was attached, so setting "0" does not trigger a
			// save.
			mDokument.rabatDodatniPostotak = 0;
			discountExtra.setText("0");
			EditTextHelper.markEditTextReadOnly(discountExtra, getActivity());
		}

		if (eDiscount)
			lDiscountExtra.setVisibility(View.VISIBLE);
		else
			lDiscountExtra.setVisibility(View.GONE);

		if (rDiscount)
			lDiscountRegular.setVisibility(View.VISIBLE);
		else
			lDiscountRegular.setVisibility(View.GONE);

		// The combined percent is shown only when both discounts are visible.
		if (rDiscount && eDiscount)
			lDiscountTotal.setVisibility(View.VISIBLE);
		else
			lDiscountTotal.setVisibility(View.GONE);

		if (rDiscount || eDiscount) {
			ViewHelper.setVisibility(v, R.id.layoutDiscount, View.VISIBLE);
			lDiscountAmount.setVisibility(View.VISIBLE);
		} else {
			ViewHelper.setVisibility(v, R.id.layoutDiscount, View.GONE);
			lDiscountAmount.setVisibility(View.GONE);
		}

		// NISTA hides all tax rows. POREZ_NA_PROMET shows an editable rate tagged "tax" for
		// GenericTextWatcher, and PDV or any other policy shows the read-only list of item rates.
		if (docFunctions.poreznaPolitika == PoreznaPolitikaEnum.NISTA) {
			RelativeLayout lTax = (RelativeLayout) getView().findViewById(R.id.documentlayoutTax);
			RelativeLayout lTaxInput = (RelativeLayout) getView().findViewById(R.id.documentlayoutTaxInput);
			RelativeLayout lTaxAmount = (RelativeLayout) getView().findViewById(R.id.documentlayoutTaxAmount);

			lTax.setVisibility(View.GONE);
			lTaxInput.setVisibility(View.GONE);
			lTaxAmount.setVisibility(View.GONE);
			ViewHelper.setVisibility(v, R.id.layoutTax, View.GONE);
		} else if (docFunctions.poreznaPolitika == PoreznaPolitikaEnum.POREZ_NA_PROMET) {
			RelativeLayout lTax = (RelativeLayout) getView().findViewById(R.id.documentlayoutTax);
			RelativeLayout lTaxInput = (RelativeLayout) getView().findViewById(R.id.documentlayoutTaxInput);

			lTaxInput.setVisibility(View.VISIBLE);
			lTax.setVisibility(View.GONE);

			if(!readOnly) {
				taxInput.setTag(new String("tax"));
				mTaxWatcher = new GenericTextWatcher(taxInput);
				taxInput.addTextChangedListener(mTaxWatcher);
			}
		} else if (docFunctions.poreznaPolitika == PoreznaPolitikaEnum.PDV) {
			RelativeLayout lTax = (RelativeLayout) getView().findViewById(R.id.documentlayoutTax);
			RelativeLayout lTaxInput = (RelativeLayout) getView().findViewById(R.id.documentlayoutTaxInput);

			lTaxInput.setVisibility(View.GONE);
			lTax.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout lTax = (RelativeLayout) getView().findViewById(R.id.documentlayoutTax);
			RelativeLayout lTaxInput = (RelativeLayout) getView().findViewById(R.id.documentlayoutTaxInput);

			lTaxInput.setVisibility(View.GONE);
			lTax.setVisibility(View.VISIBLE);
		}

		// This checks the full configured list, not the filtered one, so the row stays visible
		// after blokiran filtering if more than one method is configured.
		if (ConfigHelper.getNaciniPlacanja() == null || ConfigHelper.getNaciniPlacanja().length <= 1){
			RelativeLayout lPMethod = (RelativeLayout) getView().findViewById(R.id.documentlayoutPaymentMethod);
			lPMethod.setVisibility(View.GONE);
		}

		if (docStatus != DokumentStatus.STORNO && mDokument.getStorno()){
		}
		
		if (!readOnly) {
			// Changing the payment method refills the shared term list in place and reselects the
			// previous term if the new list still offers it. It then saves the document.
			pMethod.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					CNaciniPlacanja item = (CNaciniPlacanja) parent.getItemAtPosition(position);
					mDokument.nacinPlacanjaId = item.id;
					
					Spinner dDays = (Spinner) getView().findViewById(R.id.documentspinnerDueDays);
					// The current term is captured before the list is cleared, so it can be looked
					// up in the refilled list.
					int defDay = mDokument.rokPlacanja;
					rokPlacanja.clear();
					if(ConfigHelper.getDaniOdgodeForNacinPlacanjaSifra(item.sifra) != null)
						rokPlacanja.addAll(ConfigHelper.getDaniOdgodeForNacinPlacanjaSifra(item.sifra));
					else
						rokPlacanja.addAll(ConfigHelper.getDaniOdgode());
					
					adapterRokPlacanja.notifyDataSetChanged();
					
					// If the previous term is no longer offered, the spinner position is left as
					// it is and rokPlacanja is not changed here.
					for(int i=0; i<dDays.getAdapter().getCount();i++){
						Integer day = (Integer)dDays.getAdapter().getItem(i);
						if(day.equals(defDay)){
							dDays.setSelection(i);
							break;
						}
					}
					saveDokument(mDokument.status);
				}
	
				public void onNothingSelected(AdapterView<?> parent) {
					mDokument.nacinPlacanjaId = null;
					saveDokument(mDokument.status);
				}
			}, pMethod.getSelectedItemPosition()));
		}
		
		if (!readOnly) {
			dMethod.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					CNaciniDostave item = (CNaciniDostave) parent.getItemAtPosition(position);
					mDokument.nacinDostaveId = item.id;
					saveDokument(mDokument.status);
				}
	
				public void onNothingSelected(AdapterView<?> parent) {
					mDokument.nacinDostaveId = null;
					saveDokument(mDokument.status);
				}
			}, dMethod.getSelectedItemPosition()));
		}
		
		if (!readOnly && def.imaRokPlacanja == 1) {
			// A newly selected term recomputes the due date as datumDVO plus the term days, shows
			// it and saves. Reselecting the current position does nothing.
			dDays.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (dDaysSelection != position) {
						mDokument.rokPlacanja = rokPlacanja.get(position);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(DateTimeUtil.getDate(mDokument.datumDVO));
						calendar.add(Calendar.DAY_OF_YEAR, mDokument.rokPlacanja);
						mDokument.datumValute = DateTimeUtil.getDate(calendar.getTime());
						EditText dueDate = (EditText) getView().findViewById(R.id.documenteditTextDueDate);
						dueDate.setText(DateFormat.getDateInstance().format(DateTimeUtil.getDate(mDokument.datumValute)));
						dDaysSelection = position;
						saveDokument(mDokument.status);						
					}
				}
	
				public void onNothingSelected(AdapterView<?> parent) {
					// Clears the term in memory only, with no save.
					mDokument.rokPlacanja = 0;
				}
			}, dDays.getSelectedItemPosition()));
		}

		// The due-date field opens a picker only when terms are enabled and the config asks for
		// the picker. On ACTION_UP the field text is parsed, and null, from text that does not
		// parse, makes getInstance start the picker at today.
		if(!readOnly && def.imaRokPlacanja == 1 && ConfigHelper.hasRokoviPlacanjaDatepicker()) {
			dueDate.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean output = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Date d = null;
						try {
							d = DateFormat.getDateInstance().parse(EditText.class.cast(v).getText().toString());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					    FragmentTransaction ft = getFragmentManager().beginTransaction();
						DatePickerDialogFragment.getInstance(DocumentFragment.this, d, true, false).show(ft, "dialog");
						// Returning true consumes the ACTION_UP event after the dialog is shown.
						output = true;
					}
					return output;
				}
			});
		}
		
		// The document date can be picked only for an editable document that is neither ready nor
		// sent, and only when the config allows entering it.
		if(!readOnly && docStatus != DokumentStatus.POSLAN && docStatus != DokumentStatus.SPREMAN && ConfigHelper.hasUnosDatumaDokumenta()) {
			date.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean output = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Date d = null;
						try {
							d = DateFormat.getDateInstance().parse(EditText.class.cast(v).getText().toString());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					    DialogFragment newFragment = DatePickerDialogFragment.getInstance(DocumentFragment.this, d, false, true);
					    newFragment.show(getFragmentManager(), "dialog");
						output = true;
					}
				    return output;
				}
			});
		}

		if(!readOnly && ConfigHelper.isDeliveryDate()) {
			// The delivery date uses the separate dialog class. Its result comes back through
			// onDialogPositiveClick under TAG_DELIVERY_DATE and is stored by the next
			// saveDokument, which reads the field.
			ViewHelper.setOnTouchListener(v, R.id.documenteditTextDeliveryDate, new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean output = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						setDatepickerDialog(TAG_DELIVERY_DATE, v);
						output = true;
					}
					return output;
				}
			});
		}
		setupFoto();
	}
	
	/**
	 * The signature section is shown only when the config string returned by getPotpis contains
	 * "{Dokument}". A stored signature is shown from its local file, or downloaded through loader
	 * 0 from its fileUrl when the file is missing.
	 */
	private void setupFoto() {
		SpDbHelper dbHandler = Application.getDbHandler();
		RelativeLayout layoutFoto = (RelativeLayout) getView().findViewById(R.id.layoutSignature);
		if(ConfigHelper.getPotpis() != null && ConfigHelper.getPotpis().contains("{Dokument}")) {
			layoutFoto.setVisibility(View.VISIBLE);
			
			Foto sig = null;
			if(dokumentId != null)
				sig = dbHandler.getFotoForDogadjaj(dbHandler.getDatabase(), dokumentId, Foto.EntryType.signatureDocument);
			
			ImageView image = (ImageView) getView().findViewById(R.id.signatureImage);
			TextView tapSign = (TextView) getView().findViewById(R.id.signatureText);
			ImageButton clear = (ImageButton) getView().findViewById(R.id.signatureClear);
	
			if(sig != null && FileHelper.isFileAvailable(sig.filePath))
				image.setImageBitmap(CameraHelper.loadBitmapFromUri(sig.filePath, 
						CameraHelper.getScreenPixelWidth(getActivity().getWindowManager()), 400));
			else if (sig != null && !FileHelper.isFileAvailable(sig.filePath)) {
				Bundle bc = new Bundle();
				bc.putString("url", sig.fileUrl);
				// initLoader reuses an existing loader with id 0, and onLoadFinished puts the
				// result into signatureImage.
				getLoaderManager().initLoader(0, bc, this);
			}
	
			// An editable, unfinished document shows the clear button when a signature exists and
			// the tap prompt when none exists. Both the prompt and the image open SigningActivity.
			if(!readOnly && docStatus != DokumentStatus.POSLAN && docStatus != DokumentStatus.SPREMAN) {
				if(sig != null) {
					clear.setVisibility(View.VISIBLE);
					tapSign.setVisibility(View.GONE);
					clear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletion waits for confirmation, and onDialogPositiveClick calls
							// deleteSignature for this tag.
							DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, DocumentFragment.this)
							    .setTitleText(getString(R.string.act_document))
						        .setMessageText(getString(R.string.signing_delete))
						        .setOkButtonText(getString(R.string.yes))
						        .setNoButtonText(getString(R.string.no))
						        .show(getFragmentManager(), TAG_DELETE_SIGNATURE);
						}
					});
				} else {
					clear.setVisibility(View.GONE);
					tapSign.setVisibility(View.VISIBLE);
				}
				tapSign.setOnClickListener(mSignListener);
				image.setOnClickListener(mSignListener);
			} else {
				clear.setVisibility(View.GONE);
				tapSign.setVisibility(View.GONE);				
			}
		} else {
			layoutFoto.setVisibility(View.GONE);
			ViewHelper.setVisibility(getView(), R.id.seperatorSignature, View.GONE);
		}
	}

	private void loadDocument() {
		// Status 2 maps to POSLAN and status 1 to SPREMAN, or to STORNO for either when
		// getStorno() is true, and both become read-only. Any other status is NEZAVRSEN and
		// editable. Totals are then recalculated with the configured rounding.
		mDokument = DocFunctions.openDocument(dokumentId);
		if (mDokument != null) {
			cjenikId = mDokument.cjenikId;
			lokacijaId = mDokument.lokacijaId;
			vrstaTransakcije = mDokument.vrstaTransakcije;
			
			if (mDokument.status == 2) {
				this.docStatus = mDokument.getStorno() ? DokumentStatus.STORNO : DokumentStatus.POSLAN;
				this.readOnly = true;
			} else if (mDokument.status == 1) {
				this.docStatus = mDokument.getStorno() ? DokumentStatus.STORNO : DokumentStatus.SPREMAN;				
				this.readOnly = true;
			} else {
				this.docStatus = DokumentStatus.NEZAVRSEN;
				this.readOnly = false;
			}
			mDokument.izracunajSve(ConfigHelper.isAmountsRounded());
		}
	}

	private void StartServerWriteService() {
		// Starts the background write sync that sends stored changes to the server.
		ServiceStarter s = new ServiceStarter(getActivity());
		s.startWriteSync();
	}

	public Dokument cancelDokument() {
		// Returns null when no document is loaded.
		Dokument dokument = null;
		if (mDokument != null) {
			// Setting STORNO first keeps saveDokument and onPause from overwriting this document
			// afterwards.
			docStatus = DokumentStatus.STORNO;
			mDokument.save(Application.getDbHandler());
			
			// The cancelling document comes from DocFunctions.cancelDokument and is given status 1
			// here.
			dokument = DocFunctions.cancelDokument(mDokument);
			
			dokument.status = 1; 
			if (DocFunctions.dokumentFiskalibilan(mDokument)) {
				try {
					// If ZKI generation fails, the user sees a toast, the error is logged, and the
					// cancelling document is still saved and synced.
					dokument.ZKI = ZastitniKodIzracun.getZki(dokument, getActivity());
				} catch (ZKIException e) {
					Toast.makeText(getActivity(), R.string.bt_zki_generate_error, Toast.LENGTH_LONG).show();
					Mint.logExceptionMessage("ZKI generator", "Error generating ZKI", e);
				}
			}
			dokument.save(Application.getDbHandler());
			StartServerWriteService();
		}
		return dokument;
	}
	
	public Dokument copyDokument() {
		// Returns null when no document is loaded.
		Dokument dokument = null;
		
		if (mDokument != null) {
			// Deletes unfinished documents of the same location and transaction type until none is
			// found, and only then saves the copy.
			while(!StringUtil.isNullOrEmpty(DocFunctions.getNedovrseniDocumentId(mDokument.lokacijaId, mDokument.vrstaTransakcije.name())))
				DocFunctions.deleteDokument(
					DocFunctions.getNedovrseniDocumentId(mDokument.lokacijaId, mDokument.vrstaTransakcije.name()));
			dokument = DocFunctions.copyDokument(mDokument);
			dokument.save(Application.getDbHandler());
		}

		return dokument;
	}

	private Integer[] loadRokoviPlacanja() {
		// Converts the "rokoviPlacanja" int array from the app dictionary into boxed Integers.
		int[] data = (int[]) Application.getDbHandler().getAppDictionary("rokoviPlacanja");

		Integer[] result = new Integer[data.length];
		int i = 0;
		for (int it : data) {
			result[i++] = it;
		}

		return result;
	}

	public void saveDokument(int status) {
		// Writes nothing unless the document is unfinished and has at least one item. Ready, sent,
		// cancelled or deleted documents are never changed here.
		if (docStatus == DokumentStatus.NEZAVRSEN && mDokument.stavke.size() > 0) {
			EditText discountExtra = (EditText) getView().findViewById(R.id.documenteditTextDisExtra);
			EditText note = (EditText) getView().findViewById(R.id.documenteditTextNote);

			// The extra discount must be read from its field before izracunajSve, because the
			// totals depend on it.
			mDokument.rabatDodatniPostotak = StringHelper.parseDouble(discountExtra.getText().toString());
			mDokument.maloprodaja = docFunctions.maloprodaja;
			mDokument.izracunajSve(ConfigHelper.isAmountsRounded());
			mDokument.napomena = note.getText().toString();
			mDokument.datumVrijeme = DateTimeUtil.getDateTime();
			mDokument.status = status;
			mDokument.gps = BrabetixApplication.getLocation();
			mDokument.datum = DateTimeUtil.getDate(null);
			// Dates are parsed back from their fields. A field that does not parse falls back to
			// the value getDatum defaults to.
			mDokument.datumDVO = getDatum(R.id.documenteditTextDate);
			mDokument.datumValute = getDatum(R.id.documenteditTextDueDate);
			mDokument.datumIsporuke = getDatum(R.id.documenteditTextDeliveryDate);
			
			// Status 1 finalises the document: it assigns the number and URBrojDokumenta, computes
			// the ZKI when the document is fiscalisable, and reduces stock.
			if (status == 1) {
				mDokument.brojDokumenta = DocFunctions.getBrojac(mDokument);
				mDokument.URBrojDokumenta = DocFunctions.getURBroj(mDokument, mDokument.brojDokumenta);
				if (DocFunctions.dokumentFiskalibilan(mDokument)) {
					try { 
						mDokument.ZKI = ZastitniKodIzracun.getZki(mDokument, getActivity());
					} catch (ZKIException e) {
						Toast.makeText(getActivity(), R.string.bt_zki_generate_error, Toast.LENGTH_LONG).show();
						Mint.logExceptionMessage("ZKI generator", "Error generating ZKI", e);
					}
				}
				
				// Reduce warehouse stock
				if(ConfigHelper.hasStorage() && ConfigHelper.getStorageTransactions(vrstaTransakcije)) {
					SpDbHelper dbHelper = Application.getDbHandler();
					Skladiste skladiste;
					for (DokumentStavka ds : mDokument.stavke) {
						skladiste = Skladiste.get(dbHelper, ds.sifra);
						if(skladiste != null) {
							skladiste.kolicina = skladiste.kolicina - ds.kolicina;
							skladiste.save(dbHelper);
						}
					}
				}
			}

			mDokument.save(Application.getDbHandler());

			// Once the status is SPREMAN, any later saveDokument call writes nothing.
			if (status == 1)
				docStatus = DocumentFragment.DokumentStatus.SPREMAN;
		}
	}
	
	public boolean checkStorageLimit() {
		// Check if stock is not below 0
		if(ConfigHelper.hasStorage() && ConfigHelper.getStorageTransactions(vrstaTransakcije)) {
			Skladiste skladiste;
			for (DokumentStavka ds : mDokument.stavke) {
				skladiste = Skladiste.get(Application.getDbHandler(), ds.sifra);
				if(skladiste == null || (skladiste.kolicina - ds.kolicina < 0))
					return false;
			}
		}
		
		return true;			
	}

	public void documentDeleted(boolean deleted) {
		// The argument is not read. NE_POSTOJI blocks saveDokument, and it also makes onPause skip
		// the save, so the cleared mDokument is not touched there.
		docStatus = DocumentFragment.DokumentStatus.NE_POSTOJI;
		mDokument = null;
	}

	private String getTaxFromStavke() {
		// Distinct rates are kept in first-seen order, so items at 25, 25 and 13 give two entries
		// joined by ", ". The result is empty when the rates sum to zero or less.
		String result = "";

		double taxSum = 0;
		if (mDokument.stavke != null && mDokument.stavke.size() > 0) {
			ArrayList<Double> taxes = new ArrayList<>();
			Iterator<DokumentStavka> stavkeIter = mDokument.stavke.iterator();
			while (stavkeIter.hasNext()) {
				DokumentStavka ds = stavkeIter.next();
				taxSum += ds.porezPostotak;
				if (!taxes.contains(ds.porezPostotak))
					taxes.add(ds.porezPostotak);
			}

			Iterator<Double> taxIter = taxes.iterator();
			while (taxIter.hasNext()) {
				double t = taxIter.next();

				if (result.equals(""))
					result += StringHelper.formatDiscount(t) + "%";
				else
					result += ", " + StringHelper.formatDiscount(t) + "%";
			}
		}

		if (taxSum > 0)
			return result;
		else
			return "";
	}
	
	private String getTaxFromStavkePorezNaPromet() {
		// Only the first item's rate is used. A negative rate, which the tax watcher stores for an
		// empty field, or a document without items shows the default rate instead.
		String result = "";

		if (mDokument.stavke != null && mDokument.stavke.size() > 0) {
			double tax = mDokument.stavke.get(0).porezPostotak;
			if(tax >= 0)
				result = StringHelper.formatDiscount(mDokument.stavke.get(0).porezPostotak);
			else
				result = getTaxDefault();
		} else
			result = getTaxDefault();
		
		return result;
	}

	private String getTaxDefault() {
		// A negative default rate produces an empty string, leaving the field blank.
		double t = DocFunctions.getDefaultPorez();
		if (t < 0)
			return "";
		else
			return StringHelper.formatDiscount(t);
	}

	private static int daysBetween(Calendar startDate, Calendar endDate) {
		// Counts whole-day steps from a clone of startDate until it is no longer before endDate.
		// For example, the 1st at 10:00 to the 3rd at 09:00 gives 2. An end that is not after the
		// start gives 0.
		Calendar date = (Calendar) startDate.clone();
		int daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	private void setDatumDVO(int datum) {
		// Shows the stored integer date in the locale date format and keeps it in
		// mDokument.datumDVO.
		EditText date = (EditText) getView().findViewById(R.id.documenteditTextDate);
		date.setText(DateFormat.getDateInstance().format(DateTimeUtil.getDate(datum)));
		mDokument.datumDVO = datum;
	}

	private void setDatumDVO(Calendar calendar) {
		// Same as the integer form, but converts the Calendar's time through DateTimeUtil.getDate.
		EditText date = (EditText) getView().findViewById(R.id.documenteditTextDate);
		date.setText(DateFormat.getDateInstance().format(calendar.getTime()));
		mDokument.datumDVO = DateTimeUtil.getDate(calendar.getTime());
	}

	private int getDatum(int viewId) {
		// Parses the field with the same locale date format the setters write. On a ParseException
		// it reports through the exception handler and returns the DateTimeUtil.getDate(null)
		// value.
		int result = DateTimeUtil.getDate(null);
		EditText date = (EditText) getView().findViewById(viewId);
		try {
			result = DateTimeUtil.getDate(DateFormat.getDateInstance().parse(date.getText().toString()));
		} catch (ParseException e) {
			Application.getExceptionHandler().handle(e);
		}
		return result;
	}

	private void setDatumValute(int datum) {
		EditText date = (EditText) getView().findViewById(R.id.documenteditTextDueDate);
		date.setText(DateFormat.getDateInstance().format(DateTimeUtil.getDate(datum)));
		mDokument.datumValute = datum;
	}

	private void setDatumValute(Calendar calendar) {
		EditText date = (EditText) getView().findViewById(R.id.documenteditTextDueDate);
		date.setText(DateFormat.getDateInstance().format(calendar.getTime()));
		mDokument.datumValute = DateTimeUtil.getDate(calendar.getTime());
	}

	/**
	 * The picker takes its listener from the target DocumentFragment in onCreateDialog, so it is
	 * looked up again whenever the dialog is rebuilt. Argument keys choose which listener is used.
	 */
	public static class DatePickerDialogFragment extends DialogFragment {
		private Date date;
		private DatePickerDialog.OnDateSetListener listener;

		public static DatePickerDialogFragment getInstance(DocumentFragment target, Date date, Boolean forDueDate, Boolean forDate) {
			DatePickerDialogFragment f = new DatePickerDialogFragment();
			f.setTargetFragment(target, 0);
			Bundle b = new Bundle();
			// A null date opens the picker at the current date.
			b.putLong("date", (date == null ? new Date() : date).getTime());
			// Only a true flag stores a key, and onCreateDialog checks only whether the key is
			// present. With neither key, the dialog gets no listener.
			if(forDueDate != null && forDueDate == true)
				b.putBoolean("mDueDateListener", true);
			if(forDate != null&& forDate == true)
				b.putBoolean("mDateListener", forDate);
			f.setArguments(b);
			return f;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			date = new Date(getArguments().getLong("date"));
			
			if(getArguments().containsKey("mDateListener"))
				listener =  ((DocumentFragment)getTargetFragment()).mDateListener;
			else if(getArguments().containsKey("mDueDateListener"))
				listener =  ((DocumentFragment)getTargetFragment()).mDueDateListener;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			return new DatePickerDialog(getActivity(), listener, 
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	public void removeStavke(ArrayList<String> sifre) {
		// The list of codes is not read. Remaining items trigger a refresh of the totals, with
		// calculating set so that setText does not fire the discount watcher, and an empty
		// document closes the activity.
		if (mDokument.stavke.size() > 0){
			calculating = true;
			fillChangableValues(-1);
			calculating = false;
		}
		else
			getActivity().finish();
	}
	
	public void changedStavke() {
		// Reopens the document if documentDeleted or an earlier failure left it null, then
		// refreshes the totals with the watchers muted.
		if(mDokument == null)
			mDokument = DocFunctions.openDocument(dokumentId);
		calculating = true;
		fillChangableValues(-1);
		calculating = false;
	}

	public void deleteSignature() {
		// Deletes the signature file and its database row, then resets the view to the unsigned
		// state. The view is reset even when no signature was found.
		Foto sig = 
				Application.getDbHandler().getFotoForDogadjaj(
						Application.getDbHandler().getDatabase(), dokumentId, Foto.EntryType.signatureDocument);
		if(sig != null) {
			File file = new File(sig.filePath);
			file.delete();
			Application.getDbHandler().deleteFoto(Application.getDbHandler().getDatabase(), sig.id);
		}
		((ImageView) getView().findViewById(R.id.signatureImage)).setImageBitmap(null);		
		ViewHelper.setVisibility(getView(), R.id.signatureClear, View.GONE);
		ViewHelper.setVisibility(getView(), R.id.signatureText, View.VISIBLE);		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Routes by dialog tag. The delivery date is only written into its field here and is
		// stored by the next saveDokument.
		if(dialog.getTag().equals(TAG_DELETE_SIGNATURE))
			deleteSignature();
		else if(dialog.getTag().equals(TAG_DELIVERY_DATE))
			ViewHelper.setTextDate(getView(), R.id.documenteditTextDeliveryDate, 
					com.brabetix.android.ui.dialog.DatePickerDialogFragment.class.cast(dialog).date);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		
	}

	// ----------------- LOADERS -----------------------
	
	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
		// Loader id 0 downloads the signature from the "url" argument, and any other id gets no
		// loader.
		Loader<Bitmap> loader = null;
		switch (id) {
		case 0:
			loader = new PhotoLoader(getActivity(), bundle.getString("url"));
			break;	
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
		ImageView imageView = (ImageView) getView().findViewById(R.id.signatureImage);
		// The image is cleared first, so a failed download with a null bitmap leaves it empty
		// instead of showing an old picture.
		imageView.setImageBitmap(null);
		if(image != null)
			imageView.setImageBitmap(image);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {

	}
	
	private void setDatepickerDialog(String dateTag, View v) {
		// Text that does not parse leaves d null. The dialog is shown under dateTag so its result
		// can be routed in onDialogPositiveClick.
		Date d = null;
		try {
			d = DateFormat.getDateInstance().parse(EditText.class.cast(v).getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		DialogFragment fragment = com.brabetix.android.ui.dialog.DatePickerDialogFragment.getInstance(d, this);
		fragment.show(getFragmentManager(), dateTag);
	}
	
	// ----------------- CHECKS ------------------------
	
	public boolean checkNacinPlacanja() {
		// Fails only when the config allows an empty payment method and the document has no
		// payment-method id.
		boolean result = true;
		if(ConfigHelper.isNacinPlacanjaEmpty() == true && 
				StringUtil.isNullOrEmpty(mDokument.nacinPlacanjaId)) {
			result = false;
		}
		return result;
	}
	
	/**
	 * One class serves both the extra discount and the tax field, which are told apart by the view
	 * tag. The calculating flag turns the watcher's own setText calls, and those made by
	 * fillChangableValues, into no-ops.
	 */
	private class GenericTextWatcher implements TextWatcher {
		private View view;

		private GenericTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable editable) {
			if(!calculating) {
				calculating = true;
				if ("rabatDodatni".equals((String) view.getTag())) {
					mDokument.rabatDodatniPostotak = StringHelper.parseDouble(EditText.class.cast(view).getText().toString());
					
					// Clamps the extra discount to the range 0 to 100. For example, typing 120
					// stores 100 and rewrites the field.
					if (mDokument.rabatDodatniPostotak < 0) {
						mDokument.rabatDodatniPostotak = 0;
						EditText.class.cast(view).setText(StringHelper.formatDiscount(mDokument.rabatDodatniPostotak));
					} else if (mDokument.rabatDodatniPostotak > 100) {
						mDokument.rabatDodatniPostotak = 100;
						EditText.class.cast(view).setText(StringHelper.formatDiscount(mDokument.rabatDodatniPostotak));
					}
				} else if ("tax".equals((String) view.getTag())) {
					// An empty field stores -1 on every item, and getTaxFromStavkePorezNaPromet
					// later shows that as the default rate. Other input is clamped to the range 0
					// to 100.
					double tax = -1;

					if(!EditText.class.cast(view).getText().toString().equals("")) {
					
						tax = StringHelper.parseDouble(EditText.class.cast(view).getText().toString());
						
						if (tax > 100) {
							tax = 100;
							EditText.class.cast(view).setText(StringHelper.formatDiscount(tax));
						} else if (tax < 0) {
							tax = 0;
							EditText.class.cast(view).setText(StringHelper.formatDiscount(tax));
						}
					}
					// The typed rate applies to every item of the document.
					if(mDokument.stavke != null){
						for (DokumentStavka ds : mDokument.stavke) {
							ds.porezPostotak = tax;
						}
					}
				}
				// Recalculates, refreshes every field except the one being edited, and saves under
				// the document's current status.
				mDokument.izracunajSve(ConfigHelper.isAmountsRounded());
				fillChangableValues(view.getId());				
				saveDokument(mDokument.status);
				calculating = false;
			}
		}
	}
}
