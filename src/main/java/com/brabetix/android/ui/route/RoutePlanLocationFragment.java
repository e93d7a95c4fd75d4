/*
 * Shows the visit plan entries for one day as a multi-select list, and lets the user move, excuse,
 * delete or download price lists for the checked entries. The day comes from the "datum" intent
 * extra, or from DateTimeUtil.getDate(null) when that extra is absent. AsyncLoadItems reloads the
 * list on every resume and after a move, delete or excuse. Menu ids 0 to 4 lead to date pickers,
 * the excuse note dialog, deletion and the price list download, and the picker and excuse results
 * come back through onDialogPositiveClick and textChanged. Each local change made through
 * PlanObilaskaHelper is followed by a write sync started with ServiceStarter.
 */
package com.brabetix.android.ui.route;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.AbortHttpHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DialogFragmentBag;
import com.brabetix.android.helpers.PlanObilaskaHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.ProtoActivity;
import com.brabetix.android.ui.dialog.DatePickerLimitDialogFragment;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.brabetix.android.ui.util.view.TitleTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog listener interfaces so that the date pickers, the excuse note dialog and
 * the download result dialog can all report back to this fragment.
 */
@SuppressWarnings("deprecation")
public class RoutePlanLocationFragment extends ListFragment implements IDialogFragmentListener,
        ExcuseNoteDialogFragment.ITextInputListener {
    /**
     * Tag for the price download progress dialog, used both to show it and to look it up later for
     * updates and dismissal.
     */
    private static final String TAG_PROGRESS = "progress";
    /**
     * The two date picker tags open the same dialog class, and onDialogPositiveClick tells a
     * whole-day move from a selection move only by which of these tags the dialog carries.
     */
    private static final String TAG_DAY_DATE_PICKER = "DayDatePicker";
    private static final String TAG_SELECTION_DATE_PICKER = "SelectionDatePicker";
    /**
     * Tag for the download result dialog. It matches neither branch of onDialogPositiveClick, so
     * confirming that dialog has no effect here.
     */
    private static final String TAG_CJENIK_DOWNLOADED = "cjenikDownloaded";

    private RoutePlanAdapter mAdapter;
    private static final String TAG_EXCUSE_NOTE = "ExcuseNote";

    /**
     * Day being shown, in the int form DateTimeUtil uses. It drives the title and each reload, and
     * it is replaced by the target day after a whole-day move.
     */
    private int mDatum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mDatum = DateTimeUtil.getDate(null);

        // The intent value overrides the default only when the "datum" key is present.
        if (getActivity().getIntent().getExtras().containsKey("datum")) {
            mDatum = getActivity().getIntent().getExtras().getInt("datum");
        }

        // The adapter starts empty and is filled asynchronously by AsyncLoadItems when onResume
        // runs.
        mAdapter = new RoutePlanAdapter(getActivity(), R.layout.list_simple_item_checked, new ArrayList<PlanObilaskaListItem>());
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.route_plan, container, false);
        setupScreenNormal(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Multiple choice lets getCheckedItems collect several rows. The list view stores checks
        // by position, not by plan.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each menu group is added only when its config flag is on. The item ids 0 to 4 must match
        // the cases in onOptionsItemSelected.
        if (ConfigHelper.isPlanObilaskaMove()) {
            menu.add(0, 0, 0, R.string.route_move_day).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 1, 0, R.string.route_move_selected).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (ConfigHelper.isPlanObilaskaExcuse()) {
            menu.add(0, 2, 0, R.string.route_excuse_selected).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (ConfigHelper.isPlanObilaskaDelete()) {
            menu.add(0, 3, 0, R.string.route_delete_selected).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (ConfigHelper.hasDownloadCjenikKupac()) {
            // This item has SHOW_AS_ACTION_WITH_TEXT without IF_ROOM, so it is never promoted to
            // the action bar and stays in the overflow menu.
            menu.add(0, 4, 0, R.string.route_download_pricelist).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        DatePickerLimitDialogFragment dayDialog;
        DatePickerLimitDialogFragment selectionDialog;
        String title;

        // Cases 0 and 1 build identical pickers titled with the current day. Only the tag passed
        // to show decides how the chosen date is later applied.
        switch (item.getItemId()) {
            case 0:
                title = getActivity().getString(R.string.route_move_to, dateFormat.format(DateTimeUtil.getDate(mDatum)));
                dayDialog = DatePickerLimitDialogFragment.getInstance(mDatum, DateTimeUtil.getDate(null), null, this, title);
                dayDialog.show(getFragmentManager(), TAG_DAY_DATE_PICKER);
                return true;

            case 1:
                title = getActivity().getString(R.string.route_move_to, dateFormat.format(DateTimeUtil.getDate(mDatum)));
                selectionDialog = DatePickerLimitDialogFragment.getInstance(mDatum, DateTimeUtil.getDate(null), null, this, title);
                selectionDialog.show(getFragmentManager(), TAG_SELECTION_DATE_PICKER);
                return true;

            case 2:
                excuseSelected();
                return true;

            case 3:
                deleteSelected();
                return true;

            case 4:
                downloadSelected();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens appear when the user returns.
        refreshItems();
    }

    /**
     * Runs on the AsyncLoadItems background thread. Plans without a location id are skipped. For
     * example, if the day has three plans and one has a null lokacijaId, two rows result. A plan
     * whose location row is missing still shows, named "-".
     */
    private ArrayList<PlanObilaskaListItem> loadPlanoviObilaska(int datum) {
        ArrayList<PlanObilaskaListItem> items = new ArrayList<PlanObilaskaListItem>();
        ArrayList<PlanObilaska> listPlanova = Application.getDbHandler().getPlanoviObilskaForDate(datum);

        for (PlanObilaska pl : listPlanova) {
            if (pl.lokacijaId == null) {
                continue;
            }

            PlanObilaskaListItem item = new PlanObilaskaListItem();
            item.plan = pl;
            Lokacija lokacija = Lokacija.get(Application.getDbHandler(), pl.lokacijaId);

            if (lokacija != null) {
                item.locationName = lokacija.naziv;
            } else {
                item.locationName = "-";
            }
            items.add(item);
        }
        return items;
    }

    private void setupScreenNormal(View v) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        TitleTextView title = (TitleTextView) v.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setTitle(getString(R.string.route_plan_title) + " "
                + dateFormat.format(DateTimeUtil.getDate(mDatum)));
    }

    /**
     * Scans every row in ascending order, so the keys come out sorted. The keys are adapter
     * positions and stay valid only while the adapter contents are unchanged, so this must run
     * before refreshItems clears the adapter.
     */
    private SparseBooleanArray getCheckedItems() {
        SparseBooleanArray result = new SparseBooleanArray();
        for (int i = 0; i < getListView().getCount(); i++) {
            if (getListView().isItemChecked(i)) {
                result.append(i, true);
            }
        }
        return result;
    }

    /**
     * Resolves the checked positions to plans and moves them to datumTo. The caller reloads the
     * list afterwards.
     */
    private void moveSelectedLocations(int datumTo) {
        SparseBooleanArray checked = getCheckedItems();
        ArrayList<PlanObilaska> list = new ArrayList<PlanObilaska>();

        for (int i = 0; i < checked.size(); i++) {
            list.add(((PlanObilaskaListItem) getListAdapter().getItem(checked.keyAt(i))).plan);
        }

        if (list.size() > 0) {
            PlanObilaskaHelper.moveLocations(list, datumTo);
            Toast.makeText(getActivity(), R.string.route_items_moved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.route_no_selection, Toast.LENGTH_SHORT).show();
        }

        // Clearing the checks matters because the list view keeps checked positions across
        // reloads. Otherwise stale positions would mark different plans once the list is refilled.
        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // on move
        if (TAG_DAY_DATE_PICKER.equals(dialog.getTag())) {
            DatePickerLimitDialogFragment d = DatePickerLimitDialogFragment.class
                    .cast(dialog);

            // Moves the whole current day's plan to the chosen day.
            PlanObilaskaHelper.exchangeDay(mDatum, d.mDatumTo);
            Toast.makeText(getActivity(), R.string.route_day_move_success, Toast.LENGTH_SHORT)
                    .show();
            // mDatum must be updated before refreshItems, so that the reload and the rebuilt title
            // show the target day where the plans now are.
            mDatum = d.mDatumTo;
            refreshItems();
            setupScreenNormal(getView());
            StartServerWriteService();
        } else if (TAG_SELECTION_DATE_PICKER.equals(dialog.getTag())) {
            DatePickerLimitDialogFragment d = DatePickerLimitDialogFragment.class
                    .cast(dialog);
            // The selection is read here, after the picker closes, so the rows must still be
            // checked while the dialog is open.
            moveSelectedLocations(d.mDatumTo);
            refreshItems();
            StartServerWriteService();
        }
    }

    /**
     * Declining or cancelling any of the dialogs leaves data and selection untouched.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    @SuppressLint("NewApi")
    private void refreshItems() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        AsyncLoadItems async = new AsyncLoadItems(getActivity());
        async.execute(mDatum);
    }

    /**
     * Starts the background write sync so that the local plan changes are sent to the server.
     */
    private void StartServerWriteService() {
        ServiceStarter s = new ServiceStarter(getActivity());
        s.startWriteSync();
    }

    /**
     * Only opens the note dialog. The checked rows are read later in textChanged, when the user
     * confirms.
     */
    private void excuseSelected() {
        ExcuseNoteDialogFragment f = ExcuseNoteDialogFragment.getInstance(getActivity()
                .getString(R.string.visit_excuse_note_title), null, this);
        f.show(getFragmentManager(), TAG_EXCUSE_NOTE);
    }

    private void deleteSelected() {
        SparseBooleanArray checked = getCheckedItems();
        ArrayList<PlanObilaska> list = new ArrayList<PlanObilaska>();

        for (int i = 0; i < checked.size(); i++) {
            list.add(((PlanObilaskaListItem) getListAdapter().getItem(checked.keyAt(i))).plan);
        }

        if (list.size() > 0) {
            PlanObilaskaHelper.deleteFromRoute(list);
            Toast.makeText(getActivity(), R.string.route_items_deleted, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(getActivity(), R.string.route_no_selection, Toast.LENGTH_SHORT).show();
        }

        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
        refreshItems();
        StartServerWriteService();
    }

    @Override
    public void textChanged(String text, boolean excused) {
        SparseBooleanArray checkedItems = getCheckedItems();
        ArrayList<PlanObilaska> list = new ArrayList<PlanObilaska>();

        for (int i = 0; i < checkedItems.size(); i++) {
            list.add(((PlanObilaskaListItem) getListAdapter().getItem(checkedItems.keyAt(i))).plan);
        }

        if (list.size() > 0) {
            PlanObilaskaHelper.excuseSelected(list, text, excused);
            Toast.makeText(getActivity(), R.string.route_items_excused, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(getActivity(), R.string.route_no_selection, Toast.LENGTH_SHORT).show();
        }

        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
        refreshItems();
        StartServerWriteService();
    }

    @Override
    public void canceledInput() {
    }

    /**
     * Starts the price list download for the checked plans. Plan data is not changed, so there is
     * no reload or write sync. The checks are cleared right away because the plans have already
     * been copied into the task's parameters.
     */
    private void downloadSelected() {
        SparseBooleanArray checked = getCheckedItems();
        ArrayList<PlanObilaska> list = new ArrayList<PlanObilaska>();

        for (int i = 0; i < checked.size(); i++) {
            list.add(((PlanObilaskaListItem) getListAdapter().getItem(checked.keyAt(i))).plan);
        }

        if (list.size() > 0) {
            AsyncLokacijaCjenik task = new AsyncLokacijaCjenik(getActivity(), "tag");
            task.execute(list.toArray(new PlanObilaska[list.size()]));
        } else {
            Toast.makeText(getActivity(), R.string.route_no_selection, Toast.LENGTH_SHORT).show();
        }

        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
    }

    /**
     * Binds PlanObilaskaListItem rows and reuses each row's child views through a ViewHolder
     * stored in the row's tag.
     */
    private static class RoutePlanAdapter extends ArrayAdapter<PlanObilaskaListItem> {

        private boolean isPlanObilaskaEdit = false;
        private final LayoutInflater mInflater;

        static class ViewHolder {
            TextView title;
            TextView note;
            TextView excuseNote;
            CheckBox excused;
        }


        public RoutePlanAdapter(Context context, int resource,
                                List<PlanObilaskaListItem> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            // Evaluated once per adapter, so the row layout depends on the config at creation time
            // and is the same for every row.
            isPlanObilaskaEdit = ConfigHelper.isPlanObilaskaEdit() || ConfigHelper.hasDownloadCjenikKupac();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The layout is chosen only when a row is first inflated. Recycled rows keep the
            // layout chosen at their creation.
            if (convertView == null) {
                // A ViewHolder keeps references to children views to avoid
                // unnecessary calls
                // to findViewById() on each row.
                if (isPlanObilaskaEdit) {
                    convertView = mInflater.inflate(R.layout.route_checked_content, parent, false);
                } else {
                    convertView = mInflater.inflate(R.layout.route_unchecked_content, parent, false);
                }

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.note = (TextView) convertView.findViewById(R.id.note);
                holder.excuseNote = (TextView) convertView.findViewById(R.id.excuseNote);
                holder.excused = (CheckBox) convertView.findViewById(R.id.excused);

                convertView.setTag(holder);

            } else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            PlanObilaskaListItem pl = getItem(position);
            holder.title.setText(String.valueOf(pl.locationName));

            // The planner's note and the excuse note are each shown under their label only when
            // non-empty. Otherwise they are hidden, so a recycled row cannot keep a previous row's
            // text.
            if (!StringUtil.isNullOrEmpty(pl.plan.napomena)) {
                holder.note.setVisibility(View.VISIBLE);
                holder.note.setText(getContext().getString(R.string.route_note)
                        + "\n" + pl.plan.napomena);
            } else {
                holder.note.setVisibility(View.GONE);
            }

            if (!StringUtil.isNullOrEmpty(pl.plan.napomenaPutnika)) {
                holder.excuseNote.setVisibility(View.VISIBLE);
                holder.excuseNote.setText(getContext().getString(
                        R.string.route_excuse_note)
                        + "\n" + pl.plan.napomenaPutnika);
            } else {
                holder.excuseNote.setVisibility(View.GONE);
            }

            // Values above zero show the checkbox, which is ticked only for exactly 1. For
            // example, 2 shows an unticked box, and 0 hides it.
            if (pl.plan.opravdanoNeostvareno > 0) {
                holder.excused.setVisibility(View.VISIBLE);
                holder.excused.setChecked(pl.plan.opravdanoNeostvareno == 1);
            } else {
                holder.excused.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Reloads the plans for the given day: clears the list on the UI thread, queries the database
     * in the background, then refills the adapter.
     */
    @SuppressLint("NewApi")
    private class AsyncLoadItems extends ManagedAsyncTask<Integer, Void, ArrayList<PlanObilaskaListItem>> {

        public AsyncLoadItems(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<PlanObilaskaListItem> doInBackground(Integer... params) {
            // params[0] is the day passed by refreshItems.
            return loadPlanoviObilaska(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            // The empty view is hidden while loading, so the "no items" state does not flash
            // before the results arrive. The loading indicator takes its place.
            getListView().getEmptyView().setVisibility(View.GONE);
            ViewHelper.setVisibility(RoutePlanLocationFragment.this.getView(), R.id.loading, View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<PlanObilaskaListItem> result) {
            super.onPostExecute(result);
            // The empty view is made visible again before the results are added.
            getListView().getEmptyView().setVisibility(View.VISIBLE);

            // ArrayAdapter.addAll exists only from API level 11, so older devices add the results
            // one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAdapter.addAll(result);
            } else {
                // addAll is not available before Honeycomb
                for (PlanObilaskaListItem p : result) {
                    mAdapter.add(p);
                }
            }

            mAdapter.notifyDataSetChanged();
            ViewHelper.setVisibility(RoutePlanLocationFragment.this.getView(), R.id.loading, View.GONE);
        }
    }

    /**
     * toString returns the location name, which ArrayAdapter's default text binding and filtering
     * use.
     */
    @SuppressWarnings("unused")
    private class PlanObilaskaListItem {
        PlanObilaska plan;
        String locationName;

        @Override
        public String toString() {
            return locationName;
        }
    }

    /**
     * Downloads the price list and the group discounts for each checked plan's location, reporting
     * progress in a dialog and showing the outcome in a message dialog.
     */
    private class AsyncLokacijaCjenik extends ManagedAsyncTask<PlanObilaska, Integer, String> {

        /**
         * Shared between doInBackground and cancel, so that cancelling can abort the HTTP requests
         * this controller is running.
         */
        private final AppController controller = new AppController();

        public AsyncLokacijaCjenik(Activity activity, String fragmentTag) {
            super(activity, fragmentTag);
        }

        @Override
        protected String doInBackground(PlanObilaska... params) {

            // Without a network connection, the task returns the no-internet message at once and
            // downloads nothing.
            if (ServiceStarter.isNetworkAvailable(getActivity())) {
                int n = 0;
                for (int i = 0; i < params.length; i++) {
                    // Cancellation is checked between plans, so a cancelled download stops before
                    // the next location.
                    if (isCancelled()) {
                        return RoutePlanLocationFragment.this.getString(R.string.visit_download_cancelled);
                    }

                    PlanObilaska p = params[i];
                    Lokacija l = Lokacija.get(Application.getDbHandler(), p.lokacijaId);

                    // Locations that are missing, or that have no cjenikId, are skipped but still
                    // counted in the progress.
                    if (l != null && l.cjenikId != null) {
                        Cjenik c = Application.getDbHandler().getCjenikByCjenikId(l.cjenikId);
                        // Generation 0 is sent when there is no local price list or it has no
                        // generation value.
                        long generacija = 0;

                        if (c != null && c.generacija != null) {
                            generacija = c.generacija;
                        }

                        // The return values of both reads are summed into n. Any non-zero total
                        // yields the error message, and only a total of 0 returns null, which
                        // onPostExecute shows as download complete.
                        n += AppController.ServerReadCjenik(Application.getAppConfig(),
                                Application.getDbHandler(), l.cjenikId, generacija, controller);

                        n += AppController.ServerReadCjenikGrupaRabat(Application.getAppConfig(),
                                Application.getDbHandler(), l.cjenikId, generacija, controller);
                    }

                    // Reports the count done and the total. For example, with three plans the
                    // dialog reads 1/3, 2/3, then 3/3.
                    publishProgress(i + 1, params.length);
                }

                return n != 0 ? RoutePlanLocationFragment.this.getString(R.string.visit_download_error) : null;
            }

            return RoutePlanLocationFragment.this.getString(R.string.visit_no_internet_connection);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (controller != null) {
                AbortHttpHelper helper = new AbortHttpHelper();
                helper.execute(controller);
            }
            return super.cancel(mayInterruptIfRunning);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask does not call onPostExecute after a cancel, so it is called here to close
            // the progress dialog and show the cancelled message.
            onPostExecute(getActivity().getString(R.string.visit_download_cancelled));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            @SuppressWarnings("deprecation")
            ProgressDialogFragment pd = ProgressDialogFragment.getInstance(null,
                    Integer.valueOf(R.string.visit_downloading_prices), false);
            // Shown under TAG_PROGRESS, so that onProgressUpdate and onPostExecute can find it
            // again through the fragment manager.
            pd.show(RoutePlanLocationFragment.this.getFragmentManager(), TAG_PROGRESS);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DialogFragment f = (DialogFragment) RoutePlanLocationFragment.this.getFragmentManager()
                    .findFragmentByTag(TAG_PROGRESS);
            // Dismissing while allowing state loss also works when the activity has already saved
            // its state.
            f.dismissAllowingStateLoss();

            String msg;

            // A null result means success. Any other result is already a message to show.
            if (result != null) {
                msg = result;
            } else {
                msg = getActivity().getString(R.string.visit_download_complete);
            }

            SimpleQuestionDialogFragment sq = SimpleQuestionDialogFragment.getInstance(msg, null, RoutePlanLocationFragment.this, 1);

            // When the activity is not visible, the dialog is added to its dialogsToShow list
            // instead of being shown now.
            if (((ProtoActivity) getActivity()).isActivityVisible) {
                sq.show(RoutePlanLocationFragment.this.getFragmentManager(), TAG_CJENIK_DOWNLOADED);
            } else {
                DialogFragmentBag bag = new DialogFragmentBag(sq, TAG_CJENIK_DOWNLOADED);
                ((ProtoActivity) getActivity()).dialogsToShow.add(bag);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            ProgressDialogFragment f = (ProgressDialogFragment) RoutePlanLocationFragment.this.getFragmentManager()
                    .findFragmentByTag(TAG_PROGRESS);

            // The progress dialog may no longer exist, so a missing one is skipped.
            if (f != null) {
                f.setMessage(RoutePlanLocationFragment.this.getString(R.string.visit_downloading_prices) + " "
                        + values[0] + "/" + values[1]);
            }
        }
    }

}
