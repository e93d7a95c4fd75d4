/*
 * Edits one product's entry inside a price scan for a location, shown as checkboxes, text fields
 * and template-driven question views. On each resume, newOrLoad finds the entry in the stored
 * price scan or falls back to a template entry, and setupScreen fills the controls before
 * attaching listeners. Every listener sets the shared changed flag and compares the form's
 * emptiness with stavkaEmpty, telling the host activity +1 or -1 only when that state flips.
 * onPause writes the entry back when changed and not read-only. Clearing and deleting go through
 * confirmation dialogs whose tags are routed in onDialogPositiveClick.
 */
package com.brabetix.android.ui.pricescan;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.QuestionItem;
import com.brabetix.android.helpers.AnketaHelper;
import com.brabetix.android.helpers.PriceScanFunctions;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.util.view.ThreeStateToggleButton;
import com.brabetix.android.ui.util.view.TitleTextView;
import com.brabetix.android.ui.util.view.ToggleButton;

import java.util.ArrayList;

/**
 * Passes itself as the IDialogFragmentListener to every DialogFragmentStyled it opens, so dialog
 * results come back to onDialogPositiveClick.
 */
public class PriceScanItemFragment extends Fragment implements IDialogFragmentListener {

	/**
	 * Tags identify which confirmation dialog was accepted, because both dialogs report to the
	 * same callback; MENU_CLEAR is the item id matched in onOptionsItemSelected.
	 */
	private static final String	TAG_DELETE							= "deletePricescan";
	private static final int	MENU_CLEAR							= 2;
	private static final String	TAG_CLEAR							= "clearPricescan";

	/**
	 * mPriceScan is the header holding the list of entries; stavka is the entry for proizvodSifra
	 * being edited, null until newOrLoad and set back to null by clearItem.
	 */
	private PriceScan			mPriceScan							= null;
	private PriceScanStavka		stavka								= null;

	private CheckBox			available, promotion, soldout;
	private EditText			price, stock, note;
	private EditText			share, sharePercent;

	/**
	 * Set by every listener and cleared by onResume, clearItem and deletePricescan; onPause saves
	 * only while it is true.
	 */
	private boolean				changed								= false;
	private boolean				readOnly							= false;
	private int					selected;
	private int					total;
	/**
	 * Last emptiness state reported to mListener. Listeners report only when the computed state
	 * differs from it, so the host gets one +1 or -1 per flip rather than one per keystroke.
	 */
	private boolean				stavkaEmpty							= true;

	/**
	 * Field keys tested by substring in setDataVisibility; stays "" when neither a template nor a
	 * header supplies them, which hides every optional layout.
	 */
	private String				visibleData							= "";

	// Layouts
	private LinearLayout		layoutQuestions;

	// Arguments
	String						lokacijaId, templateId, priceScanId, proizvodSifra, proizvodNaziv, priceScanName;

	/**
	 * The host activity, assigned in onAttach; it receives the +1/-1 emptiness changes.
	 */
	private OnItemAvailableChangedListener	mListener;

