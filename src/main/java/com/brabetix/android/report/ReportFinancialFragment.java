/*
 * Shows the daily financial and product-quantity report for the date in the "Datum" argument,
 * builds the tables in code, pulls missing documents from the server, and prints the report.
 * onCreate resolves the date. Each onResume rebuilds both report objects, redraws the tables
 * through setupScreen, then calls checkDocuments, whose download task rebuilds and redraws again
 * when it finishes. Printing runs menu item, confirmation dialog, onDialogPositiveClick,
 * printReport, then AsyncPrint. AsyncPrint finishes by asking again under the same dialog tag, so
 * each confirmation prints once more.
 */
package com.brabetix.android.report;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.BluetoothPrint;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.btprint.report.FinancialReportPrint;
import com.brabetix.android.btprint.report.PrintSettings;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.DbReportHelper;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DialogFragmentBag;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.zebra.sdk.comm.ConnectionException;

import java.util.ArrayList;
import java.util.Date;

public class ReportFinancialFragment extends Fragment implements IDialogFragmentListener {
	private static final String TAG_PRINT_QUESTION = "print_question";
	/**
	 * Holds the fragment arguments. onSaveInstanceState copies it into the saved state so the
	 * "Datum" key survives recreation.
	 */
	Bundle navigationData = null;
	ReportFinancialDailySum reportFinancial;
	ReportQuantityDaily reportQuantity;
	Date mDate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState == null) {
			this.navigationData = getArguments();
		} else {
			// The saved bundle contains everything onSaveInstanceState copied from navigationData,
			// including "Datum".
			this.navigationData = (Bundle) savedInstanceState.clone();
		}
		// "Datum" is an int date. It is converted here for the report classes, and checkDocuments
		// and the download task use the raw int.
		mDate = DateTimeUtil.getDate(navigationData.getInt("Datum"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.report_financial, container, false);
		return v;
	}

	@Override
	public void onResume() {
		// Both reports are rebuilt on every resume so the tables reflect data changed while the
		// fragment was hidden.
		reportFinancial = new ReportFinancialDailySum(mDate, getActivity());
		reportQuantity = new ReportQuantityDaily(mDate, getActivity());
		setupScreen(getView());
		// Must run after reportFinancial is assigned, because it reads the item count.
		checkDocuments();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(navigationData);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The print action exists only when report printing is enabled in the configuration.
		if (ConfigHelper.hasPrintingReport()) {
			menu.add(0, Menu.FIRST, Menu.FIRST, "print").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case Menu.FIRST:
				// The answer comes back to this fragment as IDialogFragmentListener, and the tag
				// tells onDialogPositiveClick which dialog it was.
				SimpleQuestionDialogFragment fragment = SimpleQuestionDialogFragment.getInstance(null, getActivity().getString(R.string.report_print_report), this);
				fragment.show(this.getFragmentManager(), TAG_PRINT_QUESTION);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Groups consecutive items by nacinPlacanjaId, so items must arrive ordered by that id or a
	 * group is split into several blocks. Example: items with ids A, A, B give header A, two rows,
	 * subtotal A, header B, one row, subtotal B, then the grand total.
	 */
	private void setupScreen(View rootView) {
		String labelId = null;

		TableLayout table = (TableLayout) rootView.findViewById(R.id.table1);
		// The table is cleared first because this runs on each resume and again after a download.
		table.removeAllViews();
		for (ReportFinancialDailySum.Item i : reportFinancial.items) {
			// labelId starts null, so the first item always opens a group. A null nacinPlacanjaId
			// would throw here.
			if (!i.nacinPlacanjaId.equals(labelId)) {
				// Closes the previous group with its subtotal before the next header. This is
				// skipped for the first group.
				if (labelId != null) {
					addRow(table, getString(R.string.reports_label_total).toUpperCase(), String.valueOf(reportFinancial.getBrojUkupno(labelId, null)), StringHelper.formatCurrency(reportFinancial.getOsnovicaUkupno(labelId, null)), StringHelper.formatCurrency(reportFinancial.getUkupno(labelId, null)));
				}
				labelId = i.nacinPlacanjaId;
				addLabel(table, i.nacinPlacanjaNaziv, getString(R.string.reports_label_quantity), getString(R.string.reports_label_netto), getString(R.string.reports_label_total));
			}
			addRow(table, i.vrstaTransakcijeNaziv, String.valueOf(i.broj), StringHelper.formatCurrency(i.osnovica), StringHelper.formatCurrency(i.ukupno));
		}
		// The last group's subtotal is not written inside the loop, so it is added here with the
		// grand total from the null, null filters. An empty list shows no rows and no totals.
		if (reportFinancial.items.size() > 0) {
			addRow(table, getString(R.string.reports_label_total).toUpperCase(), String.valueOf(reportFinancial.getBrojUkupno(labelId, null)), StringHelper.formatCurrency(reportFinancial.getOsnovicaUkupno(labelId, null)), StringHelper.formatCurrency(reportFinancial.getUkupno(labelId, null)));
			addTotal(table, getString(R.string.reports_label_total).toUpperCase(), String.valueOf(reportFinancial.getBrojUkupno(null, null)), StringHelper.formatCurrency(reportFinancial.getOsnovicaUkupno(null, null)), StringHelper.formatCurrency(reportFinancial.getUkupno(null, null)));
			table.setColumnStretchable(0, true);
		}
		// The second table is filled only when quantity rows exist.
		if (reportQuantity != null && reportQuantity.items != null && reportQuantity.items.size() > 0) {
			TableLayout table2 = (TableLayout) rootView.findViewById(R.id.table2);
			table2.removeAllViews();
			addLabel(table2, getString(R.string.report_products));
			addLabel(table2, getString(R.string.report_products_name), getString(R.string.report_products_code), getString(R.string.report_products_pcs), getString(R.string.report_products_price));
			for (DbReportHelper.Kolicina k : reportQuantity.items) {
				addRow(table2, k.naziv, k.sifra, String.valueOf(k.kolicina), StringHelper.formatCurrency(k.cijena));
			}
			// The second column counts product rows, the third sums kolicina and the fourth sums
			// cijena as stored, without multiplying by quantity.
			addTotal(table2, getString(R.string.reports_label_total).toUpperCase(), String.valueOf(reportQuantity.items.size()), String.valueOf(reportQuantity.getItemsTotal()), StringHelper.formatCurrency(reportQuantity.getPriceTotal()));
			table2.setColumnStretchable(0, true);
			table2.setColumnStretchable(1, true);
		}
	}

	/**
	 * Header row: the first text becomes a bold left-aligned label and the rest become centred
	 * cells. A 10 px top margin separates groups.
	 */
	private void addLabel(TableLayout table, String... text) {
		TableRow row = new TableRow(getActivity());
		if (text.length > 0) {
			row.addView(createLabel(text[0]));
		}
		for (int i = 1; i < text.length; i++) {
			TextView cell = new TextView(getActivity());
			TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cell.setLayoutParams(p);
			cell.setPadding(10, 10, 10, 10);
			cell.setHeight((int) (getActivity().getResources().getDimension(R.dimen.short_title_height)));
			cell.setTextColor(getActivity().getResources().getColor(R.color.white));
			cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_size_regular_normal));
			cell.setBackgroundResource(R.drawable.cell_border);
			cell.setText(text[i]);
			cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			row.addView(cell);
		}
		TableLayout.LayoutParams p = new TableLayout.LayoutParams();
		p.setMargins(0, 10, 0, 0);
		row.setLayoutParams(p);
		table.addView(row);
	}

	/**
	 * Data row: the first column wraps, is shrinkable and ellipsizes, so long names are cut
	 * instead of pushing the numbers off screen. The other cells are right-aligned and fill the
	 * row height.
	 */
	private void addRow(TableLayout table, String... text) {
		TableRow row = new TableRow(getActivity());
		for (int i = 0; i < text.length; i++) {
			TextView cell = new TextView(getActivity());
			TableRow.LayoutParams p;
			if (i == 0) {
				p = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			} else {
				p = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			}
			cell.setLayoutParams(p);
			cell.setPadding(10, 10, 10, 10);
			cell.setTextColor(getActivity().getResources().getColor(R.color.white));
			cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_size_regular_normal));
			if (i == 0) {
				// Repeated on every row, which has the same effect as setting it once.
				table.setColumnShrinkable(i, true);
				cell.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				cell.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}
			cell.setBackgroundResource(R.drawable.cell_border);
			cell.setText(text[i]);
			row.addView(cell);
		}
		table.addView(row);
	}

	private TextView createLabel(String text) {
		TextView label = new TextView(getActivity());
		label.setText(text);
		TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		label.setLayoutParams(p);
		label.setPadding(10, 10, 10, 10);
		label.setHeight((int) (getActivity().getResources().getDimension(R.dimen.short_title_height)));
		label.setTextColor(getActivity().getResources().getColor(R.color.white));
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_size_regular_normal));
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		return label;
	}

	/**
	 * Like addLabel, but values are right-aligned and the top margin is 20 px to set the total
	 * apart.
	 */
	private void addTotal(TableLayout table, String... text) {
		TableRow row = new TableRow(getActivity());
		if (text.length > 0) {
			row.addView(createLabel(text[0]));
		}
		for (int i = 1; i < text.length; i++) {
			TextView cell = new TextView(getActivity());
			TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cell.setLayoutParams(p);
			cell.setPadding(10, 10, 10, 10);
			cell.setHeight((int) (getActivity().getResources().getDimension(R.dimen.short_title_height)));
			cell.setTextColor(getActivity().getResources().getColor(R.color.white));
			cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_size_regular_normal));
			cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			cell.setBackgroundResource(R.drawable.cell_border);
			cell.setText(text[i]);
			row.addView(cell);
		}
		TableLayout.LayoutParams p = new TableLayout.LayoutParams();
		p.setMargins(0, 20, 0, 0);
		row.setLayoutParams(p);
		table.addView(row);
	}

	/**
	 * Printer types other than FILE need a device MAC. When none is given, BluetoothPrint either
	 * returns one or returns empty, and onActivityResult later calls printReport(null) again. An
	 * empty MAC stops here without printing. FILE printing goes ahead with whatever deviceMac
	 * holds.
	 */
	private void printReport(String deviceMac) {
		if (ConfigHelper.getPrinterType() != PrinterType.FILE) {
			if (StringUtil.isNullOrEmpty(deviceMac)) {
				try {
					deviceMac = BluetoothPrint.getDeviceMacOrStartActivityForResult(ReportFinancialFragment.this);
				} catch (BluetoothException e) {
					// On a Bluetooth failure a short toast is shown and printing stops.
					Toast.makeText(getActivity(), "Gre\ufffdka kod printanja", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return;
				}
			}

			if (StringUtil.isNullOrEmpty(deviceMac)) {
				return;
			}
		}


		AsyncPrint ap = new AsyncPrint(getActivity(), "print_fragment");
		ap.execute(deviceMac);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Only the print question triggers printing. AsyncPrint reuses this tag, so confirming its
		// "print another" prompt prints again.
		if (TAG_PRINT_QUESTION.equals(dialog.getTag())) {
			printReport(null);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// For request codes 1 and 2, a RESULT_OK retries printing, which asks BluetoothPrint
			// for the MAC again. Any other result for code 2 shows the bt_disabled message.
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					printReport(null);
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					printReport(null);
				} else {
					Toast.makeText(getActivity(), R.string.bt_disabled, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Compares the number of financial items with the dokumenata count of the stored daily summary
	 * for the date. If fewer are present, it shows a determinate progress bar and starts the
	 * download. A missing summary would throw here.
	 */
	private void checkDocuments() {
		int documentsDownloaded = reportFinancial.items.size();
		DnevnoIzvjesce izvjesce = Application.getDbHandler().getDnevnoIzvjesceDatum(this.navigationData.getInt("Datum"));
		if (documentsDownloaded < izvjesce.dokumenata) {
			ProgressBar p = (ProgressBar) getView().findViewById(R.id.progressBar);
			p.setIndeterminate(false);
			p.setMax(izvjesce.dokumenata);
			p.setVisibility(View.VISIBLE);

			AsyncDocumentDownload task = new AsyncDocumentDownload(getActivity(), "download");
			task.execute(this.navigationData.getInt("Datum"));
		}
	}

	/**
	 * Walks every location in the daily summary, counts the local events of type dokument, and
	 * asks AppController.ServerReadHistory to reload the history when fewer are present than the
	 * summary expects. The return values are summed as an error count.
	 */
	private class AsyncDocumentDownload extends ManagedAsyncTask<Integer, Integer, Boolean> {

		public AsyncDocumentDownload(Activity activity, String fragmentTag) {
			super(activity, fragmentTag);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			ArrayList<DnevnoIzvjesce> lokacije = Application.getDbHandler().getDnevnoIzvjesceLokacijaArrayList(params[0]);
			int progress = 0;
			int error=0;
			for (DnevnoIzvjesce d : lokacije) {

				ArrayList<DogadjajListView> dataDogadjaj = Application.getDbHandler().getDogadjajByDateLokacija(
						DateTimeUtil.getDate(params[0]), d.lokacijaId,Application.getPutnikId(Application.getDbHandler()));
				int dokumenata = 0;
				for (DogadjajListView data : dataDogadjaj) {
					if (data.tip == DogadjajTypeEnum.dokument)
					{
						dokumenata++;
					}
				}

				// reload history for locations with documents missing locally
				if (d.dokumenata > dokumenata)
				{
					error += AppController.ServerReadHistory(params[0], 2, d.lokacijaId, Application.getAppConfig(), Application.getDbHandler(),0);
				}
				// Posts the index of the location just handled, starting at 0 for the first.
				publishProgress(progress++);
			}
			// Succeeds when the summed ServerReadHistory results are zero or negative.
			return error <=0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The bar is looked up through the activity, and the null check skips the update when
			// it is not found.
			ProgressBar p = (ProgressBar) getActivity().findViewById(R.id.progressBar);
			if (p != null && values != null && values.length > 0) {
				p.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The bar is hidden whether or not the download succeeded.
			ProgressBar p = (ProgressBar) getActivity().findViewById(R.id.progressBar);
			if (p != null) {
				p.setVisibility(View.GONE);
			}

			if (!result)
				Toast.makeText(getActivity(), "Error retrieving data from server", Toast.LENGTH_SHORT).show();

			// Redraws only while the fragment still has a view, using freshly queried reports.
			if (ReportFinancialFragment.this.getView() != null) {
				reportFinancial = new ReportFinancialDailySum(mDate, getActivity());
				reportQuantity = new ReportQuantityDaily(mDate, getActivity());
				setupScreen(ReportFinancialFragment.this.getView());
			}
		}
	}

	/**
	 * Builds PrintSettings from the stored putnik record and the configuration, then prints a
	 * ReportFinancialDaily, not the DailySum shown on screen. It returns the error message, or
	 * null on success.
	 */
	private class AsyncPrint extends ManagedAsyncTask<String, Void, String> {

		private static final String TAG_PROGRESS_PRINT = "progressPrint";

		public AsyncPrint(Activity activity, String fragmentTag) {
			super(activity, fragmentTag);
		}

		@Override
		protected String doInBackground(String... params) {
			CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
			PrintSettings settings = new PrintSettings();
			if (putnik != null) {
				// With no ConfigHelper.getSifraPoslovniProstor value, oznaka takes the putnik
				// prefix and uredjaj is "1". Otherwise oznaka takes the configured value and
				// uredjaj takes the prefix.
				if (StringUtil.isNullOrEmpty(ConfigHelper.getSifraPoslovniProstor())) {
					settings.oznaka = putnik.putnikPrefiks;
					settings.naziv = putnik.putnik;
					settings.uredjaj = "1";
				} else {
					settings.oznaka = ConfigHelper.getSifraPoslovniProstor();
					settings.naziv = putnik.putnik;
					settings.uredjaj = putnik.putnikPrefiks;
				}
			}
			settings.pageWidth = ConfigHelper.getPrintWidth();
			settings.paperRoll = true;
			settings.deviceMac = params[0];
			settings.printerType = ConfigHelper.getPrinterType();
			// Printing speed comes from the app preferences, defaulting to 6.
			settings.printingSpeed = getActivity().getSharedPreferences(Application.getAppConfig().getPrefs(), Activity.MODE_PRIVATE).getInt("print_speed", 6);

			FinancialReportPrint printer = new FinancialReportPrint(
					settings
			);
			String errorMessage = null;
			try {
				// The report is queried on the background thread, just before printing.
				ReportFinancialDaily rep = new ReportFinancialDaily(mDate, getActivity());
				printer.print(rep);
			} catch (PrintException e) {
				Application.getExceptionHandler().handle(e);
				errorMessage = e.getMessage();
			} catch (WrongMacAddressException e) {
				Application.getExceptionHandler().handle(e);
				errorMessage = e.getMessage();
			} catch (ConnectionException e) {
				Application.getExceptionHandler().handle(e);
				errorMessage = e.getMessage();
			} catch (BluetoothException e) {
				Application.getExceptionHandler().handle(e);
				errorMessage = e.getMessage();
			}
			return errorMessage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown before the background work. onPostExecute finds it
			// again by TAG_PROGRESS_PRINT.
			ProgressDialogFragment f = ProgressDialogFragment.getInstance(null, ReportFinancialFragment.this.getString(R.string.bt_printing), false);
			f.show(ReportFinancialFragment.this.getFragmentManager(), TAG_PROGRESS_PRINT);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DialogFragment f = (DialogFragment) ReportFinancialFragment.this.getFragmentManager().findFragmentByTag(TAG_PROGRESS_PRINT);
			// When the activity is not visible, the dialog is queued on its dialogsToHide list
			// instead of being dismissed here.
			if (((SingleFragmentActivity) getActivity()).isActivityVisible) {
				f.dismiss();
			} else {
				((SingleFragmentActivity) getActivity()).dialogsToHide.add(f);
			}

			if (!StringUtil.isNullOrEmpty(result)) {
				Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
			}

			// Asks "print another" under TAG_PRINT_QUESTION, so printing repeats until the user
			// declines. The dialog is queued on dialogsToShow when the activity is hidden.
			SimpleQuestionDialogFragment dialogFragment = SimpleQuestionDialogFragment.getInstance(null, "print another", ReportFinancialFragment.this);
			if (((SingleFragmentActivity) getActivity()).isActivityVisible)
				dialogFragment.show(ReportFinancialFragment.this.getFragmentManager(), TAG_PRINT_QUESTION);
			else
				((SingleFragmentActivity) getActivity()).dialogsToShow.add(new DialogFragmentBag(dialogFragment, TAG_PRINT_QUESTION));
		}
	}
}
