/*
 * Lets the user email a saved order, price scan or form, or a summary report for a date range, to
 * recipients picked as address tokens. onCreate reads its settings from saved state or intent
 * extras, builds address suggestions from the location contact and extra-info answers, and
 * prefills recipients saved earlier. A status bar shows whether the activity itself was submitted;
 * local broadcasts update it and a tap on it retries the write sync. The send menu item checks
 * status and network, joins the tokens into comma-separated strings, and starts SendEmailToServer.
 * It then saves the recipients and finishes without waiting for the server. onResume registers the
 * broadcast receiver and onPause unregisters it, and the busy notification posted under
 * NOTIFICATION is cancelled both when the task ends and in onDestroy.
 */
package com.brabetix.android.ui.emailing;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Email;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.SavedEmails;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.AnketaHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.NotificationHelper;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all screen state in fields, so the listener fields below can only be used once onCreate
 * has assigned the views and foundEmails.
 */
public class EmailingActivity extends Activity {
	
	/**
	 * Values of the "ActivityTypeEmail" extra; sendMailsToServer maps them to Email.ActivityType,
	 * and getStatusOfActivity uses them to choose which record to load.
	 */
	public static final int FROM_PURCHASE_ORDER = 1;
	public static final int FROM_PRICE_SCAN = 2;
	public static final int FROM_FORM = 3;
	public static final int FROM_SUMMARY = 4;
	
	/**
	 * Values stored under the "EmailComesFromEmail" key, which onCreate also compares with
	 * FROM_SUMMARY (4), so that key carries 1, 2 or 4.
	 */
	public static final int FROM_CREATING_ACTIVITY = 1;
	public static final int FROM_HISTORY = 2;
	
	private static final int MENU_SAVE = 1;
	private RelativeLayout rlSubmitingActivity;
	private TextView tvSubmitingActivity;
	private EditText etEmailSubject;
	private EditText etEmailText;
	private ContactsCompletionView emailCompleteTextView;
	private ContactsCompletionView emailCcCompleteTextView;
	private BroadcastReceiver mReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	private NotificationManager mNM;
	/**
	 * Suggestion pool shared by both adapters and checked by the token listeners; in summary mode
	 * it stays empty.
	 */
	private ArrayList<ClientEmail> foundEmails;
		
	private String locationId;
	private String fromDate;
	private String toDate;
	private String activityTemplateName = "";
	private String activityRowID;
	private int activityType;
	private boolean comesFromHistory;
	private boolean comesFromSummary;
	/**
	 * Replaced by the "ThemeId" extra; a missing key makes Bundle.getInt return 0, which
	 * setActionBarColor matches to no theme.
	 */
	private int themeId = R.style.Theme_Turqouise;
	
	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// Saved state takes precedence over the intent so a recreated activity keeps the same
		// values; the keys must match those written in onSaveInstanceState.
		if(savedInstanceState != null) {
			locationId = savedInstanceState.getString("LokacijaId");
			activityRowID = savedInstanceState.getString("EmailActivityId");
			activityType = savedInstanceState.getInt("ActivityTypeEmail"); // 1-for purhcase Order, 2-for Price Scan, 3-for form, 4-for summary
			// Both flags come from the same int, so at most one of comesFromHistory and
			// comesFromSummary is true.
			comesFromHistory = (FROM_HISTORY == savedInstanceState.getInt("EmailComesFromEmail")); //if activity comes from history view incoming 2 else 1
			activityTemplateName = savedInstanceState.getString("EmailActivityTemplateName");
			themeId = savedInstanceState.getInt("ThemeId");
			comesFromSummary = (FROM_SUMMARY == savedInstanceState.getInt("EmailComesFromEmail"));
			fromDate = savedInstanceState.getString("EmailActivityFromDate");
			toDate = savedInstanceState.getString("EmailActivityToDate");
		} else {
			Bundle b = getIntent().getExtras();
			if(b != null) {
				locationId = b.getString("LokacijaId");
				activityRowID = b.getString("EmailActivityId");
				activityType = b.getInt("ActivityTypeEmail"); // 1-for purhcase Order, 2-for Price Scan, 3-for form, 4-for summary
				comesFromHistory = (FROM_HISTORY == b.getInt("EmailComesFromEmail")); //if activity comes from history view incoming 2 else 1
				activityTemplateName = b.getString("EmailActivityTemplateName");
				themeId = b.getInt("ThemeId");
				comesFromSummary = (FROM_SUMMARY == b.getInt("EmailComesFromEmail"));
				fromDate = b.getString("EmailActivityFromDate");
				toDate = b.getString("EmailActivityToDate");
			}
		}

