/*
 * Builds a one-day activity report for a single location: a header with that day's visits,
 * followed by sections of logged events grouped by type. The location id, day value, traveller id
 * and theme come from the fragment arguments or from saved state. onActivityCreated resolves the
 * location from the local database and starts loader 0, a HistoryDataLoader. When the loader
 * finishes, setupScreen queries that day's events, rewrites them through prepareData, and inflates
 * one row per event into its section. onResume rebuilds the screen only after the loader has
 * finished once. Rows in every section except the last open their event through the shared click
 * listener.
 */
package com.brabetix.android.ui.report;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DnevnikRadaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.DogadjajOpenerHelper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.report.loader.HistoryDataLoader;
import com.brabetix.android.ui.util.view.TitleTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

public class DetailReportFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Void> {

	private boolean openDetailSolo = false;

	private Lokacija lokacija;

	private String lokacijaId;

	/**
	 * Day value handed to DateTimeUtil.getDate and to the loader; it is kept as an int so it fits
	 * into a Bundle.
	 */
	private int date;
	
	/**
	 * Filters the event query in setupScreen; Bundle.getString returns null rather than this empty
	 * default when the key is absent.
	 */
	private String putnikId = "";
	
	private String putnikNaziv = "";
	
	/**
	 * Becomes true in onLoadFinished and gates the rebuild in onResume, so the screen is never
	 * filled from the database before the loader has run.
	 */
	private boolean dataDownloaded = false;
	
	/**
	 * The four availability flags are read from ConfigHelper in onActivityCreated and hide their
	 * sections in setupScreen even when matching events exist.
	 */
	private boolean productsAvailable;
	
	private boolean formsAvailable;
	
	private boolean priceScanAvailable;
	
	private boolean photosAvailable;
	
	/**
	 * Orange is the default; the turquoise theme swaps the title colour and section icons, and the
	 * theme id is passed on to DataLink when an event is opened.
	 */
	private int themeId = R.style.Theme_Orange;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.client_history, container,
				false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A null state means first creation, so values come from the arguments; otherwise they
		// come from what onSaveInstanceState stored.
		if (savedInstanceState == null) {
			// read fragment arguments
			Bundle b = getArguments();
			if (b != null) {
				lokacijaId = b.getString("LokacijaId");
				date = b.getInt("Datum");
				openDetailSolo = b.getBoolean(
						"OpenDetailSolo", false);
				putnikId = b.getString("putnikId");
				putnikNaziv = b.getString("putnikNaziv");
				themeId = b.getInt("ThemeId", R.style.Theme_Orange);
				dataDownloaded = false;
			}
		} else {
			// restore saved state
			lokacijaId = savedInstanceState
					.getString("LokacijaId");
			date = savedInstanceState.getInt("Datum");
			openDetailSolo = savedInstanceState.getBoolean(
					"OpenDetailSolo", false);
			putnikId = savedInstanceState
					.getString("putnikId");
			putnikNaziv = savedInstanceState
					.getString("putnikNaziv");
			dataDownloaded = savedInstanceState
					.getBoolean("dataDownloaded");
			// getInt without a default would return 0 if the key were missing, but
			// onSaveInstanceState always writes it.
			themeId = savedInstanceState.getInt("ThemeId");
		}

		// The location is looked up only when it is not already held, for example on first
		// creation or after recreation.
		if (lokacija == null && lokacijaId != null) {
			lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
			if (lokacija == null) {
				getActivity().finish();
			}
		}
		// Without a resolvable location (no id, or no database row for it), the activity closes
		// and the loader is never started.
		if (lokacija == null) {
			getActivity().finish();
			return;
		}
		
		productsAvailable = ConfigHelper.isProductsAvailable();
		formsAvailable = ConfigHelper.isFormsAvailable();
		priceScanAvailable = ConfigHelper.isPricescanAvailable();
		photosAvailable = ConfigHelper.isPhotoAvailable();