	// Factory Method
	public static PriceScanItemFragment newInstance(Bundle b)
	{
		// The bundle keys read in onActivityCreated are LokacijaId, TemplateId, PriceScanId,
		// ProizvodSifra, ProizvodNaziv, PriceScanName, ReadOnly, Selected and Total.
		PriceScanItemFragment pageFragment = new PriceScanItemFragment();

		pageFragment.setArguments(b);

		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only inflates the layout. Controls are looked up in setupScreen from onResume, which
		// runs after this view exists.
		View v = inflater.inflate(R.layout.price_scan_detail, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		// Arguments are read only on first creation. After recreation the saved state wins, which
		// also carries changed, although onResume resets changed to false afterwards.
		if (savedInstanceState == null)
		{
			// Restore arguments
			Bundle b = getArguments();
			if (b != null)
			{
				lokacijaId = b.getString("LokacijaId");
				templateId = b.getString("TemplateId");
				priceScanId = b.getString("PriceScanId");
				proizvodSifra = b.getString("ProizvodSifra");
				proizvodNaziv = b.getString("ProizvodNaziv");
				priceScanName = b.getString("PriceScanName");
				readOnly = b.getBoolean("ReadOnly");
				selected = b.getInt("Selected");
				total = b.getInt("Total");
			}
		}
		else
		{
			// Restore from previous state
			templateId = savedInstanceState.getString("TemplateId");
			lokacijaId = savedInstanceState.getString("LokacijaId");
			priceScanId = savedInstanceState.getString("PriceScanId");
			proizvodSifra = savedInstanceState.getString("ProizvodSifra");
			proizvodNaziv = savedInstanceState.getString("ProizvodNaziv");
			readOnly = savedInstanceState.getBoolean("ReadOnly");
			changed = savedInstanceState.getBoolean("Changed");
			selected = savedInstanceState.getInt("Selected");
			total = savedInstanceState.getInt("Total");
			priceScanName = savedInstanceState.getString("PriceScanName");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys match those read back in onActivityCreated; a key renamed in only one place comes
		// back null or 0.
		outState.putString("PriceScanId", priceScanId);
		outState.putString("LokacijaId", lokacijaId);
		outState.putString("TemplateId", templateId);
		outState.putString("ProizvodSifra", proizvodSifra);
		outState.putString("ProizvodNaziv", proizvodNaziv);
		outState.putBoolean("ReadOnly", readOnly);
		outState.putBoolean("Changed", changed);
		outState.putString("PriceScanName", priceScanName);
		outState.putInt("Selected", selected);
		outState.putInt("Total", total);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving comes before the watchers are removed and uses the controls' current text.
		if (changed && !readOnly)
			saveStavka();

		// setupScreen adds these watchers again on every resume, so removing them here keeps a
		// field from holding the same watcher twice. In read-only mode none were added, and
		// removal is a no-op.
		price.removeTextChangedListener(watcherTextChanged);
		stock.removeTextChangedListener(watcherTextChanged);
		note.removeTextChangedListener(watcherTextChanged);
		share.removeTextChangedListener(watcherTextChanged);
		sharePercent.removeTextChangedListener(watcherTextChanged);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Create or load existing PriceScan
		newOrLoad();

		// UI
		setupScreen();

		// Check listeners from an earlier resume stay attached, so the setChecked calls in
		// fillValues can set changed. Resetting it here means only edits made after display
		// trigger a save.
		changed = false;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			// Fails fast at attach time; every listener later calls mListener without a null
			// check.
			mListener = (OnItemAvailableChangedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemAvailableChangedListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clear is offered only for editable entries.
		if (!readOnly)
			menu.add(Menu.NONE, MENU_CLEAR, 1, getString(R.string.clear)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case MENU_CLEAR:
			// The dialog calls back into this fragment; TAG_CLEAR makes onDialogPositiveClick run
			// clearItem.
			DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, this)
					.setTitleText(priceScanName)
					.setMessageText(getString(R.string.pricescan_clear_message_item))
					.setOkButtonText(getString(R.string.yes))
					.setNoButtonText(getString(R.string.no))
					.show(getFragmentManager(), TAG_CLEAR);
			break;
		default:
			// Items other than Clear fall through to the default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	// --------------- STAVKA -------------------------------------------

	private void newOrLoad()
	{
		// Finds the entry for proizvodSifra in the stored header and merges its answers into the
		// template's question list. The template sets which questions appear and in what order,
		// and a stored answer replaces the template's only when ids match and the stored odgovor
		// is non-empty. Example: template questions A, B, C and stored answers B="5", C="" give A,
		// B="5", C with the template's own answer. stavka is not cleared here, so a previously
		// held entry survives if the product is no longer in the list.
		SpDbHelper dbHandler = Application.getDbHandler();

		// Load existing PriceScan
		mPriceScan = PriceScan.get(dbHandler, priceScanId);
		if (mPriceScan != null && mPriceScan.stavke != null)
		{
			for (final PriceScanStavka item : mPriceScan.stavke)
			{
				// proizvodSifra must be non-null here, or this throws.
				if (proizvodSifra.equals(item.proizvodSifra))
				{
					stavka = item;
					// Prepare questions template for showing on device
					AnketaQuestion[] priceScanTemplateQuestions = PriceScanFunctions
							.getPriceScanTemplate(templateId).pitanja;
					if (priceScanTemplateQuestions != null && priceScanTemplateQuestions.length > 0)
					{
						AnketaQuestion[] priceScanTemplatePrefilledQuestions = item.pitanja;
						// go over a template questions
						for (int i = 0; i < priceScanTemplateQuestions.length; i++)
							// use a template questions to override them with prefilled ones
							if (priceScanTemplatePrefilledQuestions != null)
								for (int k = 0; k < priceScanTemplatePrefilledQuestions.length; k++)
								{
									// check based on question id
									if (priceScanTemplateQuestions[i].id
											.equals(priceScanTemplatePrefilledQuestions[k].id))
									{
										// override value
										if (!StringUtil
												.isNullOrEmpty(priceScanTemplatePrefilledQuestions[k].odgovor))
											priceScanTemplateQuestions[i].odgovor = priceScanTemplatePrefilledQuestions[k].odgovor;
										// The first stored question with a matching id wins; later
										// duplicates are ignored.
										break;
									}
								}
						// and return questions to the item
						item.pitanja = priceScanTemplateQuestions;
					}
					// Only the first entry with this product code is used.
					break;
				}
			}
		}

		// If not found use Template
		if (stavka == null)
			stavka = dbHandler.getPriceScanStavkaTemplate(templateId, proizvodSifra);

		// Get Visible Items
		if (!StringUtil.isNullOrEmpty(templateId))
			visibleData = PriceScanFunctions.getPriceScanTemplate(templateId).dostupnaPolja;
		else if (mPriceScan != null)
			visibleData = mPriceScan.dostupnaPolja;
	}

	private void setupScreen()
	{
		// Non-null here because this runs from onResume, after onCreateView.
		View v = getView();

		TitleTextView title = (TitleTextView) v.findViewById(R.id.title);

		SpDbHelper dbHandler = Application.getDbHandler();
		String ean = dbHandler.getEanFromProduct(dbHandler.getDatabase(), proizvodSifra);

		// "0", "null" and "" all count as no EAN, and ean itself must be non-null. With ean "123"
		// the title reads name, code and "EAN: 123" on three lines.
		if (!ean.equals("0") && !ean.equals("null") && !ean.equals(""))
		{
			title.setTitle(proizvodNaziv + "\n" + proizvodSifra + "\n" + "EAN: " + ean);
		}
		else
			title.setTitle(proizvodNaziv + "\n" + proizvodSifra);

		ViewHelper.setText(v, R.id.textViewInfo, proizvodNaziv);

		ViewHelper.setClick(v, R.id.buttonDelete, mDeleteListener);

		// Read-only mode hides the info block that carries the delete button.
		if (readOnly)
			ViewHelper.setVisibility(v, R.id.layoutInfo, View.GONE);

		// Controls
		available = (CheckBox) v.findViewById(R.id.checkBoxAvailable);
		promotion = (CheckBox) v.findViewById(R.id.checkBoxPromotion);
		soldout = (CheckBox) v.findViewById(R.id.checkBoxSoldOut);

		price = (EditText) v.findViewById(R.id.editTextPrice);
		stock = (EditText) v.findViewById(R.id.editTextStock);
		note = (EditText) v.findViewById(R.id.editTextNote);

		share = (EditText) v.findViewById(R.id.editTextShare);
		sharePercent = (EditText) v.findViewById(R.id.editTextSharePercent);

		// Layouts
		layoutQuestions = (LinearLayout) v.findViewById(R.id.layoutQuestions);

		// Hiding runs before filling, but hidden fields are still filled and still saved by
		// saveStavka.
		setDataVisibility();

		// Fill in values
		fillValues(false);

		// Baseline for stavkaEmpty from the loaded entry, so the first edit reports only a real
		// change of state.
		if (PriceScanFunctions.checkPriceScanStavkaEmpty(stavka))
			stavkaEmpty = true;
		else
			stavkaEmpty = false;

		// Input Fields
		if (!readOnly)
		{
			price.setOnFocusChangeListener(mFocusListener);
			stock.setOnFocusChangeListener(mFocusListener);
			available.setOnCheckedChangeListener(mAvailableCheckedListener);
			price.addTextChangedListener(watcherTextChanged);
			stock.addTextChangedListener(watcherTextChanged);
			promotion.setOnCheckedChangeListener(mAvailableCheckedListener);
			soldout.setOnCheckedChangeListener(mAvailableCheckedListener);
			note.addTextChangedListener(watcherTextChanged);
			share.addTextChangedListener(watcherTextChanged);
			sharePercent.addTextChangedListener(watcherTextChanged);
		}
		else
			disableInputAccess();
	}

	/**
	 * Uses contains, so keys overlap. A value holding only UDIO_NA_POLICI_POSTOTAK also keeps
	 * layoutShare visible, because that key contains UDIO_NA_POLICI. Layouts are only ever hidden
	 * here, never shown again.
	 */
	private void setDataVisibility()
	{
		// Hide controls according to DostupnaPolja
		if (!visibleData.contains("ZALIHA"))
			ViewHelper.setVisibility(getView(), R.id.layoutStock, View.GONE);
		if (!visibleData.contains("NAPOMENA"))
			ViewHelper.setVisibility(getView(), R.id.layoutNote, View.GONE);
		if (!visibleData.contains("RASPRODAN"))
			ViewHelper.setVisibility(getView(), R.id.layoutSoldOut, View.GONE);
		if (!visibleData.contains("UDIO_NA_POLICI"))
			ViewHelper.setVisibility(getView(), R.id.layoutShare, View.GONE);
		if (!visibleData.contains("UDIO_NA_POLICI_POSTOTAK"))
			ViewHelper.setVisibility(getView(), R.id.layoutSharePercent, View.GONE);
	}

	private void fillValues(boolean fromClearButton)
	{
		// Only the value 1 checks the box; any other value leaves it unchecked, and the same holds
		// for promocija.
		if (stavka.prisutan == 1)
			available.setChecked(true);
		else
			available.setChecked(false);

		if (stavka.promocija == 1)
			promotion.setChecked(true);
		else
			promotion.setChecked(false);

		price.setText(StringHelper.formatCurrency(stavka.cijena));

		stock.setText(String.valueOf(stavka.zaliha));

		ViewHelper.setInteger(getView(), R.id.editTextShare, stavka.udioNaPolici);
		ViewHelper.setInteger(getView(), R.id.editTextSharePercent, stavka.udioNaPoliciPostotak);

		note.setText(stavka.napomena);

		// rasprodan is nullable, and null shows as unchecked.
		if (stavka.rasprodan != null)
			soldout.setChecked(stavka.rasprodan);
		else
			soldout.setChecked(false);

		// Prepare questions template for showing on device
		AnketaQuestion[] priceScanTemplateQuestions = PriceScanFunctions.getPriceScanTemplate(
				templateId).pitanja;
		// If we have questions lets prepare them for device
		if (priceScanTemplateQuestions != null && priceScanTemplateQuestions.length > 0)
		{
			// Clears the old question views so that repeated calls, on every resume and after
			// Clear, do not stack duplicate questions.
			layoutQuestions.removeAllViews();
			// take out pre-filled questions
			AnketaQuestion[] priceScanTemplatePrefilledQuestions = stavka.pitanja;
			// Each question gets a view built by AnketaHelper with its index i, followed by a
			// separator. A type matching none of the branches gets only the separator. When
			// fromClearButton is true, stavka's answers are not merged, so the views show the
			// template's odgovor values.
			for (int i = 0; i < priceScanTemplateQuestions.length; i++)
			{
				// if Clear Button pressed do not overwrite questions
				if (!fromClearButton)
					if (priceScanTemplatePrefilledQuestions != null)
						for (int k = 0; k < priceScanTemplatePrefilledQuestions.length; k++)
						{
							// check based on question id
							if (priceScanTemplateQuestions[i].id
									.equals(priceScanTemplatePrefilledQuestions[k].id))
							{
								// override value
								if (!StringUtil
										.isNullOrEmpty(priceScanTemplatePrefilledQuestions[k].odgovor))
									priceScanTemplateQuestions[i].odgovor = priceScanTemplatePrefilledQuestions[k].odgovor;
								// First match by id ends the search, as in newOrLoad.
								break;
							}
						}

				// add View base on the question
				if (priceScanTemplateQuestions[i].type == AnketaQuestionEnum.text)
					AnketaHelper.addText(priceScanTemplateQuestions[i], i, getActivity(),
							layoutQuestions, watcherTextChanged);
				else if (priceScanTemplateQuestions[i].type == AnketaQuestionEnum.select)
					AnketaHelper.addDropdown(priceScanTemplateQuestions[i], i, getActivity(),
							layoutQuestions, mSelectedListener);
				else if (priceScanTemplateQuestions[i].type == AnketaQuestionEnum.yesNo)
					AnketaHelper.addYesNoToggle(priceScanTemplateQuestions[i], i, getActivity(),
							layoutQuestions, onValueChanged);
				else if (priceScanTemplateQuestions[i].type == AnketaQuestionEnum.textarea)
					AnketaHelper.addTextArea(priceScanTemplateQuestions[i], i, getActivity(),
							layoutQuestions, watcherTextChanged);
				else if (priceScanTemplateQuestions[i].type == AnketaQuestionEnum.photo)
					AnketaHelper.addPhoto(priceScanTemplateQuestions[i], i, getActivity(),
							layoutQuestions, null);
				else if (priceScanTemplateQuestions[i].type == AnketaQuestionEnum.decimal)
					AnketaHelper.addDecimal(priceScanTemplateQuestions[i], i, getActivity(),
							layoutQuestions, watcherTextChanged);

				AnketaHelper.addSeperator(getActivity(), layoutQuestions);
			}
		}
	}

	/**
	 * Copies every control into stavka, then either removes the entry or stores it with its
	 * header. If stavka is null, it tries the stored entry, then a template entry with a new id.
	 * An empty entry is dropped from the header list with its row deleted when the list holds it.
	 * It is deleted by id alone when there is no header or no list. Nothing is done when the list
	 * exists but lacks it. A non-empty entry gets a header created if needed and is added once
	 * before the header is saved.
	 */
	private void saveStavka()
	{
		SpDbHelper dbHandler = Application.getDbHandler();
		if (stavka == null)
		{
			stavka = dbHandler.getPriceScanStavka(priceScanId, proizvodSifra);
			if (stavka == null)
			{
				stavka = dbHandler.getPriceScanStavkaTemplate(templateId, proizvodSifra);
				stavka.id = GuidUtil.newId();
			}
		}

		stavka.prisutan = (available.isChecked() ? 1 : 0);
		stavka.cijena = StringHelper.parseDouble(price.getText().toString());
		stavka.zaliha = StringHelper.parseDouble(stock.getText().toString());
		stavka.udioNaPolici = StringHelper.parseInt(share.getText().toString());
		stavka.udioNaPoliciPostotak = StringHelper.parseInt(sharePercent.getText().toString());
		stavka.promocija = (!promotion.isChecked() ? 0 : 1);
		stavka.rasprodan = soldout.isChecked();
		stavka.napomena = note.getText().toString();
		stavka.priceScanId = priceScanId;
		// Reads the answers back out of the question views built by fillValues.
		stavka.pitanja = AnketaHelper.fillAnswers(stavka.pitanja, layoutQuestions);

		if (mPriceScan == null)
			mPriceScan = PriceScan.get(Application.getDbHandler(), priceScanId);

		// Emptiness is judged on the saved entry by PriceScanFunctions, not by checkFormEmpty on
		// the form.
		if (PriceScanFunctions.checkPriceScanStavkaEmpty(stavka))
		{
			if (mPriceScan != null && mPriceScan.stavke != null)
			{
				if (mPriceScan.stavke.contains(stavka))
				{
					mPriceScan.stavke.remove(stavka);
					deleteStavka();
				}
			}

			else
				deleteStavka();
		}
		else
		{
			if (mPriceScan == null)
				mPriceScan = getNewPriceScan();

			if (mPriceScan.stavke == null)
				mPriceScan.stavke = new ArrayList<PriceScanStavka>();

			if (!mPriceScan.stavke.contains(stavka))
				mPriceScan.stavke.add(stavka);

			mPriceScan.save(dbHandler);
		}
	}

	/**
	 * Deletes by price scan id and product code, not by the entry's own id.
	 */
	public void deleteStavka()
	{
		SpDbHelper dbHandler = Application.getDbHandler();
		dbHandler.deletePriceScanStavka(dbHandler.getDatabase(), priceScanId, proizvodSifra);
	}

	// -------------- UI

	private boolean checkFormEmpty()
	{
		// Uses the available box's current state as the availability input.
		return checkFormEmpty(available.isChecked());
	}

	/**
	 * Empty means all of these hold: the box passed as cAvailable is off, price and stock parse to
	 * 0, note is empty, promotion and sold-out are off, share and share-percent text is empty, and
	 * every question answer is empty. The share fields are tested as text, not as parsed numbers.
	 * Each call also refreshes stavka.pitanja from the views.
	 */
	private boolean checkFormEmpty(boolean cAvailable)
	{
		stavka.pitanja = AnketaHelper.fillAnswers(stavka.pitanja, layoutQuestions);
		return ((!cAvailable)
				&& (StringHelper.parseDouble(price.getText().toString()) == 0)
				&& (StringUtil.isNullOrEmpty(note.getText().toString()))
				&& (StringHelper.parseDouble(stock.getText().toString()) == 0)
				&& (promotion.isChecked() == false) && (soldout.isChecked() == false)
				&& (StringUtil.isNullOrEmpty(share.getText().toString())) && StringUtil
					.isNullOrEmpty(sharePercent.getText().toString())) && AnketaHelper.checkFormIsEmpty(stavka.pitanja);
	}

	// -------------- LISTENERS

	private ToggleButton.OnValueChangedListener	onValueChanged	= new ToggleButton.OnValueChangedListener() {
														@Override
														public void onValueChanged(int value)
														{
															checkRequired(layoutQuestions);
															// Shared flip logic used by every listener. Typing a
															// price into an empty entry reports +1 once, further
															// typing reports nothing, and clearing the entry
															// back to empty reports -1.
															if (checkFormEmpty() != stavkaEmpty)
																if (checkFormEmpty())
																{
																	mListener
																			.onItemAvailableChanged(-1);
																	stavkaEmpty = true;
																}
																else
																{
																	mListener
																			.onItemAvailableChanged(1);
																	stavkaEmpty = false;
																}

															changed = true;
														}
													};

	/**
	 * Enables price and note only while available is checked and greys their labels and the price
	 * text otherwise. The labels are looked up through the activity, not this fragment's view.
	 */
	private void setInputAccess()
	{
		TextView priceLabel = (TextView) getActivity().findViewById(R.id.textViewPrice);
		TextView noteLabel = (TextView) getActivity().findViewById(R.id.textViewNote);

		price.setEnabled(available.isChecked());
		note.setEnabled(available.isChecked());

		if (available.isChecked())
		{
			priceLabel.setTextColor(getResources().getColor(R.color.white));
			noteLabel.setTextColor(getResources().getColor(R.color.white));
			price.setTextColor(getResources().getColor(R.color.turqouise));
		}
		else
		{
			priceLabel.setTextColor(getResources().getColor(R.color.gray3));
			noteLabel.setTextColor(getResources().getColor(R.color.gray3));
			price.setTextColor(getResources().getColor(R.color.gray3));
		}
	}

	/**
	 * Read-only mode disables every fixed control and the question views, and no listeners are
	 * attached.
	 */
	private void disableInputAccess()
	{
		available.setEnabled(false);
		price.setEnabled(false);
		stock.setEnabled(false);
		promotion.setEnabled(false);
		note.setEnabled(false);
		soldout.setEnabled(false);
		share.setEnabled(false);
		sharePercent.setEnabled(false);

		AnketaHelper.disableInput(layoutQuestions);
	}

	/**
	 * Attached only to price and stock; selecting all text on focus lets typing replace the shown
	 * value.
	 */
	private View.OnFocusChangeListener	mFocusListener				= new View.OnFocusChangeListener() {

																		public void onFocusChange(View v, boolean hasFocus)
																		{
																			if (hasFocus)
																				((EditText) v)
																						.selectAll();
																		}
																	};

	/**
	 * Attached to the available, promotion and sold-out boxes alike.
	 */
	private CompoundButton.OnCheckedChangeListener	mAvailableCheckedListener	= new CompoundButton.OnCheckedChangeListener() {
																		public void onCheckedChanged(
																				CompoundButton buttonView,
																				boolean isChecked)
																		{
																			changed = true;
																			// isChecked belongs to whichever box fired, and it
																			// is passed as the availability input of
																			// checkFormEmpty.
																			if (checkFormEmpty(isChecked) != stavkaEmpty)
																				if (checkFormEmpty(isChecked))
																				{
																					mListener
																							.onItemAvailableChanged(-1);
																					stavkaEmpty = true;
																				}
																				else
																				{
																					mListener
																							.onItemAvailableChanged(1);
																					stavkaEmpty = false;
																				}
																		}
																	};

	/**
	 * Shared by the fixed text fields and the text, textarea and decimal question views; only
	 * afterTextChanged does anything.
	 */
	private TextWatcher					watcherTextChanged			= new TextWatcher() {
																		public void onTextChanged(
																				CharSequence s,
																				int start,
																				int before,
																				int count)
																		{
																		}

																		public void beforeTextChanged(
																				CharSequence s,
																				int start,
																				int count,
																				int after)
																		{
																		}

																		public void afterTextChanged(
																				Editable s)
																		{
																			changed = true;
																			checkRequired(layoutQuestions);
																			if (checkFormEmpty() != stavkaEmpty)
																				if (checkFormEmpty())
																				{
																					mListener
																							.onItemAvailableChanged(-1);
																					stavkaEmpty = true;
																				}
																				else
																				{
																					mListener
																							.onItemAvailableChanged(1);
																					stavkaEmpty = false;
																				}
																		}
																	};

	private AdapterView.OnItemSelectedListener	mSelectedListener	= new AdapterView.OnItemSelectedListener() {

																		@Override
																		public void onItemSelected(
																				AdapterView<?> parent,
																				View view,
																				int position,
																				long id)
																		{
																			// Spinner views without a QuestionItem tag are
																			// ignored entirely.
																			if (parent.getTag() instanceof QuestionItem)
																			{
																				// the first selection comes from initialization
																				if (((QuestionItem) parent
																						.getTag()).initalized)
																				{
																					changed = true;
																					if (checkFormEmpty() != stavkaEmpty)
																						if (checkFormEmpty())
																						{
																							mListener
																									.onItemAvailableChanged(-1);
																							stavkaEmpty = true;
																						}
																						else
																						{
																							mListener
																									.onItemAvailableChanged(1);
																							stavkaEmpty = false;
																						}
																					checkRequired(layoutQuestions);
																				}
																				else
																					((QuestionItem) parent
																							.getTag()).initalized = true;
																			}

																		}

																		@Override
																		public void onNothingSelected(
																				AdapterView<?> parent)
																		{
																			// changed is set only for tagged spinners, but
																			// emptiness and required markers are checked for any
																			// spinner.
																			if (parent.getTag() instanceof QuestionItem)
																				changed = true;

																			if (checkFormEmpty() != stavkaEmpty)
																				if (checkFormEmpty())
																				{
																					mListener
																							.onItemAvailableChanged(-1);
																					stavkaEmpty = true;
																				}
																				else
																				{
																					mListener
																							.onItemAvailableChanged(1);
																					stavkaEmpty = false;
																				}
																			checkRequired(layoutQuestions);
																		}

																	};

	/**
	 * Opens a confirmation tagged TAG_DELETE; accepting it runs deletePricescan.
	 */
	private View.OnClickListener		mDeleteListener				= new View.OnClickListener() {
																		public void onClick(View v)
																		{
																			DialogFragmentStyled
																					.newInstance(R.style.Theme_Turqouise,
																							PriceScanItemFragment.this)
																					.setTitleText(
																							priceScanName)
																					.setMessageText(
																							getString(R.string.pricescan_discard_message)
																									+ " "
																									+ priceScanName
																									+ "?")
																					.setOkButtonText(
																							getString(R.string.yes))
																					.setNoButtonText(
																							getString(R.string.no))
																					.show(getFragmentManager(),
																							TAG_DELETE);

																		}
																	};

	// ---------- HELPER FUNCTIONS

	private void savePriceScan()
	{
		// Loads the header without its entries and saves it back, building a new header when none
		// is stored. The first argument to savePriceScan is null.
		SpDbHelper dbHandler = Application.getDbHandler();

		// Retrieve existing header without items for update
		PriceScan ps = dbHandler.getPriceScanBezStavki(priceScanId);

		// Create for new header
		if (ps == null)
			ps = getNewPriceScan();

		// Save or update header to db
		dbHandler.savePriceScan(null, ps);
	}

	/**
	 * The new header reuses priceScanId, so entries saved later under it match this header. It
	 * takes its date from the same datetime value, with status 0 and an empty entry list.
	 */
	private PriceScan getNewPriceScan()
	{
		PriceScan ps = new PriceScan();
		ps.datumVrijeme = DateTimeUtil.getDateTime();
		ps.datum = DateTimeUtil.getDate(ps.datumVrijeme);
		ps.extra = null;
		ps.gps = BrabetixApplication.getLocation();
		ps.id = priceScanId;
		ps.lokacijaId = lokacijaId;
		ps.naziv = priceScanName;
		ps.templateId = templateId;
		ps.status = 0;
		ps.dostupnaPolja = visibleData;
		ps.stavke = new ArrayList<PriceScanStavka>();

		return ps;
	}

	// ---------- REQUIRED LOGIC ------------------------------------

	// check if there are any required fields for current template
	// and show * if they are not answered
	private boolean checkRequired(LinearLayout layoutQuestions)
	{
		// Walks the question views, which carry a QuestionItem tag, and shows each required
		// question's marker when it is unanswered, plus the form-wide textViewRequred when any is
		// missing. Returns true when every required question is answered.
		boolean requiredMissing = false;

		for (int i = 0; i < layoutQuestions.getChildCount(); i++)
		{
			// Get Data Item for each Question
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem)
			{
				QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
				// Control type for each question
				if (tag != null)
				{
					// Handle TextBox filed input
					if (tag.isRequired == 1
							&& (tag.questionType == QuestionItem.QuestionType.SINGLE_LINE
									|| tag.questionType == QuestionItem.QuestionType.MULTI_LINE
									|| tag.questionType == QuestionItem.QuestionType.DECIMAL || tag.questionType == QuestionItem.QuestionType.INTEGER))
					{
						EditText text = (EditText) tag.layout.findViewById(R.id.answer);
						if (StringUtil.isNullOrEmpty(text.getText().toString()))
						{
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						}
						else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					}
					// Handle Spinner filed input
					else if (tag.isRequired == 1
							&& (tag.questionType == QuestionItem.QuestionType.SPINNER))
					{
						Spinner spin = (Spinner) tag.layout.findViewById(R.id.answer_spinner);
						// A position of -1 (nothing selected) or 0 counts as unanswered, so only
						// the entries after the first satisfy a required spinner.
						if (spin.getSelectedItemPosition() != -1)
						{
							if (spin.getSelectedItemPosition() == 0)
							{
								ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
								requiredMissing = true;
							}
							else
								ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
						}
						else
						{
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						}
					}
					// Handle Yes/No filed input
					else if (tag.isRequired == 1
							&& (tag.questionType == QuestionItem.QuestionType.YESNO))
					{
						ThreeStateToggleButton tstb = (ThreeStateToggleButton) tag.layout
								.findViewById(R.id.answer_three_state_button);
						// The values 2 and -1 count as unanswered.
						if (tstb.getValue() == 2 || tstb.getValue() == -1)
						{
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						}
						else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					}

					// Handle Date filed input
					else if (tag.isRequired == 1
							&& (tag.questionType == QuestionItem.QuestionType.DATE))
					{
						EditText text = (EditText) tag.layout.findViewById(R.id.answer);
						if (StringUtil.isNullOrEmpty(text.getText().toString()))
						{
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						}
						else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					}
					else if (tag.isRequired == 1
							&& (tag.questionType == QuestionItem.QuestionType.PRODUCT_LIST))
					{
						// For product lists the child view itself is read as the EditText, not a
						// view found inside tag.layout.
						EditText text = (EditText) layoutQuestions.getChildAt(i);
						if (StringUtil.isNullOrEmpty(text.getText().toString()))
						{
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						}
						else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					}
				}
			}
		}

		TextView t = (TextView) getView().findViewById(R.id.textViewRequred);

		if (requiredMissing)
			t.setVisibility(View.VISIBLE);
		else
			t.setVisibility(View.GONE);

		return !requiredMissing;
	}

	// ---------- DELETE LOGIC --------------------------------------

	private void clearItem()
	{
		// Removes the entry from the list and the database, then sets stavka to null so newOrLoad
		// falls back to the template. fillValues runs with the watchers still attached, so
		// refilling the fields fires them, sets changed again and reports emptiness through
		// mListener.
		changed = false;

		// Remove from stavke
		if (mPriceScan != null && mPriceScan.stavke != null && stavka != null)
			mPriceScan.stavke.remove(stavka);

		// Delete from db
		deleteStavka();

		// Reset Stavka
		stavka = null;

		// Try load from template
		newOrLoad();
		// And refresh UI
		fillValues(true);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		// Both dialogs share this callback, so the tag decides the action; negative and cancel do
		// nothing.
		if (TAG_CLEAR.equals(dialog.getTag()))
			clearItem();
		else if (TAG_DELETE.equals(dialog.getTag()))
			deletePricescan();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
	}

	@Override
	public void onDialogCancel(DialogFragment dialog)
	{
	}

	private void deletePricescan()
	{
		// Cleared so the onPause triggered by leaving the screen does not save the entry back.
		changed = false;

		if (mPriceScan != null)
		{
			// Mark As Deleted
			mPriceScan.status = 3;
			mPriceScan.delete(Application.getDbHandler());
			mPriceScan.stavke = null;
			mPriceScan = null;
		}

		exitToVisitActivity();
	}

	private void exitToVisitActivity()
	{
		// Opens the visit screen by action name. CLEAR_TOP with SINGLE_TOP reuses an existing
		// instance and removes the activities above it, and LokacijaId tells it which location to
		// show.
		Intent intent = new Intent("com.brabetix.android.VISIT_TAB");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("LokacijaId", lokacijaId);
		startActivity(intent);

		// Finishes the hosting activity as well, in case it is not among those cleared.
		getActivity().finish();
	}

	/**
	 * change is +1 when the entry turns non-empty and -1 when it turns empty.
	 */
	public interface OnItemAvailableChangedListener
	{
		public void onItemAvailableChanged(int change);
	}
}