		setActionBarColor(themeId);
				
		setContentView(R.layout.emailing_activity);
		
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.emailing_activity_title);
		
		etEmailSubject = (EditText)findViewById(R.id.etEmailSubject);
		etEmailText = (EditText)findViewById(R.id.etEmailText);
		tvSubmitingActivity = (TextView)findViewById(R.id.tvSubmiting);
		rlSubmitingActivity = (RelativeLayout)findViewById(R.id.rlSubmitingActivity);
		
		emailCompleteTextView = (ContactsCompletionView)findViewById(R.id.ccv_email_complete);
		emailCcCompleteTextView = (ContactsCompletionView)findViewById(R.id.ccv_cc_email_complete);
		
		// Each field accepts repeated addresses and offers suggestions after the first typed
		// character.
		emailCompleteTextView.allowDuplicates(true);
		emailCcCompleteTextView.allowDuplicates(true);
		
		emailCompleteTextView.setThreshold(1);
		emailCcCompleteTextView.setThreshold(1);
		
		emailCompleteTextView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		emailCcCompleteTextView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		
		// The To and Cc fields get separate listeners because each removes rejected tokens from
		// its own field.
		emailCompleteTextView.setTokenListener(toTokenListener);
		emailCcCompleteTextView.setTokenListener(ccTokenListener);
		
		//show keyboard immediately on activity start
		emailCompleteTextView.requestFocus();
		
		emailCompleteTextView.setSingleLine(false);
		emailCcCompleteTextView.setSingleLine(false);
		
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		FilteredArrayAdapter<ClientEmail> clientEmailsAdapter;
		if(!comesFromSummary){
			Lokacija lokacija = Lokacija.get(Application.getDbHandler(), locationId);

			SpDbHelper dbHandler = Application.getDbHandler();
			// The extra-info templates are loaded even when hasExtraInfo later returns false; they
			// are only read inside that check.
			ArrayList<AnketaTransakcijaListView> data = dbHandler.getAnketaTemplateArrayList2(lokacija.id, AnketaTipEnum.extraInfo);

			String customFieldsString = "";
			if(!StringUtil.isNullOrEmpty(lokacija.kontakt.email))
				customFieldsString = lokacija.kontakt.email+" ";

			if(hasExtraInfo()) {
				for(AnketaTransakcijaListView al : data) {
					// Answers from pitanja2 are copied into pitanja first, so odgovor holds the
					// stored answer when it is read below.
					al.pitanja = AnketaHelper.copyAnketaAnswersById(al.pitanja2, al.pitanja);

					if(al.pitanja != null && al.pitanja.length > 0) {
						for(int i=0; i<al.pitanja.length; i++) {
							AnketaQuestion aq = al.pitanja[i];
							// Only free-text and select answers are scanned; other question types
							// are ignored.
							if (aq.type == AnketaQuestionEnum.text || aq.type == AnketaQuestionEnum.textarea || aq.type == AnketaQuestionEnum.select) {
								customFieldsString += aq.odgovor + " ";
							}
						}
					}
				}
			}

			Pattern pattern  = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
			Matcher matcher = pattern.matcher(customFieldsString);
			foundEmails = new ArrayList<>();
			while (matcher.find()){
				foundEmails.add(new ClientEmail(matcher.group(0)));
			}

			clientEmailsAdapter = new FilteredArrayAdapter<ClientEmail>(this, R.layout.emailing_dropdown_item_style, R.id.emailing_token_item_text, foundEmails) {
				@Override
				protected boolean keepObject(ClientEmail obj, String mask) {
					mask = mask.toLowerCase(Application.getLocale());
					return obj.getEmail().toLowerCase(Application.getLocale()).startsWith(mask);
				}
			};

			SavedEmails se = SavedEmails.get(Application.getDbHandler(), locationId, String.valueOf(activityType));
			if (se != null) {
				if (se.recipients != null) {
					StringTokenizer recipientsToken = new StringTokenizer(se.recipients, ",");
					while (recipientsToken.hasMoreTokens()) {
						emailCompleteTextView.addObject(new ClientEmail(recipientsToken.nextToken()));
					}
				}

				if (se.recipientsCc != null) {
					StringTokenizer recipientsCcToken = new StringTokenizer(se.recipientsCc, ",");
					while (recipientsCcToken.hasMoreTokens()) {
						emailCcCompleteTextView.addObject(new ClientEmail(recipientsCcToken.nextToken()));
					}
				}
			}

			// A tap opens the suggestion list without any typing.
			emailCompleteTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailCompleteTextView.showDropDown();
				}
			});
			emailCcCompleteTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailCcCompleteTextView.showDropDown();
				}
			});
			// The bar retries the sync when tapped, but it stays disabled until
			// setSubmitingTextFail enables it. When opened from history the bar is hidden instead.
			rlSubmitingActivity.setOnClickListener(trySendAgainListener);
			if (!comesFromHistory) {
				rlSubmitingActivity.setBackgroundResource(R.drawable.email_activity_status_submit_shape);
				tvSubmitingActivity.setText(getString(R.string.email_activity_submitting) + " " + getCurrentActivityTypeString() + "...");
				rlSubmitingActivity.setEnabled(false);
			} else {
				rlSubmitingActivity.setVisibility(View.INVISIBLE);
			}

			// The subject reads "<template name> <at-string> <location name>".
			etEmailSubject.setText(getCurrentActivityTypeString() + " " + getString(R.string.email_subject_at) + " " + lokacija.naziv);

			//Check for network connection and set text accordingly
			if (!CommonFunctions.isNetworkAvailable(getApplicationContext())) {
				setSubmitingTextFail();
			}
		}
		else{
			// Summary mode has no status bar and an empty suggestion pool, and its subject is
			// "<header> fromDate - toDate".
			rlSubmitingActivity.setVisibility(View.INVISIBLE);

			foundEmails = new ArrayList<ClientEmail>();
			clientEmailsAdapter = new FilteredArrayAdapter<ClientEmail>(this, R.layout.emailing_dropdown_item_style, R.id.emailing_token_item_text, foundEmails) {
				@Override
				protected boolean keepObject(ClientEmail obj, String mask) {
					mask = mask.toLowerCase(Application.getLocale());
					return obj.getEmail().toLowerCase(Application.getLocale()).startsWith(mask);
				}
			};

			etEmailSubject.setText(getString(R.string.tab_document_header) + " " + fromDate + " - " + toDate);
		}
		
		// Both fields use the same adapter, so To and Cc offer identical suggestions.
		emailCompleteTextView.setAdapter(clientEmailsAdapter);
		emailCcCompleteTextView.setAdapter(clientEmailsAdapter);
		
		emailCompleteTextView.setOnFocusChangeListener(emailCompleteFocusListener);
		emailCcCompleteTextView.setOnFocusChangeListener(emailCompleteFocusListener);
		
		// Any touch on the root layout hides the keyboard.
		findViewById(R.id.rl_emailing_activity).setOnTouchListener(touchOutsideOfInputting);
	}

	private boolean hasEmailAtCurrentClient(String email) {
		for(ClientEmail ce : foundEmails) {
			if(email.equals(ce.getEmail()))
				return true;
		}
		return false;
	}

	/**
	 * Appends a space at the cursor whenever a recipient field loses focus; sendMailsToServer does
	 * the same before it reads the tokens.
	 */
	private final View.OnFocusChangeListener emailCompleteFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean b) {
			ContactsCompletionView ccv = (ContactsCompletionView)view;
			if (!b) {
				ccv.getText().insert(ccv.getSelectionEnd(), " ");
			}
		}
	};
	
	private final View.OnTouchListener touchOutsideOfInputting = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//Hide softkeyboard under any touch event
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null when no view has focus. Returning false leaves the touch
			// unconsumed, so other handlers still receive it.
			if(getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			return false;
		}
	};
	
	private final View.OnClickListener trySendAgainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starts the write sync again; the outcome arrives later as the UPDATE broadcast
			// handled in setUpBrodcastReceivers.
			ServiceStarter s = new ServiceStarter(EmailingActivity.this);
			s.startWriteSync();
			tvSubmitingActivity.setText(getString(R.string.email_activity_submitting) + " " + getCurrentActivityTypeString() + "...");
		}
	};
	
	/**
	 * When custom emails are disabled, any token that is not in foundEmails is removed as soon as
	 * it is added and a toast explains why. In summary mode foundEmails is empty, so every token
	 * is rejected in that setting.
	 */
	private final TokenCompleteTextView.TokenListener toTokenListener = new TokenCompleteTextView.TokenListener() {
		@Override
		public void onTokenAdded(Object o) {
			if (!hasInputingCustomEmails()) {
				ClientEmail ce = (ClientEmail)o;
				if(!hasEmailAtCurrentClient(ce.getEmail())) {
					emailCompleteTextView.removeObject(o);
					Toast.makeText(getApplicationContext(), getString(R.string.email_custom_mails_disabled), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onTokenRemoved(Object o) {}
	};
	
	private final TokenCompleteTextView.TokenListener ccTokenListener = new TokenCompleteTextView.TokenListener() {
		@Override
		public void onTokenAdded(Object o) {
			if (!hasInputingCustomEmails()) {
				ClientEmail ce = (ClientEmail)o;
				if(!hasEmailAtCurrentClient(ce.getEmail())) {
					emailCcCompleteTextView.removeObject(o);
					Toast.makeText(getApplicationContext(), getString(R.string.email_custom_mails_disabled), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onTokenRemoved(Object o) {}
	};
	
	/**
	 * Sends the email off the UI thread; the Integer result is a status code that onPostExecute
	 * maps to a toast and, outside summary mode, an error notification.
	 */
	private class SendEmailToServer extends AsyncTask<Email, Void, Integer> {
		Email email;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears any earlier error notification and posts the busy notification that
			// onPostExecute later cancels.
			mNM.cancel(NotificationHelper.NOTIFICATION_ERROR);
			showNotification();
			Toast.makeText(getApplicationContext(), getString(R.string.email_sending), Toast.LENGTH_SHORT).show();
		}

	    @Override
	    protected Integer doInBackground(Email... emails) {
	    	email = emails[0];
    		int result;

	    	// Without a network the server is not called and the result is 2, which onPostExecute
	    	// handles in its final branch.
	    	if(ServiceStarter.isNetworkAvailable(getApplicationContext())) {
				if(comesFromSummary)
					result = AppController.serverSendSummaryReport(getApplicationContext(), Application.getAppConfig(), Application.getDbHandler(), email);
		    	else
					result = AppController.ServerSendEmail(getApplicationContext(), Application.getAppConfig(), Application.getDbHandler(), email);
			} else
				result = 2;

	    	return result;
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// sendMailsToServer calls finish right after execute, so this normally runs while the
			// activity is finishing or already destroyed.
			mNM.cancel(NotificationHelper.NOTIFICATION);

			// Summary sends distinguish only success (0) from anything else, and raise no error
			// notification.
			if(comesFromSummary) {
				if (result == 0)
					Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_success), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_unknown), Toast.LENGTH_SHORT).show();
			} else if (result == 0) {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_success), Toast.LENGTH_SHORT).show();
	    	} else if (result == -1) {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_unknown), Toast.LENGTH_SHORT).show();
				NotificationHelper.errorInSyncNotification(EmailingActivity.this, mNM, -1);
	    	} else if (result == -2) {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_no_mail), Toast.LENGTH_SHORT).show();
				NotificationHelper.errorInSyncNotification(EmailingActivity.this, mNM, -2);
	    	} else if (result == -3) {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_no_template), Toast.LENGTH_SHORT).show();
				NotificationHelper.errorInSyncNotification(EmailingActivity.this, mNM, -3);
	    	} else if (result == -4) {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_no_activity), Toast.LENGTH_SHORT).show();
				NotificationHelper.errorInSyncNotification(EmailingActivity.this, mNM, -4);
	    	} else if (result == -5) {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_activity_unknown_ac_table), Toast.LENGTH_SHORT).show();
				NotificationHelper.errorInSyncNotification(EmailingActivity.this, mNM, -5);
	    	} else {
	    		Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_unknown), Toast.LENGTH_SHORT).show();
				NotificationHelper.errorInSyncNotification(EmailingActivity.this, mNM, 2);
	    	}
	    }
    }
	
	@Override
	protected void onResume () {
		super.onResume();
		// A new receiver is created and registered on every resume, and onPause unregisters it.
		setUpBrodcastReceivers();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Depends on onResume having set mLocalBroadcastManager and mReceiver.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onDestroy() {
		//cancel ticker notification if is showing on activity destroy
		mNM.cancel(NotificationHelper.NOTIFICATION);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("LokacijaId", locationId);
		outState.putString("EmailActivityId", activityRowID);
		outState.putInt("ActivityTypeEmail", activityType);
		// The history flag is checked first, and the result is written back under the extra's key,
		// so onCreate restores the same flags after recreation.
		outState.putInt("EmailComesFromEmail", comesFromHistory ? FROM_HISTORY : (comesFromSummary ? FROM_SUMMARY : FROM_CREATING_ACTIVITY));
		outState.putString("EmailActivityTemplateName", activityTemplateName);
		outState.putInt("ThemeId", themeId);
		outState.putString("EmailActivityFromDate", fromDate);
		outState.putString("EmailActivityToDate", toDate);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send action reuses the MENU_SAVE id that onOptionsItemSelected dispatches on.
		MenuItem itemEmailSend = menu.add(0, MENU_SAVE, 0, getString(R.string.email_send_action));
		itemEmailSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			// Up navigation closes the screen without sending or saving recipients.
			case android.R.id.home:
				finish();
				break;
			case MENU_SAVE:
				sendMailsToServer();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private void sendMailsToServer() {
		// Appends a space to both fields at the cursor before their tokens are read.
		emailCompleteTextView.getText().insert(emailCompleteTextView.getSelectionEnd(), " ");
		emailCcCompleteTextView.getText().insert(emailCcCompleteTextView.getSelectionEnd(), " ");
		// Summary mode skips the status check; every other mode requires getStatusOfActivity to
		// return true.
		if (getStatusOfActivity(activityRowID) || comesFromSummary) {
			if (CommonFunctions.isNetworkAvailable(getApplicationContext())) {

				List<ClientEmail> choosenEmailsList = getMailsFromTo();
				List<ClientEmail> choosenCcEmailsList = getMailsFromCc();

				// Only To must be non-empty; Cc may be empty and is then sent as "".
				if (choosenEmailsList.size() != 0) {
					//Get Email TO addresses
					String sendTo = "";
					for (ClientEmail ce : choosenEmailsList) {
						sendTo = sendTo + ce.getEmail() + ",";
					}

					//Get Email Cc addresses
					String sendCc = "";
					for (ClientEmail ce : choosenCcEmailsList) {
						sendCc = sendCc + ce.getEmail() + ",";
					}

					if (!sendTo.equals(""))
						sendTo = sendTo.substring(0, sendTo.length() - 1);

					if (!sendCc.equals(""))
						sendCc = sendCc.substring(0, sendCc.length() - 1);

					String emailSubject = etEmailSubject.getText().toString();
					String emailText = etEmailText.getText().toString();

					Email email = new Email();
					email.init();
					email.choosenEmails = sendTo;
					email.choosenCcEmails = sendCc;
					email.subject = emailSubject;
					email.body = emailText;
					email.activityRowID = activityRowID;
					// The email id mirrors activityRowID.
					email.id = email.activityRowID;

					// Only summary emails carry a date range; the stored date strings are parsed
					// and re-emitted in ISO form.
					if (activityType == FROM_PURCHASE_ORDER) {
						email.activityType = Email.ActivityType.order;
					} else if (activityType == FROM_PRICE_SCAN) {
						email.activityType = Email.ActivityType.priceScan;
					} else if (activityType == FROM_FORM) {
						email.activityType = Email.ActivityType.form;
					} else if (activityType == FROM_SUMMARY) {
						email.activityType = Email.ActivityType.summaryReport;
						email.fromDate = DateTimeUtil.toISODateTime(DateTimeUtil.getDateFromString(fromDate));
						email.toDate = DateTimeUtil.toISODateTime(DateTimeUtil.getDateFromString(toDate));
					}

					// The task is started before the recipients are saved and the screen finishes;
					// nothing waits for the server result.
					new SendEmailToServer().execute(email);

					// Saves the same comma-separated strings that onCreate tokenizes on the next
					// visit for this location and activity type.
					SavedEmails se = new SavedEmails(locationId, String.valueOf(activityType), sendTo, sendCc);
					se.save(Application.getDbHandler());

					finish();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.email_error_no_to_specified), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.visit_no_internet_connection), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.email_server_response_no_activity), Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<ClientEmail> getMailsFromTo() {
		// The library returns untyped objects, so the list is cast to ClientEmail without a check.
		return (List) emailCompleteTextView.getObjects();
	}
	
	@SuppressWarnings("unchecked")
	private List<ClientEmail> getMailsFromCc() {
		return (List) emailCcCompleteTextView.getObjects();
	}
	
	/**
	 * Reads the "defaults" dictionary; only a value of 1 enables scanning extra-info answers for
	 * addresses.
	 */
	private boolean hasExtraInfo() {
		SpDbHelper dbHandler = Application.getDbHandler();
		CDefaults defaults = (CDefaults) dbHandler.getAppDictionary("defaults");
		return (defaults.koristiCustomClientInfo == 1);
	}
	
	/**
	 * When this is false, the token listeners accept only addresses found in foundEmails.
	 */
	private boolean hasInputingCustomEmails() {
		return ConfigHelper.isCustomEmailsEnabled();
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification() {
		CharSequence tickerText = getText(R.string.main_busy_server_message);
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.main_busy_server);
		CharSequence contentText = getText(R.string.main_busy_server_message);
		Intent notificationIntent = new Intent();
		// The content intent wraps an empty Intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification notification = NotificationHelper.build(new Notification.Builder(context)
				.setSmallIcon(NotificationHelper.getSyncIconResource())
				.setTicker(tickerText)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent));

		// Send the notification; the same id is used later to cancel it.
		mNM.notify(NotificationHelper.NOTIFICATION, notification);
	}
	
	private void setUpBrodcastReceivers ()
	{
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		final IntentFilter filter = new IntentFilter();
		// The receiver reacts only to the UPDATE action.
		filter.addAction("com.brabetix.android.UPDATE");

		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals("com.brabetix.android.UPDATE"))
				{
					// The status text view is looked up again before each update.
					tvSubmitingActivity = (TextView)findViewById(R.id.tvSubmiting);
					Bundle b = intent.getExtras();
					if(b != null)
					{
		    			// Success marks the activity as submitted and disables retry, and failure
		    			// shows the red retry state. A bundle without a matching Result value
		    			// changes nothing.
		    			if(b.getInt("Result") == HomeDrawerActivity.UPDATE_SUCCESS)
		    			{
		    				tvSubmitingActivity.setText(getCurrentActivityTypeString() + " " + getString(R.string.email_activity_submitted));
							rlSubmitingActivity.setBackgroundResource(R.drawable.email_activity_status_submit_shape);
							rlSubmitingActivity.setEnabled(false);
		    			}
		    			else if(b.getInt("Result") == HomeDrawerActivity.UPDATE_FAILED)
		    			{
		    				setSubmitingTextFail();
		    			}

		    		}


				}
			}
		};
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}
	
	private String getCurrentActivityTypeString() {
	    return activityTemplateName;
	}
	
	/**
	 * Loads the record for the current type and returns true only when its status is 2. For forms,
	 * a missing record (null) also returns true, but a NoDataException leaves the result false.
	 * Summary and unknown types return false, so sendMailsToServer lets summaries through with its
	 * separate comesFromSummary check.
	 */
	private boolean getStatusOfActivity (String activityRowID) {
		boolean result = false;
		
		SpDbHelper dbHandler = Application.getDbHandler();
		if(activityType == FROM_PURCHASE_ORDER) {
			Dokument d = dbHandler.getDokument(activityRowID);
			if(d.status == 2) {
				result = true;
			} else {
				result = false;
			}
		} else if(activityType == FROM_PRICE_SCAN) {
			PriceScan mPriceScan = Application.getDbHandler().getPriceScan(activityRowID);
			if(mPriceScan.status == 2) {
				result = true;
			}
			else
			{
				result = false;
			}
		} else if (activityType == FROM_FORM) {
			try {
				Anketa a = Application.getDbHandler().getAnketaById(activityRowID);
				result = a == null || a.status == 2;
			}
			catch (NoDataException e) {
				e.printStackTrace();
			}

		}
		
		return result;
	}

	/**
	 * Shows the red "not submitted" state and enables the bar so a tap triggers
	 * trySendAgainListener.
	 */
	private void setSubmitingTextFail () {
		rlSubmitingActivity.setBackgroundResource(R.drawable.email_activity_status_submit_red_shape);
		tvSubmitingActivity.setText(getCurrentActivityTypeString() + " " + getString(R.string.email_activity_not_submitted));
		rlSubmitingActivity.setEnabled(true);
	}

	@SuppressWarnings("deprecation")
	private void setActionBarColor(int themeId){
		ActionBar actionBar = getActionBar();
		if (themeId == R.style.Theme_Red) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
		} else if (themeId == R.style.Theme_Turqouise) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.turqouise)));
		} else if (themeId == R.style.Theme_Orange) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange)));
		}
	}
}
