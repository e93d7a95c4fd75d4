/*
 * Shows the client report for one day, built from that day's DnevnoIzvjesce entries in the local
 * database through ClientReportAdapter. onActivityCreated takes the date from saved state or from
 * the "Datum" argument, and the date must be set before any database query. onSaveInstanceState
 * stores it again. dnevnikRada, the work log for the date, controls both the work-time header and
 * whether the work-time menu item appears. onResume reloads it and rebuilds the header each time
 * the screen returns.
 */
package com.brabetix.android.ui.report;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.util.TitleHelper;
import com.brabetix.android.ui.util.view.WorktimeTextView;

import java.util.ArrayList;

public class ClientReportFragment extends ListFragment {

    /**
     * Menu item ids, matched again in onOptionsItemSelected.
     */
    private static final int MENU_WORKTIME = Menu.FIRST;
    private static final int MENU_FINANCIAL = Menu.FIRST + 1;
    /**
     * Static fields outlive the fragment instance. date belongs to this instance and is set from
     * saved state or arguments in onActivityCreated.
     */
    private int date;
    private static ClientReportAdapter adapter;
    /**
     * Null when the day has no work log. The header and the options menu both check it.
     */
    private DnevnikRada dnevnikRada;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_report, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called for the fragment.
        setHasOptionsMenu(true);