		// The empty bundle carries no parameters; id 0 is the only case onCreateLoader handles.
		Bundle bc = new Bundle();
		// initLoader reuses an existing loader with this id, so after a configuration change
		// onLoadFinished can fire again without reloading.
		getLoaderManager().initLoader(0, bc, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dataDownloaded){
			setupScreen();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("LokacijaId", lokacijaId);
		outState.putInt("Datum", date);
		outState.putBoolean("OpenDetailSolo",
				openDetailSolo);
		outState.putString("putnikId", putnikId);
		outState.putString("putnikNaziv", putnikNaziv);
		outState.putInt("ThemeId", themeId);
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("SetTextI18n")
	private void setupScreen() {
		// getView returns null if the view was never created or is already destroyed; the screen
		// cannot be built then, so the activity is closed.
		View v = getView();
		if (v == null){
			getActivity().finish();
			return;
		}
		
		ViewHelper.setVisibility(v, R.id.progress, View.GONE);
		ViewHelper.setVisibility(v, R.id.layoutMain, View.VISIBLE);
		
		// Applied to the title text of every inflated row.
		int color = getResources().getColor(R.color.orange);
		if (themeId == R.style.Theme_Turqouise){
			color = getResources().getColor(R.color.turqouise);
		}
		
		setupScreenObilazak(v);

		SpDbHelper dbHandler = Application.getDbHandler();
		// Events are read from the local database for the selected day, the location and the
		// traveller id; the loader has already run by this point.
		ArrayList<DogadjajListView> dataDogadjaj = dbHandler
				.getDogadjajByDateLokacija(DateTimeUtil.getDate(date),
						lokacija.id, putnikId);
		
		// prepareData rewrites the fields in place and sorts them, so the list must be fresh from
		// the database and not already prepared.
		dataDogadjaj = prepareData(dataDogadjaj);
		
		LinearLayout layout;
		LayoutInflater inflater;
		RelativeLayout rl;
		TitleTextView title;
		TextView t;
		TextView t1;
		TextView t2;
		int count;
		
		layout = (LinearLayout)v.findViewById(R.id.layoutOrder);
		// Clearing first matters because setupScreen runs again from onResume and onLoadFinished;
		// without it each call would append duplicate rows.
		layout.removeAllViews();
		title = (TitleTextView)v.findViewById(R.id.titleOrder);
		
		count = countType(dataDogadjaj, DogadjajTypeEnum.dokument);
		
		// The non-short-circuit `|` evaluates both sides; the section is hidden when it has no
		// documents or when products are disabled, e.g. 3 documents with products off still gives
		// GONE.
		if (count==0 | !productsAvailable){
			layout.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
		else{
			title.setTitle(getString(R.string.reports_documents) + " (" + String.valueOf(count) + ")");
			if (themeId == R.style.Theme_Turqouise){
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.orders_green, 0, 0, 0);
			}
			for (DogadjajListView dog : dataDogadjaj){
				if (dog.tip == DogadjajTypeEnum.dokument){
					inflater = getActivity().getLayoutInflater();
					rl = (RelativeLayout)inflater.inflate(R.layout.document_list_content, layout, false);
					// The item count is fetched twice, once for the number and once to choose the
					// label: exactly 1 gives the singular string, any other count including 0
					// gives the plural.
					String note = String.valueOf(getDocumentNumberOfItems(dog.id)) + " ";
					note += getDocumentNumberOfItems(dog.id) == 1 ? (getString(R.string.article_item)) : (getString(R.string.article_items));
					note += " (" + StringHelper.formatCurrency(getDocumentAmmount(dog.id)) + ")";	
					t = (TextView)rl.findViewById(R.id.textView1);
					t.setText(dog.naziv);
					t.setTextColor(color);

					t1 = (TextView)rl.findViewById(R.id.textView2);
					t1.setText(note);
					
					t2 = (TextView)rl.findViewById(R.id.textView3);
					t2.setText(dog.vrijeme);
					
					// The tag carries the event to the shared mClickListener, which reads its id
					// and type.
					rl.setTag(dog);
					rl.setOnClickListener(mClickListener);
					
					layout.addView(rl);
				}
			}		
		}
		
		layout = (LinearLayout)v.findViewById(R.id.layoutForm);
		layout.removeAllViews();
		title = (TitleTextView)v.findViewById(R.id.titleForm);
		count = countType(dataDogadjaj, DogadjajTypeEnum.anketa);
		if (count == 0 | !formsAvailable){
			layout.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
		else{
			title.setTitle(getString(R.string.reports_forms) + " (" + String.valueOf(count) + ")");
			if (themeId == R.style.Theme_Turqouise){
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.forms_green, 0, 0, 0);
			}	
			for (DogadjajListView dog : dataDogadjaj){
				if (dog.tip == DogadjajTypeEnum.anketa){
					inflater = getActivity().getLayoutInflater();
					rl = (RelativeLayout)inflater.inflate(R.layout.document_list_content1, layout, false);

					t = (TextView)rl.findViewById(R.id.textView1);
					t.setText(dog.naziv);
					t.setTextColor(color);
					
					t1 = (TextView)rl.findViewById(R.id.textView3);
					t1.setText(dog.vrijeme);
					
					rl.setTag(dog);
					rl.setOnClickListener(mClickListener);
					
					layout.addView(rl);
				}
			}		
		}	
		
		layout = (LinearLayout)v.findViewById(R.id.layoutPricescan);
		layout.removeAllViews();
		title = (TitleTextView)v.findViewById(R.id.titlePricescan);
		
		count = countType(dataDogadjaj, DogadjajTypeEnum.priceScan);
		if (count == 0 | !priceScanAvailable){
			layout.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
		else{
			title.setTitle(getString(R.string.reports_pricescans) + " (" + String.valueOf(count) + ")");
			if (themeId == R.style.Theme_Turqouise){
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.price_scans_green, 0, 0, 0);
			}
			for (DogadjajListView dog : dataDogadjaj){
				if (dog.tip == DogadjajTypeEnum.priceScan){
					inflater = getActivity().getLayoutInflater();
					rl = (RelativeLayout)inflater.inflate(R.layout.document_list_content1, layout, false);

					t = (TextView)rl.findViewById(R.id.textView1);
					// Cancelled (storno) price scans stay in the list but get a cancelled suffix
					// after their name.
					if (dog.storno){
						t.setText(dog.naziv + " - " + getString(R.string.reports_cancelled));
					}
					else{
						t.setText(dog.naziv);	
					}
					t.setTextColor(color);
					
					t = (TextView)rl.findViewById(R.id.textView3);
					t.setText(dog.vrijeme);
					
					rl.setTag(dog);
					rl.setOnClickListener(mClickListener);
					
					layout.addView(rl);
				}
			}		
		}
		
		layout = (LinearLayout)v.findViewById(R.id.layoutPhoto);
		layout.removeAllViews();
		title = (TitleTextView)v.findViewById(R.id.titlePhoto);
		
		count = countType(dataDogadjaj, DogadjajTypeEnum.foto);
		if (count == 0 | !photosAvailable){
			layout.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
		else{
			title.setTitle(getString(R.string.reports_photos) + " (" + String.valueOf(count) + ")");
			if (themeId == R.style.Theme_Turqouise){
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.photos_green, 0, 0, 0);
			}
			for (DogadjajListView dog : dataDogadjaj){
				if (dog.tip == DogadjajTypeEnum.foto){				
					inflater = getActivity().getLayoutInflater();
					rl = (RelativeLayout)inflater.inflate(R.layout.document_list_content, layout, false);

					t = (TextView)rl.findViewById(R.id.textView1);
					t.setText(dog.naziv);
					t.setTextColor(color);

					t1 = (TextView)rl.findViewById(R.id.textView2);
					// The caption line is hidden for photos without text, so the row keeps no
					// empty gap.
					if (StringUtil.isNullOrEmpty(dog.tekst)){
						t1.setVisibility(View.GONE);
					}
					else{
						t1.setText(dog.tekst);
					}
					
					
					t1 = (TextView)rl.findViewById(R.id.textView3);
					t1.setText(dog.vrijeme);
					rl.setTag(dog);
					rl.setOnClickListener(mClickListener);
					
					layout.addView(rl);
				}
			}		
		}		
		
		layout = (LinearLayout)v.findViewById(R.id.layoutNote);
		layout.removeAllViews();
		title = (TitleTextView)v.findViewById(R.id.titleNote);
		
		// Three message types share this section, and it has no feature flag; rows show the
		// message text instead of the name.
		count = countType(dataDogadjaj, DogadjajTypeEnum.poruka) + countType(dataDogadjaj, DogadjajTypeEnum.porukaKlijent) + countType(dataDogadjaj, DogadjajTypeEnum.porukaOdgovor);
		if (count == 0){
			layout.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
		else{
			title.setTitle(getString(R.string.reports_notes) + " (" + String.valueOf(count) + ")");
			if (themeId == R.style.Theme_Turqouise){
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.client_notes_green, 0, 0, 0);
			}			
			for (DogadjajListView dog : dataDogadjaj){
				if (dog.tip == DogadjajTypeEnum.poruka | dog.tip == DogadjajTypeEnum.porukaKlijent | dog.tip == DogadjajTypeEnum.porukaOdgovor){
					inflater = getActivity().getLayoutInflater();
					rl = (RelativeLayout)inflater.inflate(R.layout.document_list_content1, layout, false);

					t = (TextView)rl.findViewById(R.id.textView1);
					t.setText(dog.tekst);
					t.setTextColor(color);

					t1 = (TextView)rl.findViewById(R.id.textView3);
					t1.setText(dog.vrijeme);
					
					rl.setTag(dog);
					rl.setOnClickListener(mClickListener);
					
					layout.addView(rl);
				}
			}		
		}
		
		layout = (LinearLayout)v.findViewById(R.id.layoutOther);
		layout.removeAllViews();
		title = (TitleTextView)v.findViewById(R.id.titleOther);
		
		// Visits, client updates and new clients share this section, and their rows get no tag or
		// listener, so they cannot be tapped. Work start and end events are prepared in
		// prepareData but match no section here.
		count = countType(dataDogadjaj, DogadjajTypeEnum.posjeta) + countType(dataDogadjaj, DogadjajTypeEnum.updateKupac) + countType(dataDogadjaj, DogadjajTypeEnum.noviKupac);
		if (count == 0){
			layout.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
		else{
			title.setTitle(getString(R.string.reports_other) + " (" + String.valueOf(count) + ")");
			if (themeId == R.style.Theme_Turqouise){
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.client_visit_green, 0, 0, 0);
			}			
			for (DogadjajListView dog : dataDogadjaj){
				if (dog.tip == DogadjajTypeEnum.posjeta | dog.tip == DogadjajTypeEnum.updateKupac | dog.tip == DogadjajTypeEnum.noviKupac){
					inflater = getActivity().getLayoutInflater();
					rl = (RelativeLayout)inflater.inflate(R.layout.document_list_content1, layout, false);

					t = (TextView)rl.findViewById(R.id.textView1);
					t.setText(dog.naziv);
					t.setTextColor(color);

					t1 = (TextView)rl.findViewById(R.id.textView3);
					t1.setText(dog.vrijeme);
					
					layout.addView(rl);
				}
			}		
		}
		
	}
	
	/**
	 * Parses each event's ISO time and converts it to display form, replaces the name with a
	 * localised label by type, and reformats message and work-time stamps. Then it sorts the list
	 * in reverse natural order and returns the same list.
	 */
	private ArrayList<DogadjajListView> prepareData(ArrayList<DogadjajListView> d){
		// Mind the names: sdf holds getSdf1 and sdf1 holds getSdf2, while sdfB parses the stored
		// ISO strings.
		SimpleDateFormat sdf = BrabetixApplication.getDateFormats().getSdf1();
		SimpleDateFormat sdf1 = BrabetixApplication.getDateFormats().getSdf2();
		SimpleDateFormat sdfB = BrabetixApplication.getDateFormats().getSdfDTF();
		
		for (DogadjajListView dg : d){
			Calendar c = Calendar.getInstance();
			dg.datumVrijeme = DateTimeUtil.fromISODateTime(dg.vrijeme, sdfB);
			// Midnight today, computed from the current clock rather than the report day; stamps
			// before it use sdf, later ones use sdf1. For example, a message sent yesterday
			// afternoon takes sdf, and one sent this morning takes sdf1.
			Date date = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).getTime();
			// datumVrijeme must be parsed from the original ISO string on the line above before
			// vrijeme is overwritten here with display text.
			dg.vrijeme = sdf1.format(DateTimeUtil.fromISODateTime(dg.vrijeme, sdfB));
			if (dg.tip == DogadjajTypeEnum.dokument){
				// For documents, naziv arrives as a transaction type code and is replaced by that
				// type's display name.
				dg.naziv = ConfigHelper.getVrstaTransakcijeNaziv(getActivity(), VrstaTransakcijeEnum.fromCode(dg.naziv));
			}
			else if (dg.tip == DogadjajTypeEnum.foto){
				dg.naziv = getString(R.string.act_photo);
			}
			else if (dg.tip == DogadjajTypeEnum.poruka){
				// For message events, sifra holds an ISO timestamp that is converted to display
				// text here.
				if (DateTimeUtil.fromISODateTime(dg.sifra, sdfB).before(date)){
					dg.sifra = sdf.format(DateTimeUtil.fromISODateTime(dg.sifra, sdfB));
				}
				else{
					dg.sifra = sdf1.format(DateTimeUtil.fromISODateTime(dg.sifra, sdfB));
				}
				dg.naziv = getString(R.string.messages_message_outgoing);
			}
			else if (dg.tip == DogadjajTypeEnum.porukaOdgovor) {
				if (DateTimeUtil.fromISODateTime(dg.sifra, sdfB).before(date)){
					dg.sifra = sdf.format(DateTimeUtil.fromISODateTime(dg.sifra, sdfB));
				}
				else{
					dg.sifra = sdf1.format(DateTimeUtil.fromISODateTime(dg.sifra, sdfB));
				}
				dg.naziv = getString(R.string.messages_message_incoming);
			}
			else if (dg.tip == DogadjajTypeEnum.porukaKlijent) {
				dg.naziv = getString(R.string.act_note);
			}
			else if (dg.tip == DogadjajTypeEnum.radnoVrijemePocetak) {
				dg.naziv = getString(R.string.work_start);
			}
			else if (dg.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
				dg.naziv = getString(R.string.work_end);
			}
			else if (dg.tip == DogadjajTypeEnum.posjeta) {
				dg.naziv = getString(R.string.visit_visit);
			}
			else if (dg.tip == DogadjajTypeEnum.noviKupac) {
				dg.naziv = getString(R.string.system_communication_client_new);
			}
			else if (dg.tip == DogadjajTypeEnum.updateKupac) {
				dg.naziv = getString(R.string.system_communication_client_edit);
			}
			else if (dg.tip == DogadjajTypeEnum.anketa || dg.tip == DogadjajTypeEnum.priceScan){
				// forms and price scans keep their own name
			}
			else{
				dg.naziv = getString(R.string.client_event);
			}

			if (dg.tip == DogadjajTypeEnum.radnoVrijemePocetak || dg.tip == DogadjajTypeEnum.radnoVrijemeKraj){
				DnevnikRadaDogadjajExtraData dRada = null;
				try {
					// For work start and end events, tekst holds JSON extra data; when parsing
					// fails, dRada stays null and tekst is left as stored.
					dRada = SPJsonReader.parseDnevnikRadaDogadjajExtraData(dg.tekst);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (dRada != null){
					if (dRada.vrijeme.before(date)){
						dg.tekst = sdf.format(dRada.vrijeme);
					}
					else{
						dg.tekst = sdf1.format(dRada.vrijeme);
					}
				}
			}
		}
		// Sorts in place using DogadjajListView's own ordering, reversed; Collections.reverseOrder
		// requires the elements to be Comparable.
		Collections.sort(d, Collections.reverseOrder());
		return d;	
	}
	
	/**
	 * Counts events by enum identity; the section titles show this count.
	 */
	private int countType(ArrayList<DogadjajListView> d, DogadjajTypeEnum tip){
		int i = 0;
		for (DogadjajListView dg : d){
			if (dg.tip == tip){
				i++;
			}
		}
		
		return i;
	}
	
	private int getDocumentNumberOfItems(String documentId){
		return DocFunctions.countDokumentStavke(documentId);
	}
	
	/**
	 * Opens the whole document only to read its total amount for the row note.
	 */
	private double getDocumentAmmount(String documentId){
		Dokument d = DocFunctions.openDocument(documentId);
		return d.iznos;
	}
	
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DogadjajListView dog = (DogadjajListView)v.getTag();
        	// The DataLink carries the event id and type, the hosting activity's intent serialised
        	// with toUri(0), and the current theme.
        	DataLink dl = new DataLink(dog.id,dog.tip, getActivity().getIntent().toUri(0), themeId);
        	DogadjajOpenerHelper.openDogadjaj(dl, getActivity());
        }
	};

	@Override
	public Loader<Void> onCreateLoader(int id, Bundle bundle) {
		// Shows the title-bar progress indicator, which onLoadFinished hides again; ids other than
		// 0 return null.
		getActivity().setProgressBarIndeterminateVisibility(true);
		Loader<Void> retLoader = null;
		switch (id){
			case 0:{
				retLoader = new HistoryDataLoader(getActivity(), lokacijaId, date);
				break;
			}
		}
		return retLoader;
	}

	@Override
	public void onLoadFinished(Loader<Void> loader, Void data) {
		// Set before setupScreen so that later onResume calls also rebuild the screen.
		dataDownloaded = true;
		setupScreen();
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * No loader data is held by the fragment, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Void> loader) {
		
	}
	
	/**
	 * Fills the header: the visits between the start and end of the selected day, their total
	 * duration and time ranges, plus the date and the client name and address.
	 */
	private void setupScreenObilazak(View rootView){
		// visits of the location on the selected day
		Date dayStart = DateTimeUtil.getDate(date);
		ArrayList<Obilazak> obilasci = Obilazak.getObilazakByLokacijaTime(
				Application.getDbHandler(), lokacijaId,
				dayStart, DateTimeUtil.getDayEnd(dayStart));
		
		if (obilasci != null && obilasci.size() > 0){
			long totalTimeMilis = 0;
			String periods = "";
			for (Obilazak o : obilasci) {
				// Only visits with both a start and an end add to the total; an open visit still
				// appears in the periods text. For example, visits of 30 and 45 minutes add up to
				// 4,500,000 ms.
				if (o.datumVrijemePoc != null && o.datumVrijemeKraj != null){
					totalTimeMilis += (o.datumVrijemeKraj.getTime() - o.datumVrijemePoc.getTime());
				}
				
				if (o.datumVrijemePoc != null){
					// Ranges are joined with ", ", and an end time is appended as " - end" after
					// its start.
					if (periods.length() > 0){
						periods += ", ";
					}
					periods += StringHelper.formatTime(o.datumVrijemePoc, getActivity());
				}
				if (o.datumVrijemeKraj != null){
					periods += " - " + StringHelper.formatTime(o.datumVrijemeKraj, getActivity());
				}
			}
			
			// The hour count is passed into getMinutes so that it can return the minutes for that
			// total alongside the hours.
			long sati = DateTimeUtil.getHours(totalTimeMilis);
			long minute = DateTimeUtil.getMinutes(totalTimeMilis, (int)sati, false);
			ViewHelper.setText(rootView, R.id.visitDuration, String.valueOf(sati) + " " + getString(R.string.hour_short) + " " + String.valueOf(minute) + " " + getString(R.string.minute_short));
			ViewHelper.setText(rootView, R.id.visitPeriod, periods);
			if (themeId == R.style.Theme_Turqouise){
				ViewHelper.setImageDrawable(rootView, R.id.imageVisit,  R.drawable.client_visit_green);
			}
		}
		else{
			// With no visits that day, the whole visit block is hidden.
			ViewHelper.setVisibility(rootView, R.id.layoutVisit, View.GONE);
		}
		
		if (lokacija != null) {
			ViewHelper.setText(
					rootView,
					R.id.textTitleDate,
					StringHelper.formatDate(DateTimeUtil.getDate(date),
							getActivity()));
			ViewHelper.setText(rootView,
					R.id.textClientName, lokacija.naziv);

			ViewHelper.setText(rootView,
					R.id.textClientAddress, lokacija.adresa1);
		}
	}
	
}
