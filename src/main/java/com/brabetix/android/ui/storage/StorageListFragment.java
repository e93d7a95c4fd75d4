/*
 * Shows the warehouse rows stored in the local database as a list, with action-bar items to
 * refresh them from the server and to open an internal order. On activity creation, loadData fills
 * the data list and setupScreen wraps that same list in a StorageListAdapter; later reloads refill
 * it in place and notify the adapter. The refresh item runs AsyncGetSkladiste, which shows a
 * progress dialog, reads from the server in the background when a network is available, then
 * dismisses the dialog and reloads. The internal-order item either resumes the active order or
 * needs a price list, picked directly or through a ListSelectionFragment whose positive click
 * returns to onDialogPositiveClick.
 */
package com.brabetix.android.ui.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class StorageListFragment extends ListFragment implements IDialogFragmentListener {

    /**
     * Used both to show the price-list selection dialog and to recognise it again in
     * onDialogPositiveClick, so the two uses must match.
     */
    private static final String TAG_CJENIK_SELECT = "cjenik_select";
    /**
     * Price-list ids, filled in onCreate only when internal orders are enabled; the menu item that
     * reads this list is added under the same config check.
     */
    private String[]            cjenikList        = null;
    /**
     * A single list instance shared with the adapter for the fragment's lifetime.
     */
    private ArrayList<Skladiste> data;
    private StorageListAdapter   adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        getActivity().getActionBar().setCustomView(null);

        if (ConfigHelper.hasInternaNarudzba()) {
            cjenikList = ConfigHelper.getInternaNarudbaCjenikId();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadData();
        setupScreen();

        getListView().setDivider(ContextCompat.getDrawable(getActivity(),
                R.drawable.list_divider));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // item id 0: refresh, item id 1: internal order
        if (ConfigHelper.hasStorage()) {
            menu.add(0, 0, 0, R.string.main_refresh).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (ConfigHelper.hasInternaNarudzba()) {
            menu.add(0, 1, 1, R.string.internal_order_button).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case 0:
                AsyncGetSkladiste ap = new AsyncGetSkladiste(getActivity());
                ap.execute();
                break;
            case 1:
                // An active order takes precedence: no price list is chosen, and openNalog(null)
                // later reads the price list from the stored order.
                String active = InternaNarudzba.getInternaNarudzbaActiveId(Application
                        .getDbHandler());
                if (StringUtil.isNullOrEmpty(active)) {
                    // With no active order a price list is required: one configured id opens
                    // directly, several ask the user, and none shows an error toast.
                    if (cjenikList.length > 0) {
                        if (cjenikList.length == 1) {
                            openNalog(cjenikList[0]);
                        } else {
                            // Names are built in the same order as cjenikList, so the index the
                            // dialog returns maps straight back to an id; with ids {A, B, C},
                            // picking the second name gives index 1 and opens B.
                            String[] list = new String[cjenikList.length];
                            for (int i = 0; i < cjenikList.length; i++) {
                                list[i] = Application.getDbHandler().getCjenikNaziv(cjenikList[i]);
                            }

                            ListSelectionFragment f = ListSelectionFragment.getInstance(this).setIsCancelable()
                                    .setSingleChoice()
                                    .setList(list);

                            f.show(getFragmentManager(), TAG_CJENIK_SELECT);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    openNalog(null);
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Clears and refills the existing list instead of replacing it, because the adapter holds this
     * same instance and would not see a new list.
     */
    private void loadData() {
        SpDbHelper    dbHandler = Application.getDbHandler();
        if (data == null) {
            data = new ArrayList<>();
        }
        data.clear();
        data.addAll(dbHandler.getSkladisteZadnje());
    }

    private void setupScreen() {
        // Must run after loadData so the adapter is built over the already-created, filled list.
        adapter = new StorageListAdapter(getActivity(), data);
        setListAdapter(adapter);
    }

    /**
     * When an active order exists, its stored price list overrides the argument and its id is also
     * sent as DokumentId; otherwise only the given CjenikId is sent. A failure to start the
     * activity is printed to the stack trace and not shown to the user.
     */
    private void openNalog(String cjenikId) {
        Intent i = new Intent(getActivity(), InternalOrderArticleListActivity.class);
        String internaNarudbaId = InternaNarudzba.getInternaNarudzbaActiveId(Application
                .getDbHandler());
        if (!StringUtil.isNullOrEmpty(internaNarudbaId)) {
            InternaNarudzba n = InternaNarudzba.get(Application.getDbHandler(), internaNarudbaId);
            cjenikId = n.cjenikId;
        }
        i.putExtra("CjenikId", cjenikId);
        if (internaNarudbaId != null) {
            i.putExtra("DokumentId", internaNarudbaId);
        }
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the price-list dialog is handled; the selected index is read before dismissing,
        // then used as a position in cjenikList.
        if (TAG_CJENIK_SELECT.equals(dialog.getTag())) {
            ListSelectionFragment f = (ListSelectionFragment) dialog;
            Integer[]             i = f.getResult();
            dialog.dismissAllowingStateLoss();
            openNalog(cjenikList[i[0]]);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
    }

    private class AsyncGetSkladiste extends ManagedAsyncTask<Void, Void, Integer> {
        private static final String TAG_PROGRESS_PRINT = "progress_bar";

        public AsyncGetSkladiste(Activity activity) {
            super(activity, "get_skladiste");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result;
            // Without a network the server is not contacted and 2 is returned in place of the
            // server call's result.
            if (ServiceStarter.isNetworkAvailable(getActivity())) {
                result = AppController.ServerReadSkladiste(Application.getAppConfig(),
                        Application.getDbHandler());
            } else {
                result = 2;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown under TAG_PROGRESS_PRINT, the tag onPostExecute uses to find and dismiss it,
            // so it must be shown before that lookup runs.
            ProgressDialogFragment f = ProgressDialogFragment.getInstance(null,
                    getActivity().getString(R.string.storage_contacting_server), false);

            f.show(StorageListFragment.this.getFragmentManager(), TAG_PROGRESS_PRINT);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            DialogFragment f = (DialogFragment) StorageListFragment.this.getFragmentManager().findFragmentByTag(
                    TAG_PROGRESS_PRINT);
            f.dismissAllowingStateLoss();

            // Reloads from the database whatever the result value, refilling the list the adapter
            // holds, and then notifies the adapter so the rows redraw.
            loadData();
            adapter.notifyDataSetChanged();
        }

    }

    private static class StorageListAdapter extends ArrayAdapter<Skladiste> {
        private final LayoutInflater mInflater;

        public StorageListAdapter(Context context, List<Skladiste> objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses a
            // default one.
            super(context, 0, objects);
            this.mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.storage_content, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.name  = (TextView) convertView.findViewById(R.id.textViewTitle);
                holder.note  = (TextView) convertView.findViewById(R.id.textViewNote);
                holder.extra = (TextView) convertView.findViewById(R.id.textViewExtra);
                // Captured from the freshly inflated row before any colour change, so it keeps the
                // layout's own colours for restoring on recycled rows.
                holder.extraDefaultColors = holder.extra.getTextColors();

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            Skladiste item = getItem(position);
            holder.name.setText(item.naziv);
            holder.note.setText(getContext().getString(R.string.storage_code) + ": " + StringUtil.safeString(item.sifra));
            // A null quantity still shows the label, followed by an empty value.
            holder.extra.setText(getContext().getString(R.string.quantity_short) + ": " +
                    (item.kolicina != null ? item.kolicina.toString() : ""));
            // A negative quantity turns the text red; for example, -3 shows red, while 0 or null
            // keeps the default colours.
            if (item.kolicina != null && item.kolicina.intValue() < 0) {
                holder.extra.setTextColor(getContext().getResources().getColor(R.color.red));
            } else {
                // Recycled rows may still carry the negative-quantity color
                holder.extra.setTextColor(holder.extraDefaultColors);
            }

            return convertView;
        }

        /**
         * Holds a row's child views and their default colours, stored as the row's tag at
         * inflation and read back when the row is reused.
         */
        static class ViewHolder {
            TextView name;
            TextView note;
            TextView extra;
            ColorStateList extraDefaultColors;
        }
    }
}
