/*
 * Builds the rows of a survey form inside a LinearLayout and later reads the answers back out of
 * those rows. Each add* method inflates or creates a row, fills it from an AnketaQuestion and tags
 * it with a QuestionItem that holds the question type, the row view and the question's index in
 * its array. fillAnswers walks the layout's children, uses each tag to find the input and writes
 * the answer into that index. So the array given to fillAnswers must be the same one, or in the
 * same order as, the one whose indexes were passed to the add* methods. Static helpers also
 * convert yes/no toggle states to and from server strings, copy answers between question arrays,
 * and test whether a form has any answer; an instance only holds an Anketa, built from a template
 * or given directly.
 */
package com.brabetix.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.QuestionItem;
import com.brabetix.android.entity.QuestionItem.QuestionType;
import com.brabetix.android.ui.util.view.ThreeStateToggleButton;
import com.brabetix.android.ui.util.view.ToggleButton;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class AnketaHelper
{

	/**
	 * Set by both constructors; with the template constructor it is a new Anketa whose question
	 * array is the template's own array.
	 */
	public Anketa anketa = null;

	/**
	 * Stays null when the helper is built from an existing Anketa.
	 */
	public AnketaTemplate template = null;

	public static final String[] yesNoOdgovor = { "", "1", "0" };
	/**
	 * Indexed by ThreeStateToggleButton value: 0 is "yes", 1 is "no" and 2, the empty string,
	 * means no answer.
	 */
	public static final String[] yesNoOdgovorToServer = { "yes", "no", "" };

	public AnketaHelper(Anketa source)
	{
		this.anketa = source;
	}

	public AnketaHelper(AnketaTemplate anketaTemplate)
	{
		template = anketaTemplate;
		anketa = templateToAnketa(anketaTemplate);

	}

	/**
	 * init() runs before the fields are copied. The question array is assigned by reference, so
	 * answers written into newAnketa.pitanja also change the template's array.
	 */
	private Anketa templateToAnketa(AnketaTemplate anketaTemplate)
	{
		Anketa newAnketa = new Anketa();
		newAnketa.init();

		newAnketa.pitanja = anketaTemplate.pitanja;
		newAnketa.naziv = anketaTemplate.naziv;
		newAnketa.description = anketaTemplate.description;

		return newAnketa;

	}

	/**
	 * Copies only the date, date-time and gps fields; the current questions and answers are kept.
	 */
	public void setAnketa(Anketa source)
	{
		anketa.datum = source.datum;
		anketa.datumVrijeme = source.datumVrijeme;
		anketa.gps = source.gps;
	}

	public static void addSeperator(Activity activity, LinearLayout layoutQuestions)
	{
		// Inflated with attachToRoot false so the parent's layout params apply, then added
		// explicitly.
		View view = activity.getLayoutInflater().inflate(R.layout.title_component_empty, layoutQuestions, false);
		layoutQuestions.addView(view);
	}

	/************************************************************/
	/* Generate Question */
	/************************************************************/

	private static View generateTextQuestion(View view, AnketaQuestion question, int questionIndex,
			TextWatcher watcherTextChanged, QuestionType questionType)
	{
		// Shared by the text-style add* methods: the tag lets fillAnswers find this EditText
		// through tag.layout and store its text at questionIndex.
		TextView title = (TextView) view.findViewById(R.id.questionText);
		title.setText(question.pitanje);

		QuestionItem tag = new QuestionItem();
		tag.id = question.id;
		tag.questionType = questionType;
		tag.questionArrayId = questionIndex;
		tag.isRequired = question.isRequired;
		tag.question = question.pitanje;
		tag.answerData = question.odgovor;
		tag.title = title;

		tag.layout = view;

		EditText text = (EditText) view.findViewById(R.id.answer);

		view.setTag(tag);

		if (question.odgovor != null) {
			text.setText(question.odgovor);
		}

		// The watcher is attached after the prefill above, so the initial setText does not notify
		// it.
		if (watcherTextChanged != null)
			text.addTextChangedListener(watcherTextChanged);

		return view;
	}

	public static View addText(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);

		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.SINGLE_LINE);

		layoutQuestions.addView(view);

		return view;
	}

	public static View addSectionHeader(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions)
	{
		// The section header tag has no id or layout; fillAnswers stores an empty string for this
		// index.
		View view = activity.getLayoutInflater().inflate(R.layout.title_component_section_header, layoutQuestions,
				false);

		TextView tvText = (TextView) view.findViewById(R.id.text);
		tvText.setText(question.pitanje);

		QuestionItem tag = new QuestionItem();
		tag.questionType = QuestionType.SECTION_HEADER;
		tag.questionArrayId = questionIndex;
		tag.question = question.pitanje;
		tag.answerData = "";

		view.setTag(tag);

		layoutQuestions.addView(view);

		return view;
	}

	public static View addTextEmail(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);

		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.SINGLE_LINE);

		EditText text = (EditText) view.findViewById(R.id.answer);

		// Tagged SINGLE_LINE, so fillAnswers stores the raw text; only the keyboard type differs
		// from addText.
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		layoutQuestions.addView(view);
		return view;
	}

	public static View addTextUri(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);

		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.SINGLE_LINE);

		EditText text = (EditText) view.findViewById(R.id.answer);

		// Like the email variant, only the keyboard changes; the answer is read as plain text.
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		layoutQuestions.addView(view);
		return view;
	}

	public static View addNumber(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);

		// INTEGER rows are read by fillAnswers the same way as text, so the stored answer is the
		// typed string.
		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.INTEGER);

		EditText text = (EditText) view.findViewById(R.id.answer);

		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		layoutQuestions.addView(view);
		return view;
	}

	public static View addDecimal(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);

		// Stored as the typed string, not as a parsed number.
		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.DECIMAL);

		EditText text = (EditText) view.findViewById(R.id.answer);

		text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		layoutQuestions.addView(view);

		return view;
	}

   public static View addDate(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged, View.OnTouchListener touchListener)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);
		// generateTextQuestion first fills in the raw ISO answer; the block below replaces it with
		// the system-formatted date.
		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.DATE);
		
		final EditText text = (EditText) view.findViewById(R.id.answer);
		final ImageView ivClear = (ImageView) view.findViewById(R.id.iv_clear_edittext);
		// Clearing empties the field, and fillAnswers then stores null for this question.
		ivClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setText("");
				ivClear.setVisibility(View.GONE);
			}
		});
		if (question.odgovor != null) {
			Date d = DateTimeUtil.fromISODate(question.odgovor);
			text.setText(DateTimeUtil.getSystemDateFromDate(d));
		}

		// With no key listener the text changes only from code, such as the touch listener passed
		// in or the clear icon.
		text.setKeyListener(null);
		text.setOnTouchListener(touchListener);

		layoutQuestions.addView(view);

		return view;
	}

	public static void addProductlist(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, View.OnTouchListener touchListener)
	{
		// Built in code rather than inflated: the title is a separate child with no tag, so
		// fillAnswers skips it and reads only the EditText.
		TextView title = new TextView(activity);
		title.setText(question.pitanje);

		QuestionItem tag = new QuestionItem();

		tag.id = question.id;
		tag.questionType = QuestionType.PRODUCT_LIST;
		tag.questionArrayId = questionIndex;
		tag.isRequired = question.isRequired;
		tag.question = question.pitanje;
		tag.title = title;
		tag.answerData = question.odgovor;

		EditText text = new EditText(activity);
		text.setSingleLine();
		text.setInputType(InputType.TYPE_NULL);

		// The EditText is its own tag.layout. The answer stays as the JSON string in
		// tag.answerData, which fillAnswers copies back unchanged; the field only shows product
		// names.
		tag.layout = text;
		text.setTag(tag);

		if (question.odgovor != null) {
			try {
				text
						.setText(anketaQuestionProductListToString(SPJsonReader
								.parseAnketaQuestionProductArray(question.odgovor)));
			} catch (JSONException e) {
				// On a parse error the field shows nothing, but answerData still holds the
				// original string.
				text.setText("");
			}
		}

		layoutQuestions.addView(title);
		layoutQuestions.addView(text);

		text.setKeyListener(null);
		text.setOnTouchListener(touchListener);
	}

	public static View addPhone(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_text, layoutQuestions, false);
		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.SINGLE_LINE);
		EditText text = (EditText) view.findViewById(R.id.answer);
		
		text.setInputType(InputType.TYPE_CLASS_PHONE);
		layoutQuestions.addView(view);

		return view;
	}

	public static View addDropdown(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, AdapterView.OnItemSelectedListener mSelectedListener)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_spinner, layoutQuestions, false);

		TextView title = (TextView) view.findViewById(R.id.questionText);
		title.setText(question.pitanje);

		QuestionItem tag = new QuestionItem();

		tag.id = question.id;
		tag.questionType = QuestionType.SPINNER;
		tag.questionArrayId = questionIndex;
		tag.isRequired = question.isRequired;
		tag.question = question.pitanje;
		tag.answerData = question.odgovor;
		tag.title = title;
		tag.layout = view;

		Spinner spin = (Spinner) view.findViewById(R.id.answer_spinner);

		String[] sss = new String[1];
		sss[0] = question.odgovor;

		ArrayAdapter<String> adapter;

		// Without options the only item is the stored answer, which may be null.
		if (question.options == null) {
			adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, sss);
		} else {
			adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, question.options);
		}

		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		spin.setAdapter(adapter);

		// The same tag is set on the spinner as well, so a listener handed the spinner reaches the
		// same QuestionItem.
		view.setTag(tag);
		spin.setTag(tag);

		if (question.odgovor != null) {
			int n = 0;
			// Finds the first item equal to the answer after trimming both. For example, options
			// {"...", "A", "B"} and answer " B" give n = 2.
			for (int j = 0; j < adapter.getCount(); j++) {
				if (question.odgovor.trim().equals(adapter.getItem(j).trim())) {
					n = j;
					break;
				}
			}
			// n stays 0 both when nothing matches and when item 0 matches; the spinner already
			// starts at position 0, so no call is needed.
			if (n > 0)
				spin.setSelection(n);
		}

		if (mSelectedListener != null) {
			spin.setOnItemSelectedListener(mSelectedListener);
		}

		layoutQuestions.addView(view);

		return view;
	}
	
	public static View addYesNoToggle(AnketaQuestion question, int questionIndex,
			Activity activity, LinearLayout layoutQuestions, ToggleButton.OnValueChangedListener mOnValueChange) {
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_yes_no_toggle, layoutQuestions,
				false);

		TextView title = (TextView) view.findViewById(R.id.questionText);
		title.setText(question.pitanje);

		QuestionItem tag = new QuestionItem();
		tag.id = question.id;
		tag.questionType = QuestionType.YESNO;
		tag.questionArrayId = questionIndex;
		tag.isRequired = question.isRequired;
		tag.question = question.pitanje;
		tag.answerData = question.odgovor;
		tag.title = title;
		tag.layout = view;

		ThreeStateToggleButton tstb = (ThreeStateToggleButton) view.findViewById(R.id.answer_three_state_button);
		
		tstb.setOnValueChangedListener(mOnValueChange);

		if (question.odgovor != null) {
			// A null answer is passed as "", which maps to state 2, the no-answer state.
			setThreeStateToggleButtonState(tstb, question.odgovor);
		}
		else {

			setThreeStateToggleButtonState(tstb, "");
		}

		view.setTag(tag);
		layoutQuestions.addView(view);

		return view;
	}

	public static boolean checkIfSelectTypeIsYesNoToggle(String[] stringArray) {

		int foundCount = 0;

		// Needs at least three non-null entries; later entries are ignored. Each entry is only
		// checked against the set, so {"yes", "yes", "yes"} also returns true.
		for (int i = 0; i < 3; i++) {
			if (stringArray[i].equals("...") | stringArray[i].equals("yes") | stringArray[i].equals("no"))
				foundCount++;
		}

		return (foundCount == 3);
	}

	
	public static View addTextArea(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, TextWatcher watcherTextChanged)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.form_question_textarea, layoutQuestions, false);
		// MULTI_LINE is read back by fillAnswers like single-line text.
		view = generateTextQuestion(view, question, questionIndex, watcherTextChanged, QuestionType.MULTI_LINE);

		layoutQuestions.addView(view);
		return view;
	}

	public static View addPhoto(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, View.OnClickListener listener)
	{
		// Passes null for both the clear listener and the downloader, so remote photos are not
		// fetched.
		return addPhoto(question, questionIndex, activity, layoutQuestions, listener, null, null);
	}

	public static View addPhoto(AnketaQuestion question, int questionIndex, Activity activity,
			LinearLayout layoutQuestions, View.OnClickListener listener, View.OnClickListener clearListener,
			final ImageDownloader downloader)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		View view = inflator.inflate(R.layout.form_question_photo, layoutQuestions, false);

		TextView title = (TextView) view.findViewById(R.id.questionText);
		title.setText(question.pitanje);

		QuestionItem tag = new QuestionItem();
		tag.id = question.id;
		tag.questionType = QuestionType.PHOTO;
		tag.questionArrayId = questionIndex;
		tag.isRequired = question.isRequired;
		tag.question = question.pitanje;
		tag.title = title;
		tag.answerData = question.odgovor;
		tag.layout = view;

		view.setTag(tag);

		ImageView answer = (ImageView) view.findViewById(R.id.answer);
		// The image, the clear icon and the take button all share the row's tag, so their
		// listeners see the same answerData that fillAnswers later copies.
		answer.setTag(tag);

		ImageView clear = (ImageView) view.findViewById(R.id.clear);
		clear.setOnClickListener(clearListener);
		clear.setTag(tag);

		TextView take = (TextView) view.findViewById(R.id.button);
		take.setOnClickListener(listener);
		take.setTag(tag);

		answer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is read at click time, so the photo id sent is the current answerData,
				// not the one present when the row was built. Any failure to start the activity
				// goes to the app exception handler.
				QuestionItem tag = (QuestionItem) v.getTag();
				Intent intent = new Intent("com.brabetix.android.PHOTO_REVIEW");
				intent.putExtra("PhotoId", tag.answerData);
				intent.putExtra("QuestionText", tag.question);

				try {
					v.getContext().startActivity(intent);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
		});

		// A stored answer is looked up as a Foto id. A readable local file is decoded into a
		// 120×120 thumbnail; otherwise, with a URL and a downloader, a placeholder is shown and
		// the image is downloaded into the answer view. An unknown id gives the empty state.
		if (!StringUtil.isNullOrEmpty(question.odgovor))
		{
			Foto foto = Application.getDbHandler().getFoto(null, question.odgovor);
			if (foto != null && !StringUtil.isNullOrEmpty(foto.filePath) && FileHelper.isFileAvailable(foto.filePath))
			{
				Bitmap bitmap = CameraHelper.loadBitmapFromUri(foto.filePath, 120, 120);

				showPicture(view, bitmap);
			} 
			else if (foto != null && !StringUtil.isNullOrEmpty(foto.fileUrl) && downloader != null) 
			{

				// The target size is set on the shared downloader before download is called.
				downloader.width = 120;
				downloader.height = 120;

				showPicture(view, ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.photos_green)).getBitmap());

				downloader.download(foto.fileUrl, answer, activity, ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.photos_green)).getBitmap(), false);

			} 
			else if (foto == null) 
			{
				showPicture(view, null);
			}

		} 
		else 
		{
			showPicture(view, null);
		}

		layoutQuestions.addView(view);

		return view;
	}

	/**
	 * A null bitmap gives the empty state: the image, clear icon and divider are hidden and the
	 * button asks to take a picture. Any bitmap shows them and switches the button to retake.
	 */
	public static void showPicture(View layout, Bitmap bitmap) {
		if (bitmap == null) {
			ImageView answer = (ImageView) layout.findViewById(R.id.answer);
			answer.setImageDrawable(null);
			answer.setVisibility(View.GONE);
			ViewHelper.setVisibility(layout, R.id.clear, View.GONE);
			ViewHelper.setVisibility(layout, R.id.divider2, View.GONE);
			ViewHelper.setText(layout, R.id.button, layout.getContext().getString(R.string.visit_take_picture));
		} else {
			ImageView answer = (ImageView) layout.findViewById(R.id.answer);
			answer.setImageBitmap(bitmap);
			answer.setVisibility(View.VISIBLE);
			ViewHelper.setVisibility(layout, R.id.clear, View.VISIBLE);
			ViewHelper.setVisibility(layout, R.id.divider2, View.VISIBLE);
			ViewHelper.setText(layout, R.id.button, layout.getContext().getString(R.string.visit_retake_picture));
		}
	}

	/**
	 * Mutates and returns to. Only non-empty answers are copied, matched on question text ignoring
	 * case; if several sources match, the last one wins. For example, from {"Name": "Ana"} and to
	 * {"name": null} gives to "name" = "Ana".
	 */
	public static AnketaQuestion[] fillAnketaPitanjaOdgovor(AnketaQuestion[] from, AnketaQuestion[] to)
	{
		if (to == null)
			return to;
		if (from == null)
			return to;

		for (AnketaQuestion aqT : to) {
			for (AnketaQuestion aqF : from) {
				if (StringUtil.isNullOrEmpty(aqF.odgovor))
					continue;
				if (aqT.pitanje.equalsIgnoreCase(aqF.pitanje)) {
					aqT.odgovor = aqF.odgovor;
				}
			}
		}

		return to;
	}

	public static ThreeStateToggleButton setThreeStateToggleButtonState(ThreeStateToggleButton tstb, 
			String odgovor) {

		// "yes" gives 0, "no" gives 1 and any other string, including "", gives 2. odgovor must
		// not be null.
		if(odgovor.equals(yesNoOdgovorToServer[0]))
			tstb.setValue(0);		
			
		else if (odgovor.equals(yesNoOdgovorToServer[1]))
			tstb.setValue(1);
		else
			tstb.setValue(2);
		
		return tstb;

	}

	public static String getThreeStateToggleButtonState(
			ThreeStateToggleButton tstb) {

		// Reverses setThreeStateToggleButtonState through the same array, so any value other than
		// 0 or 1 reads back as "".
		return (tstb.getValue() == 0 ? yesNoOdgovorToServer[0]
				: (tstb.getValue() == 1 ? yesNoOdgovorToServer[1]
						: yesNoOdgovorToServer[2]));

	}

	/**
	 * Returns true for a null array, and false once any question counts as answered. Null answers
	 * are skipped. A select counts only when its value is neither "..." nor "". For example, a
	 * select "..." plus a yesNo "" gives true.
	 */
	public static boolean checkFormIsEmpty(AnketaQuestion[] anketaQuestions) {

		boolean result = true;

		if (anketaQuestions == null)
			return result;

		for (AnketaQuestion q : anketaQuestions) {
			if (q.odgovor != null) {

				// Covers yesNo too, since yesNo is not select; the yesNo check below gives the
				// same result for it.
				if (!StringUtil.isNullOrEmpty(q.odgovor)
						&& q.type != AnketaQuestionEnum.select)
					result = false;

				if (!(q.odgovor.equals("...") || q.odgovor.equals(""))
						&& q.type == AnketaQuestionEnum.select)
					result = false;

				if (!q.odgovor.equals(AnketaHelper.yesNoOdgovorToServer[2])
						&& (q.type == AnketaQuestionEnum.yesNo))
					result = false;

			}

		}

		return result;

	}

	public static void disableInput(LinearLayout layoutQuestions) {

		// Only direct children are checked; children without a tag are skipped.
		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i)
					.getTag();

			// Photo rows stay viewable; only their take and clear controls are hidden.
			if (tag != null && tag.questionType != QuestionType.PHOTO) {
				ViewHelper.deepEnabled(tag.layout, false, 3);
			} else if (tag != null && tag.questionType == QuestionType.PHOTO) {
				ViewHelper.setVisibility(tag.layout, R.id.button, View.GONE);
				ViewHelper.setVisibility(tag.layout, R.id.clear, View.GONE);
			}
		}
	}

	/**
	 * Mutates and returns the same array, writing to index tag.questionArrayId for each tagged
	 * direct child. Questions with no row keep their previous answer.
	 */
	public static AnketaQuestion[] fillAnswers(AnketaQuestion[] anketaQuestions, LinearLayout layoutQuestions) {
		if (anketaQuestions == null)
			return null;

		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			// instanceof is also false for a null tag, so untagged children such as product-list
			// titles are skipped here.
			if (!(layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem))
				continue;

			QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();

			if (tag == null)
				continue;

			if (tag.questionType == QuestionType.SINGLE_LINE || tag.questionType == QuestionType.MULTI_LINE
					|| tag.questionType == QuestionType.DECIMAL || tag.questionType == QuestionType.INTEGER) {
				EditText text = (EditText) tag.layout.findViewById(R.id.answer);

				anketaQuestions[tag.questionArrayId].odgovor = text.getText().toString();

			} else if (tag.questionType == QuestionType.SPINNER) {
				Spinner spin = (Spinner) tag.layout.findViewById(R.id.answer_spinner);
				// With no selection the first item is stored.
				if (spin.getSelectedItemPosition() != -1) {
					anketaQuestions[tag.questionArrayId].odgovor = spin.getSelectedItem().toString();
				} else {
					anketaQuestions[tag.questionArrayId].odgovor = spin.getItemAtPosition(0).toString();
				}
			} else if (tag.questionType == QuestionType.YESNO) {
				ThreeStateToggleButton tstb = (ThreeStateToggleButton) tag.layout
						.findViewById(R.id.answer_three_state_button);

					anketaQuestions[tag.questionArrayId].odgovor = String
							.valueOf(AnketaHelper
									.getThreeStateToggleButtonState(tstb));
				

			} else if (tag.questionType == QuestionType.PHOTO) {
				anketaQuestions[tag.questionArrayId].odgovor = tag.answerData;
			} else if (tag.questionType == QuestionType.PRODUCT_LIST) {

				anketaQuestions[tag.questionArrayId].odgovor = tag.answerData;

			} else if (tag.questionType == QuestionType.DATE) {
				// The shown system-format date is parsed back and stored as ISO. An empty field
				// stores null.
				EditText text = (EditText) tag.layout.findViewById(R.id.answer);
				String date = text.getText().toString();
				if (!StringUtil.isNullOrEmpty(date)) {
					anketaQuestions[tag.questionArrayId].odgovor = DateTimeUtil.toISODate(DateTimeUtil
							.getDateFromString(date));
				} else {
					anketaQuestions[tag.questionArrayId].odgovor = null;
				}

			} else if (tag.questionType == QuestionType.SECTION_HEADER) {
				// Section headers always get an empty answer.
				anketaQuestions[tag.questionArrayId].odgovor = "";
			}
		}

		return anketaQuestions;
	}

	/**
	 * Every target answer is cleared first, so unmatched questions end as null and a null from
	 * clears them all. A match needs trimmed, case-sensitive equal text and the same type; the
	 * last match wins, and empty or null source answers are copied as well.
	 */
	public static AnketaQuestion[] copyAnketaAnswersByNameType(AnketaQuestion[] from, AnketaQuestion[] to)
	{
		if (to == null)
			return to;

		for (AnketaQuestion aqT : to) {
			aqT.odgovor = null;
			if (from == null) {
				continue;
			}

			for (AnketaQuestion aqF : from) {
				if (aqT.pitanje.trim().equals(aqF.pitanje.trim()) && aqT.type == aqF.type) {
					aqT.odgovor = aqF.odgovor;
				}
			}
		}
		return to;
	}

	/**
	 * Same as copyAnketaAnswersByNameType but ignores the question type, so questions with the
	 * same text and different types share an answer.
	 */
	public static AnketaQuestion[] copyAnketaAnswersByName(AnketaQuestion[] from, AnketaQuestion[] to) {
		if (to == null)
			return to;

		for (AnketaQuestion aqT : to) {
			aqT.odgovor = null;
			if (from == null) {
				continue;
			}

			for (AnketaQuestion aqF : from) {
				if (aqT.pitanje.trim().equals(aqF.pitanje.trim())) {
					aqT.odgovor = aqF.odgovor;
				}
			}
		}
		return to;
	}

	/**
	 * Matches on id with equals, so each target id must be non-null; the last match wins and
	 * unmatched answers end null.
	 */
	public static AnketaQuestion[] copyAnketaAnswersById(AnketaQuestion[] from, AnketaQuestion[] to) {
		if (to == null)
			return to;

		for (AnketaQuestion aqT : to) {
			aqT.odgovor = null;
			if (from == null) {
				continue;
			}

			for (AnketaQuestion aqF : from) {
				if (aqT.id.equals(aqF.id)) {
					aqT.odgovor = aqF.odgovor;
				}
			}
		}
		return to;
	}

	/**
	 * Joins the names with ", ", for example {"Milk", "Bread"} gives "Milk, Bread". "First item"
	 * is tested as the result still being empty, so a leading empty name gets no separator after
	 * it.
	 */
	public static String anketaQuestionProductListToString(BasicListView[] products) {
		String result = "";

		for (BasicListView p : products) {
			result += (result.equals("") ? p.naziv : ", " + p.naziv);
		}

		return result;
	}

	/**
	 * Same join as the array overload, for a list.
	 */
	public static String anketaQuestionProductListToString(ArrayList<BasicListView> products) {
		String result = "";

		for (BasicListView p : products) {
			result += (result.equals("") ? p.naziv : ", " + p.naziv);
		}

		return result;
	}
}
