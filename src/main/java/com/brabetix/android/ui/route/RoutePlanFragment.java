/*
 * Lists the dates that have route plans, starting a configured number of days before today, and
 * formats each one for the device locale. Tapping a date opens NavigationRoutePlanLocationActivity
 * with the date in "datum". When the configuration allows it, a menu item opens a date picker; a
 * positive answer inserts an empty day, shows a toast, reloads the list and starts a write sync.
 * The list is rebuilt on every onResume.
 */
package com.brabetix.android.ui.route;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.PlanObilaskaHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DatePickerLimitDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RoutePlanFragment extends ListFragment implements IDialogFragmentListener {
	private ArrayAdapter<PlanoviObilaska> mAdapter;

	private static final String TAG_DATE_PICKER_FRAGMENT = "date_picker_fragment";

	/**
	 * datum holds the date as an int of the form year*10000 + month*100 + day. toString returns
	 * name, so the ArrayAdapter shows the formatted date.
	 */
	private class PlanoviObilaska {
		int datum;
		String name;

		@Override
		public String toString() {
			return this.name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        getActivity().getActionBar().setCustomView(null);


		// Starts with an empty list; refreshItems fills it.
		mAdapter = new ArrayAdapter<PlanoviObilaska>(getActivity(),
                R.layout.list_simple_item, R.id.text1,
                new ArrayList<PlanoviObilaska>());
        setListAdapter(mAdapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		return inflater.inflate(R.layout.route_plan, container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume shows plans changed while another screen was open.
		refreshItems();

	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 0 is the one onOptionsItemSelected reacts to.
        if (ConfigHelper.isPlanObilaskaInsertEmpty())
            menu.add(0, 0, 0, R.string.route_insert_day)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean sel = true;
		switch (item.getItemId()) {
		case 0:
			// Passes today's date as both of the first two date arguments, with this fragment as
			// the listener for the result.
			DatePickerLimitDialogFragment f = DatePickerLimitDialogFragment
					.getInstance(DateTimeUtil.getDate(null),
							DateTimeUtil.getDate(null), null, this,
							getString(R.string.route_insert_day));
			f.show(getFragmentManager(), RoutePlanFragment.TAG_DATE_PICKER_FRAGMENT);
			sel = true;
			break;
		default:
			sel = super.onOptionsItemSelected(item);
		}

		return sel;
	}

	private ArrayList<PlanoviObilaska> loadPlanoviObilaska() {
		ArrayList<PlanoviObilaska> result = new ArrayList<PlanoviObilaska>();

		Calendar c = Calendar.getInstance();

		int tolerance = ConfigHelper.getPlanObilaskaTolerancijaDani();

		// A tolerance of 3 on the 10th of a month moves the start to the 7th. Calendar handles
		// going back across month or year ends.
		if (tolerance > 0)
			c.add(Calendar.DATE, -tolerance);

		// Calendar months are zero-based, so 1 is added. Month index 2 (March) and day 7 add 307
		// to year*10000.
		ArrayList<Integer> list = Application.getDbHandler()
                .getPlanObilaskaDatumi(
						c.get(Calendar.YEAR) * 10000
								+ (c.get(Calendar.MONTH) + 1) * 100
								+ c.get(Calendar.DATE));

		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

		for (Integer i : list) {
			PlanoviObilaska pl = new PlanoviObilaska();

			pl.datum = i;

			// Each stored int date is converted by DateTimeUtil and formatted with the locale's
			// date format.
			pl.name = dateFormat.format(DateTimeUtil
                    .getDate(i.intValue()));

			result.add(pl);
		}

		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getActivity(), NavigationRoutePlanLocationActivity.class);
		// The tapped row's int date goes to the location screen under "datum".
		intent.putExtra("datum",
				((PlanoviObilaska) getListAdapter().getItem(position)).datum);
		startActivity(intent);
	}

    @Override
	public void onDialogPositiveClick(DialogFragment dialog) {

		// Only a dialog carrying the picker tag causes an insert.
		if (RoutePlanFragment.TAG_DATE_PICKER_FRAGMENT.equals(dialog.getTag())) {
			DatePickerLimitDialogFragment d = DatePickerLimitDialogFragment.class
					.cast(dialog);
			// mDatumTo is the day chosen in the picker.
			PlanObilaskaHelper.insertEmptyDay(d.mDatumTo);

			Toast toast = Toast.makeText(getActivity(),
                    R.string.route_day_move_success, Toast.LENGTH_SHORT);

			toast.show();

			refreshItems();

			// The write sync runs after the local insert, so the new day is included.
			StartServerWriteService();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {

	}

	@SuppressLint("NewApi")
	private void refreshItems() {
		mAdapter.clear();

		// ArrayAdapter.addAll needs API 11. Older versions add the items one at a time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mAdapter.addAll(loadPlanoviObilaska());
		else {
			for (PlanoviObilaska p : loadPlanoviObilaska())
				mAdapter.add(p);
		}

		// Notify the mAdapter that the data has changed
		mAdapter.notifyDataSetChanged();
	}

	private void StartServerWriteService() {
		ServiceStarter s = new ServiceStarter(getActivity());

		s.startWriteSync();
	}
}