        // Saved state wins over arguments. On first creation without a "Datum" argument, date
        // keeps its default value.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null && b.containsKey("Datum")) {
                date = b.getInt("Datum");
            }
        } else {
            date = savedInstanceState.getInt("Datum");
        }

        SpDbHelper dbHandler = Application.getDbHandler();

        // The shared adapter is replaced with a new one on each activity creation, filled with the
        // rows for the current date.
        adapter = new ClientReportAdapter(getActivity(), R.layout.client_report_content2,
                dbHandler.getDnevnoIzvjesceLokacijaArrayList(date));

        setListAdapter(adapter);
        // With no entries, the list view is hidden and the R.id.empty text is shown.
        if (adapter.getCount() <= 0) {
            getListView().setVisibility(View.GONE);

            if (getView() == null) {
                getActivity().finish();
            }

            ((TextView) getView().findViewById(R.id.empty)).setVisibility(View.VISIBLE);
        }

        // Only the count is used: any unknown location shows the warning bar.
        ArrayList<String> list = dbHandler.getDnevnoIzvjesceUnknownLocations(date);

        if (list.size() > 0) {
            showWarning();
        }

        // Loaded here so the log is known when the options menu is built.
        dnevnikRada = Application.getDbHandler().getDnevnikRada(date);

        getActivity().getActionBar().setTitle(
                StringHelper.formatDate(DateTimeUtil.getDate(date), getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Work time is offered only when no log exists for the day and the user is paid. The
        // financial item is always added.
        if (dnevnikRada == null) {
            if (CommonFunctions.isPaidUser())
                menu.add(0, MENU_WORKTIME, 0, getString(R.string.tab_report_worktime));
        }
        menu.add(0, MENU_FINANCIAL, 0, getString(R.string.report_financial));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case MENU_WORKTIME:
                openWorktime();
                result = true;
                break;
            case MENU_FINANCIAL:
                // The same screen for the same day, showing the financial report.
                Intent intent = new Intent("com.brabetix.android.CLIENT_REPORT");
                // The target screen receives the same date and a navigation extra of 1.
                intent.putExtra("Datum", date);
                intent.putExtra("navigation", 1);
                startActivity(intent);
                result = true;
                break;

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The log is reloaded because the work-time screen opened from here edits this date. The
        // header then reflects any change on return.
        dnevnikRada = Application.getDbHandler().getDnevnikRada(date);
        setupScreenDnevnikRada(getView());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the date lets a recreated fragment show the same day.
        outState.putInt("Datum", date);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent("com.brabetix.android.DETAIL_REPORT");
        Bundle bundle = new Bundle();
        // The detail screen gets the clicked entry's location and datum, plus the current putnik
        // id and name.
        bundle.putString("LokacijaId", ((DnevnoIzvjesce) l.getItemAtPosition(position)).lokacijaId);
        bundle.putInt("Datum", ((DnevnoIzvjesce) l.getItemAtPosition(position)).datum);

        bundle.putString("putnikId", Application.getPutnikId(Application.getDbHandler()));
        bundle.putString("putnikNaziv", Application.getPutnikNaziv(Application.getDbHandler()));

        intent.putExtras(bundle);

        // When no activity handles the action, the exception goes to the application's handler and
        // does not crash the screen.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            Application.getExceptionHandler().handle(ex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * The header is visible only with a log. Duration is shown only when both times exist. Mileage
     * needs both readings above zero and is end minus start, so 12500 and 12640 shows "140".
     * Tapping the header opens the work-time screen.
     */
    private void setupScreenDnevnikRada(View rootView) {
        WorktimeTextView titleWorktime = (WorktimeTextView) rootView.findViewById(R.id.workLayout);

        if (dnevnikRada != null) {
            ViewHelper.setVisibility(rootView, R.id.workTitle, View.VISIBLE);
            titleWorktime.setVisibility(View.VISIBLE);
            if (dnevnikRada.vrijemeKraja != null && dnevnikRada.vrijemePocetka != null) {
                long sati = DateTimeUtil.hoursBetween(dnevnikRada.vrijemePocetka, dnevnikRada.vrijemeKraja);
                long minute = DateTimeUtil.minutesBetween(dnevnikRada.vrijemePocetka, dnevnikRada.vrijemeKraja, sati);

                titleWorktime.setDuration(String.valueOf(sati) + getString(R.string.hour_short)
                        + String.valueOf(minute) + getString(R.string.minute_short));
            }
            if (dnevnikRada.kilometriKraj > 0 && dnevnikRada.kilometriPocetak > 0) {
                titleWorktime.setMileage(String.valueOf(dnevnikRada.kilometriKraj - dnevnikRada.kilometriPocetak));
            }
            String period = "";
            if (dnevnikRada.vrijemePocetka != null) {
                period += StringHelper.formatTime(dnevnikRada.vrijemePocetka, getActivity());
            }
            if (dnevnikRada.vrijemeKraja != null) {
                period += " - " + StringHelper.formatTime(dnevnikRada.vrijemeKraja, getActivity());
            }
            titleWorktime.setPeriod(period);

            titleWorktime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWorktime();
                }
            });

        } else {
            ViewHelper.setVisibility(rootView, R.id.workTitle, View.GONE);
            titleWorktime.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the current activity's action as "Back", Mode 2, this date and the orange theme to
     * the work-time screen.
     */
    private void openWorktime() {
        Intent intent = new Intent("com.brabetix.android.WORK_TIME_SET");
        Bundle bundle = new Bundle();
        bundle.putString("Back", getActivity().getIntent().getAction());
        bundle.putInt("Mode", 2);
        bundle.putInt("Datum", date);
        bundle.putInt("ThemeId", R.style.Theme_Orange);
        intent.putExtras(bundle);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Application.getExceptionHandler().handle(ex);
        }
    }

    /**
     * Does nothing without a view. Otherwise it hides the bar's own dividers and shows the warning
     * label built by TitleHelper.
     */
    private void showWarning() {
        if (getView() != null) {
            View v = getView().findViewById(R.id.warningBar);

            ViewHelper.setVisibility(v, R.id.dividerUpper, View.GONE);
            ViewHelper.setVisibility(v, R.id.dividerBottom, View.GONE);

            v.setVisibility(View.VISIBLE);

            ViewHelper.setSpanned(v, R.id.text, TitleHelper.getWarningLabel(
                    getActivity().getString(R.string.history_clients_warning), getActivity()));
        }
    }
}
