/*
 * Shows one stavka of mDokument, chosen by its sifra, and lets the user edit its quantity,
 * packaging, price and extra discount while tax and totals are recalculated. onActivityCreated
 * reads the ids from saved state or arguments, builds a DocFunctions and calls newOrLoad, which
 * opens or creates the document and finds or creates the stavka. setupScreen then binds the views
 * and calls fillValues. Each edit goes through calculateTotals, which stores the value,
 * recalculates via docFunctions and refills every other field; the calculating flag stops the
 * refill from starting another calculation. onPause persists the document through saveStavka. When
 * status is 4 no document is opened or saved and the screen has fewer inputs.
 */
package com.brabetix.android.ui.order;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.entity.extended.Pakiranje;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.OnItemSelectedListenerWrapper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DatePickerDialogFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.brabetix.android.ui.order.tracking.ArticleTrackingActivity;
import com.brabetix.android.ui.util.view.TitleTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class ArticleFragment extends Fragment implements IDialogFragmentListener {
	// region Data
	private String lokacijaId;
	private String cjenikId;
	/**
	 * Passed to createDokumentStavka only when status is not 4; the status-4 path passes null.
	 */
	private String mergeCjenikId;
	private String sifra;
	private String dokumentId;
	private String mLokacijaDiskontId;
	private VrstaTransakcijeEnum vrstaTransakcije;
	private DocFunctions docFunctions;

	private Dokument mDokument;
	private DokumentStavka stavka;

	private View view;

	private Skladiste skladiste;

	private EditText quantity;
	private Spinner packaging;

	private TextView priceDisabled;
	private EditText price;
	private TextView amount;

	private TextView discount;
	private TextView discountAmount;
	private EditText discountExtra;
	private TextView discountRegular;
	/**
	 * Set when newOrLoad has to create the document or the stavka; setInputAccess then focuses the
	 * quantity field directly instead of the root view.
	 */
	private boolean insert = false;

	private TextView taxable;
	private TextView tax;
	private TextView taxAmount;
	private TextView total;

	/**
	 * Null when the cjenik has no packagings, and stavka.pakiranje is then cleared too. When
	 * non-null, typed quantities go into stavka.pakiranje.kolicinaPakiranja rather than
	 * stavka.kolicina. Spinner positions index this array.
	 */
	private Pakiranje[] pakiranja = null;
	/**
	 * Re-entry guard. fillValues and the clamping in calculateTotals call setText, which fires
	 * afterTextChanged again. While this is true, the watchers and the spinner listener do
	 * nothing, so a single edit causes exactly one recalculation.
	 */
	private boolean calculating = false;
	private EditText note;
	/**
	 * First entry of stavka.slijednost, kept only when hasTrackingInArticle; its datumIsteka is
	 * what the date field shows and edits.
	 */
	private DokumentStavkaSlijednost mSlijednost;

	private boolean hasTrackingInArticle = false;
	/**
	 * Blocks repeated taps on the tracking menu item. It is reset in onResume and in each dialog
	 * callback.
	 */
	private boolean clickCheck = false;

	// endregion

	private static final String TAG_DATE_E = "dateDialogE";
	private static final String TAG_WARNING = "TAG_WARNING";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.article_detail, container,
				false);

		return this.view;
	}

	/**
	 * Copied from docFunctions.maloprodaja; 1 selects the gross-price labels and any other value
	 * the net-price labels.
	 */
	private int mp = 0;
	/**
	 * Read with default 0. The value 4 skips the transaction type, document loading, listeners and
	 * saving.
	 */
	private int status = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Saved state wins over arguments, so a recreated fragment restores the same ids instead
		// of the launch values.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				lokacijaId = args.getString("LokacijaId");
				mLokacijaDiskontId = args.getString("LokacijaDiskontId");
				status = args.getInt("status", 0);
				if (status != 4) {
					vrstaTransakcije = VrstaTransakcijeEnum.fromCode(args
							.getString("VrstaTransakcije"));
				}
				cjenikId = args.getString("CjenikId");
				sifra = args.getString("cjenikSifra");
				dokumentId = args.getString("DokumentId");
				mergeCjenikId = args.getString("MergeCjenikId");
			}
		} else {
			lokacijaId = savedInstanceState.getString("LokacijaId");
			mLokacijaDiskontId = savedInstanceState
					.getString("LokacijaDiskontId");
			status = savedInstanceState.getInt("status");
			if (status != 4) {
				vrstaTransakcije = VrstaTransakcijeEnum
						.fromCode(savedInstanceState
								.getString("VrstaTransakcije"));
			}
			cjenikId = savedInstanceState.getString("CjenikId");
			mergeCjenikId = savedInstanceState.getString("MergeCjenikId");
			sifra = savedInstanceState.getString("cjenikSifra");
			dokumentId = savedInstanceState.getString("DokumentId");
		}

		// vrstaTransakcije is only read when status is not 4, so the tracking config is consulted
		// only then.
		if (status != 4) {
			hasTrackingInArticle = ConfigHelper.hasTrackingInArticle(vrstaTransakcije);			
		}
		setHasOptionsMenu(true);

		// Must run before newOrLoad, which uses docFunctions to create the document and the
		// stavka.
		docFunctions = new DocFunctions(dokumentId, lokacijaId, cjenikId,
				vrstaTransakcije, mLokacijaDiskontId);
		mp = docFunctions.maloprodaja;
		newOrLoad();

		// Without a stavka there is nothing to show, so the host activity is closed instead.
		if (stavka != null) {
			setupScreen();
		} else {
			getActivity().finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("LokacijaId", lokacijaId);
		outState.putString("LokacijaDiskontId", mLokacijaDiskontId);
		// Stored under the same condition it is restored in onActivityCreated, so the saved key
		// set matches what is read back.
		if (status != 4) {
			outState.putString("VrstaTransakcije", vrstaTransakcije.name());
		}
		outState.putString("CjenikId", cjenikId);
		outState.putString("MergeCjenikId", mergeCjenikId);
		outState.putString("cjenikSifra", sifra);
		outState.putString("DokumentId", dokumentId);
		outState.putInt("status", status);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Saving on every pause persists edits whenever the user leaves the screen, including when
		// the tracking activity opens.
		saveStavka();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		clickCheck = false;
		// saveStavka drops a tracking entry that has no expiry date and nulls mSlijednost. Coming
		// back, a fresh entry is added (or the first one reused), so the date field always has a
		// target.
		if (hasTrackingInArticle && mSlijednost == null && stavka != null) {
			if (stavka.slijednost.size() <= 0)
				stavka.slijednost.add(createNewTracking());
			mSlijednost = stavka.slijednost.get(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Id 1 is the tracking item added in onCreateOptionsMenu. A positive quantity opens
		// ArticleTrackingActivity with the document and stavka ids; otherwise a warning dialog
		// with request code 1 is shown. clickCheck stays true until onResume or a dialog callback.
		case 1:
			if (!clickCheck) {
				clickCheck = true;
				if (stavka.kolicina > 0) {
					// prebacivanje na ekran za trackiranje artikala
					Intent intent = new Intent(getActivity(),
							ArticleTrackingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("DokumentId", dokumentId);
					bundle.putString("DokumentStavkaId", stavka.id);
					intent.putExtras(bundle);
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else{
					SimpleQuestionDialogFragment.getInstance(R.string.article_tracking_limit_no_items, R.string.app_name, this, 1).show(getFragmentManager(), TAG_WARNING);
				}
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The separate tracking screen is offered only when tracking by transaction is on but
		// tracking in article is off; in-article tracking uses the expiry date field on this
		// screen instead.
		if (status != 4) {
			if (ConfigHelper.hasTrackingByTransaction(vrstaTransakcije)) {
				if (!ConfigHelper.hasTrackingInArticle(vrstaTransakcije)){
					if (status != 4)
						menu.add(0, 1, 1, R.string.tab_article_tracking).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
		}
	}
	
	private void newOrLoad() {
		// Loaded for every status, so the status-4 path also gets the packaging spinner data.
		pakiranja = DocFunctions.getPakiranjaFromCjenik(cjenikId, sifra);

		if (status != 4) {
			// A missing document is created with an empty stavke list, and the item counts as an
			// insert.
			mDokument = DocFunctions.openDocument(dokumentId);
			if (mDokument == null) {
				mDokument = docFunctions.createDocument();
				mDokument.stavke = new ArrayList<DokumentStavka>();
				insert = true;
			}

			// The first stavka whose sifra matches, ignoring case, is edited. If none matches, a
			// new one with quantity 0 is appended to the document.
			for (DokumentStavka dokumentStavka : mDokument.stavke) {
				if (dokumentStavka.sifra.equalsIgnoreCase(sifra)) {
					stavka = dokumentStavka;
					break;
				}
			}
			if (stavka == null) {
				insert = true;
				stavka = docFunctions
						.createDokumentStavka(sifra, cjenikId, mergeCjenikId);
				stavka.kolicina = 0;
				mDokument.stavke.add(stavka);
			}
			// uzmi zadano pakiranje ako postojece nije medu pakiranjima cjenika
			if (pakiranja != null) {
				boolean postojiPakiranje = false;
				for (Pakiranje pakiranje : pakiranja) {
					if (pakiranje.pakiranjeId.equalsIgnoreCase(stavka.pakiranje.pakiranjeId)){
						postojiPakiranje = true;
						break;
					}
				}
				if (!postojiPakiranje) {
					for (Pakiranje pakiranje : pakiranja) {
						if (pakiranje.zadano == 1) {
							stavka.pakiranje = pakiranje;
							break;
						}
					}
				}
			} else {
				stavka.pakiranje = null;
			}

			// Recalculates the whole document so the amounts reflect the packaging chosen above.
			mDokument.izracunajSve(ConfigHelper.isAmountsRounded());

			// Guarantees a non-null list with at least one entry, so mSlijednost can be used by
			// setupScreen and saveStavka.
			if (hasTrackingInArticle){
				if (stavka.slijednost == null)
					stavka.slijednost = new ArrayList<DokumentStavkaSlijednost>();
				if (stavka.slijednost.size() <= 0){
					stavka.slijednost.add(createNewTracking());
				}
				mSlijednost = stavka.slijednost.get(0);
			}
			
		} else {
			// In status 4 the stavka is standalone: it is not added to any document and saveStavka
			// never persists it.
			stavka = docFunctions.createDokumentStavka(sifra, cjenikId, null);
			stavka.kolicina = 0;
		}

		// skladiste
		if (ConfigHelper.hasStorage() && cjenikId != null) {
			SpDbHelper helper = Application.getDbHandler();
			skladiste = Skladiste.get(helper, sifra);
		}
	}

	private void setupScreen() {
		TitleTextView titleView = (TitleTextView) view.findViewById(R.id.title);
		SpDbHelper helper = Application.getDbHandler();
		// The EAN line is left out when the lookup gives "0", "null" or an empty string; then the
		// title is just naziv and sifra on two lines.
		String ean = helper.getEanFromProduct(helper.getDatabase(), stavka.sifra);
		if (ean.equals("0") || ean.equals("null") || ean.equals("")) {
			titleView.setTitle(	stavka.naziv + "\n" + stavka.sifra);
		} else {
			titleView.setTitle(	stavka.naziv + "\n" + stavka.sifra + "\nEAN: " + ean);
		}

		quantity = (EditText) view.findViewById(R.id.editTextQuantity);
		packaging = (Spinner) view.findViewById(R.id.spinnerQuantity);

		price = (EditText) view.findViewById(R.id.editTextPrice);
		priceDisabled = (TextView) view.findViewById(R.id.textViewPrice);
		amount = (TextView) view.findViewById(R.id.textViewAmount);

		discountRegular = (TextView) view
				.findViewById(R.id.editTextDiscountRegular);
		discountExtra = (EditText) view.findViewById(R.id.editTextDiscountExtra);
		discount = (TextView) view.findViewById(R.id.editTextDiscountTotal);
		discountAmount = (TextView) view.findViewById(R.id.textViewDAmount);

		taxable = (TextView) view.findViewById(R.id.textViewTaxable);
		tax = (TextView) view.findViewById(R.id.textViewTax);
		taxAmount = (TextView) view.findViewById(R.id.textViewTaxAmount);
		total = (TextView) view.findViewById(R.id.textViewTotal);

		final TextView labelPrice = (TextView) view.findViewById(R.id.labelPrice);
		final TextView labelPrice1 = (TextView) view
				.findViewById(R.id.labelPrice1);

		note = (EditText) view.findViewById(R.id.editTextNote);
		LinearLayout noteLayout = (LinearLayout) view.findViewById(R.id.layoutNote);
		RelativeLayout lPackaging = (RelativeLayout) view .findViewById(R.id.layoutPackaging);

		// region Packaging
		if (pakiranja != null && pakiranja.length > 0) {
			String[] data = new String[pakiranja.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = pakiranja[i].naziv;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, data);
			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			packaging.setAdapter(adapter);

			lPackaging.setVisibility(View.VISIBLE);
		} else {
			lPackaging.setVisibility(View.GONE);
		}
		// endregion

		if (mp == 1) {
			labelPrice.setText(R.string.article_detail_price_gross);
			labelPrice1.setText(R.string.article_detail_price_gross);
		} else {
			labelPrice.setText(R.string.article_detail_price_net);
			labelPrice1.setText(R.string.article_detail_price_net);
		}

		// The note is only displayed; setInputAccess removes its key listener, so it cannot be
		// edited here.
		if (StringUtil.isNullOrEmpty(stavka.napomena)) {
			noteLayout.setVisibility(View.GONE);
		} else {
			noteLayout.setVisibility(View.VISIBLE);
		}

		// Skladiste
		if (!ConfigHelper.hasStorage()) {
			ViewHelper.setVisibility(view, R.id.layoutStorage, View.GONE);
		} else {
			ViewHelper.setVisibility(view, R.id.layoutStorage, View.VISIBLE);
			if (skladiste == null) {
				ViewHelper.setText(view, R.id.editTextStorage, "0");
			} else {
				ViewHelper.setText(view, R.id.editTextStorage, skladiste.kolicina.toString());
			}
		}
		
		// Relies on newOrLoad having set mSlijednost whenever hasTrackingInArticle is true.
		if (hasTrackingInArticle){
			ViewHelper.setVisibility(view, R.id.layoutDateE, View.VISIBLE);
			ViewHelper.setTextDate(view, R.id.textDateE, mSlijednost.datumIsteka);
			ViewHelper.setOnTouchListener(view, R.id.textDateE, mDateTouchedE);
		} else{
			ViewHelper.setVisibility(view, R.id.layoutDateE, View.GONE);
		}
		

		// The divider is hidden only when neither the expiry date nor the note is visible.
		if (!hasTrackingInArticle && StringUtil.isNullOrEmpty(stavka.napomena))
			ViewHelper.setVisibility(getView(), R.id.dividerNote, View.GONE);

		// 0 matches no view id, so every field is written and the spinner selection is restored
		// from stavka.pakiranje.
		fillValues(0);

		// Runs after fillValues because it may zero the discounts and overwrite the extra discount
		// text.
		setInputAccess();

		// Watchers are attached only after the initial fill and the access setup. Otherwise their
		// setText calls would trigger calculateTotals before the screen is ready.
		if (status != 4) {
			price.setOnFocusChangeListener(mFocusListener);
			quantity.setOnFocusChangeListener(mFocusListener);
			discountExtra.setOnFocusChangeListener(mFocusListener);

			price.addTextChangedListener(new GenericTextWatcher(price));
			quantity.addTextChangedListener(new GenericTextWatcher(quantity));
			discountExtra.addTextChangedListener(new GenericTextWatcher(
					discountExtra));

			if (pakiranja != null && pakiranja.length > 0) {
				packaging.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(
						mSpinnerListener, packaging.getSelectedItemPosition()));
			}
		}

		// A negative tax percentage hides the whole tax section.
		if (stavka.porezPostotak >= 0){
			ViewHelper.setVisibility(getView(), R.id.titleTax, View.VISIBLE);
			ViewHelper.setVisibility(getView(), R.id.layoutTax, View.VISIBLE);		
		} else {
			ViewHelper.setVisibility(getView(), R.id.titleTax, View.GONE);
			ViewHelper.setVisibility(getView(), R.id.layoutTax, View.GONE);			
		}
	}

	/**
	 * skip is the id of the view being edited. That field is not rewritten, so the user's typing
	 * and cursor stay intact. For example, calculateTotals(R.id.editTextPrice) refreshes quantity,
	 * discounts and totals but leaves both price views alone.
	 */
	private void fillValues(int skip) {
		if (skip != R.id.editTextQuantity) {
			// With packaging, the quantity field shows the package count instead of
			// stavka.kolicina.
			if (stavka.pakiranje != null) {
				quantity.setText(String.valueOf(stavka.pakiranje.kolicinaPakiranja));
			} else {
				quantity.setText(String.valueOf(stavka.kolicina));
			}
		}
		if (skip != R.id.editTextPrice) {
			price.setText(StringHelper.formatCurrency(stavka.cijena));
			priceDisabled.setText(StringHelper.formatCurrency(stavka.cijena));
		}
		amount.setText(StringHelper.formatCurrency(stavka.osnovicaIznos));

		if (!StringUtil.isNullOrEmpty(stavka.prikazRabat)) {
			discountRegular.setText(stavka.prikazRabat);
		} else {
			discountRegular.setText(StringHelper.formatDiscount(stavka.rabatRedovniPostotak));
		}
		if (skip != R.id.editTextDiscountExtra) {
			discountExtra.setText(StringHelper.formatDiscount(stavka.rabatDodatniPostotak));
		}
		discount.setText(StringHelper.formatDiscount(stavka.rabatPostotakBezZaglavlja));
		discountAmount.setText(StringHelper.formatCurrency(stavka.rabatIznosBezZaglavlja));

		taxable.setText(StringHelper.formatCurrency(stavka.osnovicaIznos));
		tax.setText(StringHelper.formatDiscount(stavka.porezPostotak));
		taxAmount.setText(StringHelper.formatCurrency(stavka.porezIznos));
		total.setText(StringHelper.formatCurrency(stavka.ukupnoIznosBezZaglavlja));
		
		note.setText(stavka.napomena);

		// The spinner selection is restored only on the initial fill (skip 0), so later
		// recalculations never move the user's choice.
		if (pakiranja != null && pakiranja.length > 0) {
			if (skip != R.id.spinnerQuantity) {
				if (skip == 0) {
					for (int i = 0; i < pakiranja.length; i++) {
						if (pakiranja[i].pakiranjeId.equalsIgnoreCase(stavka.pakiranje.pakiranjeId)) {
							packaging.setSelection(i);
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * Parses the changed field into stavka, clamps bad values and writes the clamped value back.
	 * It then lets docFunctions recompute the stavka against mDokument and refreshes the other
	 * fields. A spinner id skips parsing and only recalculates.
	 */
	private void calculateTotals(int changedId) {
		if (stavka != null) {	
			if (changedId == R.id.editTextQuantity) {
				if (pakiranja != null) {
					// Non-numeric input depends on StringHelper.parseInt; only negative results
					// are reset to 0 here.
					stavka.pakiranje.kolicinaPakiranja = StringHelper.parseInt(quantity.getText().toString());
					if (stavka.pakiranje.kolicinaPakiranja < 0) {
						stavka.pakiranje.kolicinaPakiranja = 0;
						quantity.setText(String.valueOf(stavka.pakiranje.kolicinaPakiranja));
					}
				} else {
					stavka.kolicina = StringHelper.parseInt(quantity.getText().toString());
					if (stavka.kolicina < 0) {
						stavka.kolicina = 0;
						quantity.setText(String.valueOf(stavka.kolicina));
					}
				}

			} else if (changedId == R.id.editTextPrice) {
				stavka.cijena = StringHelper.parseDouble(price.getText().toString());
				if (stavka.cijena < 0) {
					stavka.cijena = 0;
					price.setText(StringHelper.formatCurrency(stavka.cijena));
					priceDisabled.setText(StringHelper.formatCurrency(stavka.cijena));
				}
			} else if (changedId == R.id.editTextDiscountExtra) {
				// The extra discount is clamped to 0..100: typing 150 stores 100 and rewrites the
				// field with 100 in discount format.
				stavka.rabatDodatniPostotak = StringHelper.parseDouble(	discountExtra.getText().toString());
				if (stavka.rabatDodatniPostotak < 0) {
					stavka.rabatDodatniPostotak = 0;
					discountExtra.setText(StringHelper.formatDiscount(stavka.rabatDodatniPostotak));
				} else
					if (stavka.rabatDodatniPostotak > 100) {
						stavka.rabatDodatniPostotak = 100;
						discountExtra.setText(StringHelper.formatDiscount(stavka.rabatDodatniPostotak));
				}
			}
			// The returned stavka replaces the field, so later reads use the recalculated object.
			stavka = docFunctions.calculateDokumentStavka(stavka, mDokument);
		}

		fillValues(changedId);
	}

	private void saveStavka() {
		// Status 4 never writes anything.
		if (status != 4) {
			// The tracking entry takes the current quantity. An entry without an expiry date is
			// removed from the list so it is not saved.
			if (hasTrackingInArticle && mSlijednost != null){
				mSlijednost.kolicina = stavka.kolicina;
				if (mSlijednost.datumIsteka == null){
					stavka.slijednost.remove(mSlijednost);
					mSlijednost = null;
				}
			}
			// A non-positive quantity deletes the stavka by id; a positive one makes sure it is in
			// the document's list.
			if (stavka.kolicina <= 0) {
				mDokument.deleteDokumentStavka(Application.getDbHandler(),
						stavka.id);
			} else if (stavka.kolicina > 0) {
				if (!mDokument.stavke.contains(stavka))
					mDokument.stavke.add(stavka);
			}
			// A document with status 3 goes back to status 0 once it holds a stavka with positive
			// quantity.
			if (stavka.kolicina > 0 && mDokument.status == 3) {
				mDokument.status = 0;
			}
			
			// Totals are recalculated before saving so the stored document matches its stavke.
			mDokument.izracunajSve(ConfigHelper.isAmountsRounded());
			mDokument.save(Application.getDbHandler());
		}
	}

	private void setInputAccess() {
		SpDbHelper helper = Application.getDbHandler();
		CDefaults def = (CDefaults)helper.getAppDictionary("defaults");
		
		RelativeLayout lDiscountRegular = (RelativeLayout) view.findViewById(R.id.layoutDiscountRegular);
		RelativeLayout lDiscountExtra = (RelativeLayout) view.findViewById(R.id.layoutDiscountExtra);
		RelativeLayout lDiscountTotal = (RelativeLayout) view.findViewById(R.id.layoutDiscountTotal);
		RelativeLayout lDiscountAmount = (RelativeLayout) view.findViewById(R.id.layoutDiscountAmount);
		boolean rDiscount = false;
		boolean eDiscount = false;
		// Clearing the key listener makes the note read-only.
		note.setKeyListener(null);

		// The regular discount row appears only when the discount policy is SVE or STAVKE and the
		// stavka already has a non-zero regular discount; otherwise that discount is forced to 0.
		if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.STAVKE)
				&& stavka.rabatRedovniPostotak != 0) {
			rDiscount = true;
		} else {
			stavka.rabatRedovniPostotak = 0;
		}

		// The extra discount is editable only when the policy allows it, either the defaults
		// enable per-stavka discount or the transaction is SNI or SNISTO, and status is not 4.
		// Otherwise it is zeroed and the field is locked, with its icon removed.
		if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.STAVKE)
				&& (def.imaRabatStavka != 0
						|| vrstaTransakcije == VrstaTransakcijeEnum.SNI
						|| vrstaTransakcije == VrstaTransakcijeEnum.SNISTO)
				&& status != 4) {
			eDiscount = true;
			// When the extra discount is the only one shown, its label takes the plain discount
			// string.
			if (!rDiscount) {
				TextView discountExtraTextView = (TextView) view.findViewById(R.id.textViewDiscountExtra);
				discountExtraTextView.setText(R.string.article_detail_discount);
			}
		} else {
			stavka.rabatDodatniPostotak = 0;
			discountExtra.setText("0");
			discountExtra.setKeyListener(null);
			discountExtra.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		// Any value other than 1 locks the price and swaps the edit layout for the read-only price
		// view.
		if (def.imaUpisCijene != 1) {
			price.setKeyListener(null);
			ViewHelper.setVisibility(getView(), R.id.layoutPriceEdit, View.GONE);
			ViewHelper.setVisibility(getView(), R.id.layoutPriceDisabled, View.VISIBLE);
		}

		if (eDiscount) {
			lDiscountExtra.setVisibility(View.VISIBLE);
		} else {
			lDiscountExtra.setVisibility(View.GONE);
		}

		if (rDiscount) {
			lDiscountRegular.setVisibility(View.VISIBLE);
		} else {
			lDiscountRegular.setVisibility(View.GONE);
		}

		// The combined total row makes sense only when both discounts are shown; with neither, the
		// whole discount section is hidden.
		if (rDiscount && eDiscount) {
			lDiscountTotal.setVisibility(View.VISIBLE);
		} else {
			lDiscountTotal.setVisibility(View.GONE);
		}

		if (!rDiscount && !eDiscount) {
			lDiscountAmount.setVisibility(View.GONE);
			ViewHelper.setVisibility(getView(), R.id.titleDiscount, View.GONE);
			ViewHelper.setVisibility(getView(), R.id.layoutDiscount, View.GONE);

		} else {
			ViewHelper.setVisibility(getView(), R.id.titleDiscount, View.VISIBLE);
			ViewHelper.setVisibility(getView(), R.id.layoutDiscount, View.VISIBLE);
			lDiscountAmount.setVisibility(View.VISIBLE);
		}

		quantity.setSelectAllOnFocus(true);
		price.setSelectAllOnFocus(true);
		discountExtra.setSelectAllOnFocus(true);

		// Status 4 parks focus on the root view and hides the quantity, total and packaging rows.
		if (status == 4) {
			price.getRootView().requestFocus();
			lDiscountExtra.setVisibility(View.GONE);
			((RelativeLayout) view.findViewById(R.id.layoutQuantity)).setVisibility(View.GONE);
			((RelativeLayout) view.findViewById(R.id.layoutTotalAmount)).setVisibility(View.GONE);
			((RelativeLayout) view.findViewById(R.id.layoutPackaging)).setVisibility(View.GONE);
		} else {
			// A new stavka focuses the quantity field for immediate typing; an existing one parks
			// focus on the root.
			if (!insert)
				quantity.getRootView().requestFocus();
			else
				quantity.requestFocus();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		clickCheck = false;
		// Only the expiry date picker, matched by TAG_DATE_E, writes a result: the picked date
		// goes into mSlijednost.datumIsteka.
		if (dialog instanceof DatePickerDialogFragment) {
			DatePickerDialogFragment dateDialog = DatePickerDialogFragment.class.cast(dialog);
			if (TAG_DATE_E.equals(dialog.getTag())) {
				mSlijednost.datumIsteka = dateDialog.date;
				// Held true while the date text is written, so any GenericTextWatcher firing in
				// between skips recalculation.
				calculating = true;
				ViewHelper.setTextDate(getView(), R.id.textDateE, dateDialog.date);
				calculating = false;
			}
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Interface method
		clickCheck = false;
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		// Interface method
		clickCheck = false;
	}

	// region Events
	private DokumentStavkaSlijednost createNewTracking(){
		// The new entry gets a fresh id, links to the stavka's document and id, and copies the
		// current quantity. It has no expiry date, so saveStavka drops it unless a date is picked.
		DokumentStavkaSlijednost item = new DokumentStavkaSlijednost();
		item.id = GuidUtil.newId();
		item.dokumentId = stavka.dokumentId;
		item.dokumentStavkaId = stavka.id;
		item.kolicina = stavka.kolicina;
		return item;
	}
	
	private void setDatepickerDialog(View v){
		// The field text is parsed with the default-locale date format. An empty or unparsable
		// text leaves date null, and the picker is opened with null.
		Date date = null;
		try {
			date = DateFormat.getDateInstance().parse(EditText.class.cast(v).getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		DialogFragment newFragment = DatePickerDialogFragment.getInstance(date, this);
		newFragment.show(getFragmentManager(), TAG_DATE_E);		
	}

	// endregion

	// region Event listener
	private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Repeats select-all on focus so the whole value is replaced when typing starts.
			if (hasFocus) {
				EditText.class.cast(v).selectAll();
			}
		}
	};

	private final AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Switching packaging keeps the typed count. If 5 were entered under packaging A,
			// choosing B sets pakiranja[pos] as stavka.pakiranje and its kolicinaPakiranja to 5,
			// then recalculates. The Pakiranje object in the array itself is modified.
			if (!calculating) {
				int kolicina = stavka.pakiranje.kolicinaPakiranja;
				stavka.pakiranje = pakiranja[pos];
				stavka.pakiranje.kolicinaPakiranja = kolicina;
				calculating = true;
				calculateTotals(parent.getId());
				calculating = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private final View.OnTouchListener mDateTouchedE = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			// Only ACTION_UP opens the picker and is consumed; other touch events return false and
			// stay with the view.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setDatepickerDialog(v);
				consumed = true;
			}
			return consumed;
		}
	};

	// endregion

	private class GenericTextWatcher implements TextWatcher {
		/**
		 * Its id tells calculateTotals which field changed and which field fillValues must skip.
		 */
		private final View view;

		private GenericTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence charSequence, int start,
				int count, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start,
				int before, int count) {
		}

		public void afterTextChanged(Editable editable) {
			if (!calculating) {
				calculating = true;
				calculateTotals(view.getId());
				calculating = false;
			}
		}
	}
	
	// region Functions
	public boolean checkExpiryDate(){
		// Returns false only when the stavka has a positive quantity and the expiry date text is
		// empty; a zero quantity always passes.
		if ((stavka.kolicina > 0) &&(StringUtil.isNullOrEmpty(ViewHelper.getText(getView(), R.id.textDateE)))) 
			return false;
		else
			return true;
	}
	// endregion
}
