/*
 * Shows a sales-rep summary report for a chosen date range: it posts the range to the server, then
 * fills a line chart, two pie charts and several lists from the reply. The two date fields hold
 * the only copy of the range; the preset filter dialog, the two date pickers and
 * setUserVisibleHint all write or read them, then call requestDataFromServer, which starts a
 * DownloadDataFromWeb task. That task's onPostExecute looks up the section views, sizes the chart
 * arrays from numberOfPoints, and calls the builders that turn the reply into rows and chart data.
 * Three flags plus the header click listeners switch each section between its list and its chart.
 */
package com.brabetix.android.ui.report;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.JsonReadObject;
import com.brabetix.android.core.entity.extended.JsonChartSummaryData;
import com.brabetix.android.core.entity.extended.JsonSummaryReportData;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.entity.SummaryActivitiesData;
import com.brabetix.android.entity.SummaryFormReportData;
import com.brabetix.android.entity.SummaryPriceScanReportData;
import com.brabetix.android.entity.SummaryReportData;
import com.brabetix.android.entity.SummaryTeamEffortData;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.IDialogChooseListFragmentListener;
import com.brabetix.android.ui.dialog.DialogChooseFromListFragmentStyled;
import com.brabetix.android.ui.emailing.EmailingActivity;
import com.brabetix.android.ui.util.SummaryReportHelper;
import com.brabetix.android.ui.util.TitleHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

public class SummaryReportFragment extends Fragment implements IDialogChooseListFragmentListener {

    /**
     * Result of checkIfDateInYearRange: the range fits, is longer than yearMilliseconds, or ends
     * before it starts.
     */
    public enum DateStatus {
        DATE_OK,
        DATE_LARGER_THEN_LIMIT,
        DATE_IN_MINUS
    }

    /**
     * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int SEND_EMAIL = 1;

    /**
     * Request parameter names sent by DownloadDataFromWeb.doInBackground.
     */
    private static final String DATE_BEGIN_PARAM = "datebegin";
    private static final String DATE_END_PARAM = "dateend";
    private static final String DATE_PERIOD_PARAM = "period";
    /**
     * Format the server expects for both dates; the fields use the system display format, so
     * requestDataFromServer converts between the two.
     */
    private static final String SUMMARY_REPORT_SERVER_DATE_FORMAT = "MM/dd/yyyy";

    /**
     * 365 × 24 × 3600 × 1000 = 31,536,000,000 ms. checkIfDateInYearRange compares against it as a
     * double.
     */
    private static final BigInteger yearMilliseconds = new BigInteger("31536000000"); // number of milliseconds from one year (365 days)

    /**
     * Loaded in onCreateView; its flags decide which rows and headers appear in
     * setUserVisibleHint, getReportListOfActivities and onPostExecute.
     */
    private CDefaults defaults;

    private PieChartView pieChartViewActivities;
    private PieChartView pieChartViewSchedule;
    /**
     * Holds the last pie data built by initializePieChartData. Both pie charts assign it, so after
     * a load it refers to whichever chart was built last.
     */
    private PieChartData data;

    private LinearLayout llTeamEffort;
    private LinearLayout llActivities;
    private LinearLayout llSchedules;
    private LinearLayout llSalesAndMerch;

    private LinearLayout llActivitiesLegend;
    private LinearLayout llSchedulesLegend;

    private LinearLayout llActivitiesSummary;

    private FrameLayout flLineChart;

    /**
     * True while the chart, not the list, is shown in the matching section; toggled by the header
     * click listeners and reset to false on each successful load.
     */
    private boolean activitiesVisible;
    private boolean activitiesByTypeVisible;
    private boolean schedulingVisible;

    /**
     * Checked by the three header click listeners before they toggle a section.
     */
    private boolean animationInProgress = false;

    private RelativeLayout rlActivitiesPieChart;
    private RelativeLayout rlSchedulingPieChart;
    private EditText etFromDate;
    private EditText etToDate;
    private TextView tvDialogSetFilter;
    private TextView tvNoInternet;
    private LinearLayout rlSummaryReportData;
    private LinearLayout llSummaryFilter;
    private ProgressBar pbLoadingData;
    private ImageView btnResetLineGraph;
    private ScrollView svSummary;

    /**
     * Most recent download task; onDestroy cancels only this one.
     */
    private DownloadDataFromWeb downloadDataFromWeb;

    /**
     * Count of chart series: time at client, visited clients and total activities, in that order
     * inside generateDataForLineGraph.
     */
    private final int numberOfLines = 3;

    private final int maxNumberOfLines = 3;
    /**
     * Points per series. Starts at 12 and is replaced by the server's x-dot count before each
     * chart build.
     */
    private int numberOfPoints = 12;
    /**
     * Per series and point, the value scaled to a percent of that series' maximum; allocated in
     * onPostExecute as [numberOfLines][numberOfPoints].
     */
    private float[][] randomNumbersTab;
    /**
     * Raw server strings for each point, shown as the label of a selected point.
     */
    private String[][] randomNumbersTabTitle;

    private LineChartView lineChart;
    private LineChartData lineChartData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.summary_report_fragment, container, false);

        // Must be loaded before setUserVisibleHint or any download result runs, since both read
        // its flags.
        defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");

        svSummary = (ScrollView) v.findViewById(R.id.sv_report_fragment);

        lineChart = (LineChartView) v.findViewById(R.id.lineChart);
        ImageView transparentImageView = (ImageView) v.findViewById(R.id.transparent_image);

        // An overlay image takes touches over the chart area so drags can reach the chart instead
        // of scrolling the page.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                int action = event.getAction();
                // Returning false for down and move does not consume them, so the event can go on
                // to other views.
                boolean val = false;
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                	// Disallow ScrollView to intercept touch events. 
                    svSummary.requestDisallowInterceptTouchEvent(true);
                    break;

                // Releasing the finger gives scrolling back to the ScrollView.
                case MotionEvent.ACTION_UP: //Allow ScrollView to intercept touch events. 
                    svSummary.requestDisallowInterceptTouchEvent(false);
                    val = true;
                    break;

                // Repeated on every move because the parent can otherwise start intercepting again
                // during the gesture.
                case MotionEvent.ACTION_MOVE: 
                    svSummary.requestDisallowInterceptTouchEvent(true);
                    break;

                default: 
                    val = true;

                }
                return val;
            }
        });
        pbLoadingData = (ProgressBar) v.findViewById(R.id.pb_summary_loading);

        rlSummaryReportData = (LinearLayout) v.findViewById(R.id.rl_summary_report_data);
        llSummaryFilter = (LinearLayout) v.findViewById(R.id.ll_summary_filter);
        tvNoInternet = (TextView) v.findViewById(R.id.tv_no_internet_summary);
        tvDialogSetFilter = (TextView) v.findViewById(R.id.tv_filter_predefined_values);

        etFromDate = (EditText) v.findViewById(R.id.et_from_date);
        etToDate = (EditText) v.findViewById(R.id.et_to_date);

        btnResetLineGraph = (ImageView) v.findViewById(R.id.btn_reset_line_graph);

        // Both fields start at today, so the first automatic request covers a single day.
        setFilterViews(etFromDate, etToDate);

        etFromDate.setOnTouchListener(fromTouchListener);
        // With no key listener and no focus, the fields can't be typed into; only the touch
        // listeners change them, through a date picker.
        etFromDate.setKeyListener(null);

        etToDate.setOnTouchListener(toTouchListener);
        etToDate.setKeyListener(null);

        etToDate.setFocusable(false);
        etFromDate.setFocusable(false);


        etToDate.setGravity(Gravity.CENTER);
        etFromDate.setGravity(Gravity.CENTER);

        btnResetLineGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetViewport();
            }
        });

        return v;
    }



    /**
     * Sets a fixed window: y from 0 to 200 while the scaled values run from 0 to 100, leaving room
     * above the top point; x from 0 to numberOfPoints - 1, for example 0 to 11 for 12 points. It
     * sets both the maximum and the current viewport, so any zoom or pan is undone, and zoom is
     * limited to the x axis.
     */
    private void resetViewport() {
        // Reset viewport height range to (0,200)
        final Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.bottom = 0;
        v.top = 200;
        v.left = 0;
        v.right = numberOfPoints - 1;
        lineChart.setMaximumViewport(v);
        lineChart.setCurrentViewport(v);
        lineChart.setZoomType(ZoomType.HORIZONTAL);
    }

    /**
     * Builds the three chart lines. For each series, a first pass finds its largest value and a
     * second pass scales every value to a percent of it. For example, values "2", "5" and "10"
     * give 20, 50 and 100, and labels keep "2", "5" and "10". A series whose maximum is 0 gets all
     * zeros, so no division by zero happens. The arrays must already be sized to numberOfPoints.
     */
    private void generateDataForLineGraph(final JsonChartSummaryData jsonChartSummaryData) {
        final List<Line> lines = new ArrayList<Line>();

        float maxValueForTimeAtClient = 0;
        float maxValueForClientVisits = 0;
        float maxValueForActivities = 0;
        // Each series is scaled on its own, so the three lines share the 0 to 100 range even when
        // their raw magnitudes differ widely.
        for (int i = 0; i < numberOfLines; i++) {
            int color;
            final Line line;
            // Set color and values (scaled to percent of the maximum) for every line
            if (i == 0) {
            	color = getResources().getColor(R.color.hard_red);
                
                for (int k = 0; k < jsonChartSummaryData.getChartTimeAtClientValues().length; k++) {
                    final float number = Integer.valueOf(jsonChartSummaryData.getChartTimeAtClientValues()[k]);      
                    if (number > maxValueForTimeAtClient) {
                    	maxValueForTimeAtClient = number;
                    }
                }
                for (int k = 0; k < jsonChartSummaryData.getChartTimeAtClientValues().length; k++) {
                	final float number = Integer.valueOf(jsonChartSummaryData.getChartTimeAtClientValues()[k]);                         
                    // The strings are parsed again here; the percent is relative to the maximum
                    // found in the loop above.
                    randomNumbersTab[i][k] = maxValueForTimeAtClient > 0 ? (number / maxValueForTimeAtClient) * 100 : 0;
                    randomNumbersTabTitle[i][k] = jsonChartSummaryData.getChartTimeAtClientValues()[k];
                }               
            } else if (i == 1) {
            	color = getResources().getColor(R.color.turqouise);
                
                for (int k = 0; k < jsonChartSummaryData.getChartVisitedClientsValues().length; k++) {                	
                    final float number = Integer.valueOf(jsonChartSummaryData.getChartVisitedClientsValues()[k]);                   
                    if (number > maxValueForClientVisits) {
                    	maxValueForClientVisits = number;
                    }
                }
                for (int k = 0; k < jsonChartSummaryData.getChartVisitedClientsValues().length; k++) {
                	final float number = Integer.valueOf(jsonChartSummaryData.getChartVisitedClientsValues()[k]);                 
                    randomNumbersTab[i][k] = maxValueForClientVisits > 0 ? (number / maxValueForClientVisits) * 100 : 0;
                    randomNumbersTabTitle[i][k] = jsonChartSummaryData.getChartVisitedClientsValues()[k];                                      
                }
            } else {
            	color = getResources().getColor(R.color.yellow_greenish);                 
                for (int k = 0; k < jsonChartSummaryData.getChartTotalActivitiesValues().length; k++) {
                    final float number = Integer.valueOf(jsonChartSummaryData.getChartTotalActivitiesValues()[k]);
                       
                    if (number > maxValueForActivities) {
                    	maxValueForActivities = number;
                    }
                }
                for (int k = 0; k < jsonChartSummaryData.getChartTotalActivitiesValues().length; k++) {
                    final float number = Integer.valueOf(jsonChartSummaryData.getChartTotalActivitiesValues()[k]);
                         
                    randomNumbersTab[i][k] = maxValueForActivities > 0 ? (number / maxValueForActivities) * 100 : 0;
                    randomNumbersTabTitle[i][k] = jsonChartSummaryData.getChartTotalActivitiesValues()[k];                       
                }
            }
            final List<PointValue> values = new ArrayList<PointValue>();
            // Points are read up to numberOfPoints, not the series length; slots the series did
            // not fill keep the array defaults of 0 and null.
            for (int j = 0; j < numberOfPoints; ++j) {
                values.add(new PointValue(j, randomNumbersTab[i][j]).setLabel(randomNumbersTabTitle[i][j]));
            }

            line = new Line(values);
            line.setColor(color);
            // Raw labels appear only for the point the user selects, which keeps a 12-point chart
            // readable.
            line.setHasLabelsOnlyForSelected(true);
            lines.add(line);
        }

        lineChartData = new LineChartData(lines);

        int chartDayDifference = jsonChartSummaryData.getChartDayDifference();

        // Prepare values for X axis; if graph values are for one day, labels get the hour suffix
        final ArrayList<AxisValue> xAxisValueLabels = new ArrayList<AxisValue>();

        for (int i = 0; i < numberOfPoints; ++i) {
        	// A difference of 0 means the chart covers one day, so x values are hours and get the
        	// hour_short suffix; longer ranges use the server labels unchanged.
        	if (chartDayDifference == 0) {
        		 xAxisValueLabels.add(new AxisValue(i).setLabel(jsonChartSummaryData.getChartXAxisValues()[i] + getString(R.string.hour_short)));
        	} else {
        		 xAxisValueLabels.add(new AxisValue(i).setLabel(jsonChartSummaryData.getChartXAxisValues()[i]));
        	}
           
        }

        // Prepare X axis style
        final Axis axisX = new Axis();
        axisX.setValues(xAxisValueLabels);
        // Keeps room for three label characters on the x axis.
        axisX.setMaxLabelChars(3);
        axisX.setHasSeparationLine(true);
        
        lineChartData.setAxisXBottom(axisX);
        lineChartData.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChart.setLineChartData(lineChartData);
        // Selection must be enabled for the selected-only labels set above to appear.
        lineChart.setValueSelectionEnabled(true);
    }

    /**
     * Replaces the summary cards with one card per entry, in list order; removeAllViews stops rows
     * from piling up on repeated loads.
     */
    private void addDataToActivitiesSummary(LinearLayout llActivitiesSummary, ArrayList<SummaryActivitiesData> listOfSummaryActivitiesDatas) {
        llActivitiesSummary.removeAllViews();
        for (SummaryActivitiesData sad : listOfSummaryActivitiesDatas) {
            RelativeLayout llActivitySummaryItem =
                    (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_activity_summary_item, llActivitiesSummary, false);
            SummaryReportHelper.setActivityCard(llActivitySummaryItem, sad.getHeaderText(), sad.getTextNumber(), sad.getTextAvg(), sad.getColor());
            llActivitiesSummary.addView(llActivitySummaryItem);
        }
    }

    /**
     * Same rebuild-from-scratch pattern as above, with one title and value row per team-effort
     * entry.
     */
    private void addDataToTeamEffort(LinearLayout llTeamEffort, ArrayList<SummaryTeamEffortData> listOfSummaryTeamEffortData) {
        llTeamEffort.removeAllViews();
        for (SummaryTeamEffortData sted : listOfSummaryTeamEffortData) {
            RelativeLayout llTeamEffortReportItem =
                    (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_team_effort_item, llTeamEffort, false);
            SummaryReportHelper.setReportTeamEffortView(llTeamEffortReportItem, sted.getTeamEffortTitle(), sted.getTeamEffortNumber());
            llTeamEffort.addView(llTeamEffortReportItem);
        }
    }

    /**
     * Rebuilds a list section. Each entry gets a row, and its form and price-scan sub-items are
     * added into that row's sub-item container. hideExpand is passed through to the row helper;
     * the schedules list passes true and the activities list false.
     */
    private void addDataToViews(LinearLayout layout, ArrayList<SummaryReportData> listOfSummaryReportData, boolean hideExpand) {
        layout.removeAllViews();

        for (SummaryReportData srd : listOfSummaryReportData) {
            RelativeLayout llReportItem = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_report_item, layout, false);
            LinearLayout llReportSubItems = (LinearLayout) llReportItem.findViewById(R.id.llReportSubItems);
            SummaryReportHelper.setReportItemView(getActivity(), llReportItem, llReportSubItems, srd.getActivityIconResourceId(), srd.getActivityName(), srd.getNumberOfActivities(), hideExpand);
            if (srd.getListOfFormsSubItems().size() > 0) {
                for (SummaryFormReportData sfrd : srd.getListOfFormsSubItems()) {
                    RelativeLayout rlReportSubItem =
                            (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_report_subitem, layout, false);
                    SummaryReportHelper.setReportSubItemView(rlReportSubItem, sfrd.formName, sfrd.numberOfOccurrences);
                    llReportSubItems.addView(rlReportSubItem);
                }
            }
            if (srd.getListOfPriceScanSubItems().size() > 0) {
                for (SummaryPriceScanReportData spsrd : srd.getListOfPriceScanSubItems()) {
                    RelativeLayout rlReportSubItem =
                            (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_report_subitem, layout, false);
                    SummaryReportHelper.setReportSubItemView(rlReportSubItem, spsrd.priceScanName, spsrd.numberOfOccurrences);
                    llReportSubItems.addView(rlReportSubItem);
                }
            }

            layout.addView(llReportItem);
        }
    }

    /**
     * An icon id of -1 marks a text-only entry, such as the total-sales row from
     * getSalesListSummary, which then uses the plainer team-effort row layout instead of the icon
     * row.
     */
    private void addSalesDataToViews(LinearLayout layout, ArrayList<SummaryReportData> listOfSummaryReportData) {
        layout.removeAllViews();

        for (SummaryReportData srd : listOfSummaryReportData) {
            RelativeLayout rlSalesItem;
            if (srd.getActivityIconResourceId() != -1) {
                rlSalesItem = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_report_item, layout, false);
                SummaryReportHelper.setSalesItemView(rlSalesItem, srd.getActivityIconResourceId(), srd.getActivityName(), srd.getNumberOfActivities());
            } else {
                rlSalesItem = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_team_effort_item, layout, false);
                SummaryReportHelper.setReportTeamEffortView(rlSalesItem, srd.getActivityName(), srd.getNumberOfActivities());
            }
            layout.addView(rlSalesItem);
        }
    }

    /**
     * Fills both date fields with today's date in the system display format.
     */
    private void setFilterViews(EditText from, EditText to) {
        final Calendar c = Calendar.getInstance();
        from.setText(DateTimeUtil.getSystemDateFromDate(c.getTime()));
        to.setText(DateTimeUtil.getSystemDateFromDate(c.getTime()));
    }

    private void setTitleForSection(final View layoutTitle, String text) {
        layoutTitle.setVisibility(View.VISIBLE);
        TitleHelper.setTitleText(layoutTitle, text, getResources().getColor(R.color.black));
    }

    private void setSwitchOnClickListener(View layout, final OnClickListener clickListener) {
        TitleHelper.setSwitchOnClickListener(layout, clickListener);
    }

    /**
     * Swaps two views: when contentLoaded is true, firstView (a chart) fades in over 700 ms and
     * secondView (its list) is hidden; otherwise the reverse. The hidden view goes straight to
     * GONE with no fade. animationInProgress is false again by the time this returns, while the
     * fade keeps running.
     */
    private void showHistoryOrPieChart(boolean contentLoaded, final View firstView, final View secondView) {
        animationInProgress = !animationInProgress;
        final View showView;
        if (contentLoaded) {
            showView = firstView;
        } else {
            showView = secondView;
        }
        final View view = contentLoaded ? secondView : firstView;
        showView.setAlpha(0);
        showView.setVisibility(View.VISIBLE);
        showView.animate().alpha(1f).setDuration(700).setListener(null);
        view.setVisibility(View.GONE);
        animationInProgress = false;
    }

    /**
     * Fills one pie chart and its legend. Only entries with a count above 0 become slices and
     * legend rows. If none do, the chart and legend are hidden, and the no-data panel shows the
     * activities or schedules message chosen by pieChartForActivities.
     */
    private void initializePieChartData(PieChartView pc, LinearLayout ll, ArrayList<SummaryReportData> srd, RelativeLayout rlActivitiesPieChart, boolean pieChartForActivities) {
        boolean emptyPieChart = true;
        final RelativeLayout rlSummaryReportNoData = (RelativeLayout) rlActivitiesPieChart.findViewById(R.id.rl_summary_report_no_data);
        final TextView tvNoData = (TextView) rlSummaryReportNoData.findViewById(R.id.tv_summary_report_no_data_text);

        // Clears any slices from an earlier load before the new ones are built.
        pc.setPieChartData(new PieChartData());

        ll.removeAllViews();

        final List<SliceValue> values = new ArrayList<SliceValue>();

        int numberOfAllActivities = 0;

        // The total includes zero entries; they add nothing, so it equals the sum of the sliced
        // entries.
        for (SummaryReportData data : srd) {
            numberOfAllActivities += Integer.valueOf(data.getNumberOfActivities());
        }

        for (final SummaryReportData data : srd) {
            if (Integer.valueOf(data.getNumberOfActivities()) > 0) {
                LinearLayout llLegendItem = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.template_summary_legend_item, ll, false);
                final SliceValue sliceValue = new SliceValue(Integer.valueOf(data.getNumberOfActivities()), getResources().getColor(data.getColor()));
                // Example: counts 3, 1 and 0 give a total of 4, and slices labelled "75%" and
                // "25%"; the zero entry gets no slice.
                sliceValue.setLabel(getRoundedPercentage(Integer.valueOf(data.getNumberOfActivities()), numberOfAllActivities) + "%");
                values.add(sliceValue);
                SummaryReportHelper.setLegendItem(llLegendItem, data);
                ll.addView(llLegendItem);
                emptyPieChart = false;
            }
        }

        if (!emptyPieChart) {
            rlSummaryReportNoData.setVisibility(View.GONE);
            pc.setVisibility(View.VISIBLE);
            ll.setVisibility(View.VISIBLE);

            data = new PieChartData(values);
            data.setHasLabels(true);
            data.setHasCenterCircle(true);
            data.setValueLabelBackgroundEnabled(false);
            data.setValueLabelTextSize(14);

            pc.setPieChartData(data);
            pc.setValueSelectionEnabled(true);
            pc.setChartRotationEnabled(false);
            // A fixed 270-degree start angle, with user rotation turned off so it stays there.
            pc.setChartRotation(270, false);
        } else {
            pc.setVisibility(View.GONE);
            ll.setVisibility(View.GONE);
            rlSummaryReportNoData.setVisibility(View.VISIBLE);

            if (pieChartForActivities) {
                tvNoData.setText(getString(R.string.report_no_data));
            } else {
                tvNoData.setText(getString(R.string.report_no_data_schedules));
            }
        }
    }

    /**
     * The integer product is divided by a float and truncated, so 1 of 3 gives 100 / 3 = 33.33,
     * which becomes 33; the labels can sum to less than 100. It is only called when the total is
     * above 0.
     */
    private int getRoundedPercentage(int numberOfSpecificActivity, float numberOfAllActivities) {
        return (int)((numberOfSpecificActivity * 100) / numberOfAllActivities);
    }

    /**
     * On finger-up, opens a date picker preset to the date in the to field. If that text does not
     * parse, no dialog opens. The result goes to dateSetListenerTo.
     */
    private final OnTouchListener toTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                Date da = DateTimeUtil.getDateFromString(etToDate.getText().toString());
                if (da != null) {
                    final Calendar gc = new GregorianCalendar();
                    gc.setTime(da);
                    final DatePickerDialog d = new DatePickerDialog(getActivity(), dateSetListenerTo, gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));
                    d.show();
                }
            }
            // Not consuming the event leaves normal handling of the field in place.
            return false;
        }
    };

    /**
     * Same as the to-field listener, but for the from field and dateSetListenerFrom.
     */
    private final OnTouchListener fromTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                Date da = DateTimeUtil.getDateFromString(etFromDate.getText().toString());
                if (da != null) {
                    final Calendar gc = new GregorianCalendar();
                    gc.setTime(da);
                    final DatePickerDialog d = new DatePickerDialog(getActivity(), dateSetListenerFrom, gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));
                    d.show();
                }
            }
            return false;
        }
    };

    @Override
    public void onDialogPositiveClick(String selectedItemText) {
        Calendar c = Calendar.getInstance();
        Calendar calendarTo = Calendar.getInstance();

        if (selectedItemText.equals(getString(R.string.reports_today))) {
            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_yesterday))) {
            // Both ends move back one day, so the range is exactly yesterday.
            c.add(Calendar.DAY_OF_MONTH, -1);
            calendarTo.add(Calendar.DAY_OF_MONTH, -1);

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_this_week))) {
            // From the first day of the current week, by locale, up to today.
            c.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek()); // get first day of the week - f.e. Monday or Sunday depending on user regional settings

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_last_week))) {
            // Both ends step back a week. Then start goes to the locale's first day and end to
            // that day plus 6; with Sunday (1) as first day, end becomes Saturday (7).
            c.add(Calendar.WEEK_OF_MONTH, -1);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); // get first day of the week - f.e. Monday or Sunday depending on user regional settings
            calendarTo.add(Calendar.WEEK_OF_MONTH, -1);
            calendarTo.set(Calendar.DAY_OF_WEEK, calendarTo.getFirstDayOfWeek() + 6); // get last day of the week

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_this_month))) {
            // From the 1st of this month to today.
            c.set(Calendar.DAY_OF_MONTH, 1);

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_last_month))) {
            // From the 1st to the last day of the previous month; getActualMaximum gives 28, 29,
            // 30 or 31 to match that month.
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH, 1);

            calendarTo.add(Calendar.MONTH, -1);
            calendarTo.set(Calendar.DAY_OF_MONTH, calendarTo.getActualMaximum(Calendar.DAY_OF_MONTH)); // get last day of the month

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_this_year))) {
            // From day 1 of this year to today.
            c.set(Calendar.DAY_OF_YEAR, 1);

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else if (selectedItemText.equals(getString(R.string.filter_last_year))) {
            // From day 1 to day 365 or 366 of the previous year, depending on its actual length.
            c.add(Calendar.YEAR, -1);
            c.set(Calendar.DAY_OF_YEAR, 1);

            calendarTo.add(Calendar.YEAR, -1);
            calendarTo.set(Calendar.DAY_OF_YEAR, calendarTo.getActualMaximum(Calendar.DAY_OF_YEAR)); // get last day of the year

            setDatesFromFilter(c.getTime(), calendarTo.getTime());
            requestDataFromServer();
        } else {
            Toast.makeText(getActivity(), "whoooot, this can't happen!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes only the non-null dates into the fields in the system display format; a null leaves
     * that field unchanged.
     */
    private void setDatesFromFilter(Date dateFrom, Date dateTo) {
        if (dateFrom != null) {
            etFromDate.setText(DateTimeUtil.getSystemDateFromDate(dateFrom));
        }

        if (dateTo != null) {
            etToDate.setText(DateTimeUtil.getSystemDateFromDate(dateTo));
        }
    }

    /**
     * Stores the picked end date, then re-reads both fields so the check uses exactly what they
     * show. If the range is now negative or longer than a year, setEditTextDateToValue moves the
     * from field to fit, and then the report reloads.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListenerTo = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            etToDate.setText(DateTimeUtil.getSystemDateFromDate(c.getTime()));
            Date toDate = DateTimeUtil.getDateFromString(etToDate.getText().toString()),
                 fromDate = DateTimeUtil.getDateFromString(etFromDate.getText().toString());

            DateStatus d = checkIfDateInYearRange(fromDate, toDate);

            setEditTextDateToValue(d, etFromDate, toDate, true);

            requestDataFromServer();
        }
    };

    /**
     * Mirror of dateSetListenerTo: the start date was picked, so any correction goes to the to
     * field, based on the new from date.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListenerFrom = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            etFromDate.setText(DateTimeUtil.getSystemDateFromDate(c.getTime()));
            Date toDate = DateTimeUtil.getDateFromString(etToDate.getText().toString()),
                 fromDate = DateTimeUtil.getDateFromString(etFromDate.getText().toString());

            DateStatus d = checkIfDateInYearRange(fromDate, toDate);

            setEditTextDateToValue(d, etToDate, fromDate, false);

            requestDataFromServer();
        }
    };

    /**
     * Starts a download only when the fragment has a view and the network is up; otherwise nothing
     * happens and the current report stays. Both field texts are converted to MM/dd/yyyy before
     * being passed as the task's two parameters.
     */
    private void requestDataFromServer() {
        if (getView() != null && CommonFunctions.isNetworkAvailable(getActivity())) {
            downloadDataFromWeb = new DownloadDataFromWeb(getView(), rlSummaryReportData, pbLoadingData);
            downloadDataFromWeb.execute(new String[]
                    {
                            DateTimeUtil.getStringFormatedDateFromString(etFromDate.getText().toString(), SUMMARY_REPORT_SERVER_DATE_FORMAT),
                            DateTimeUtil.getStringFormatedDateFromString(etToDate.getText().toString(), SUMMARY_REPORT_SERVER_DATE_FORMAT)
                    }
            );
        }
    }

    /**
     * Two sales rows: document count with an icon, and total sales with -1 as icon, which
     * addSalesDataToViews renders as a plain row. Both pass color 0 and no sub-items.
     */
    private ArrayList<SummaryReportData> getSalesListSummary(JsonSummaryReportData jsonSummaryReportData) {
        ArrayList<SummaryReportData> listOfSalesDatas = new ArrayList<SummaryReportData>();
        listOfSalesDatas.add(new SummaryReportData(getString(R.string.reports_documents), jsonSummaryReportData.numberOfOrders, R.drawable.purchase_order_green, 0, null, null));
        listOfSalesDatas.add(new SummaryReportData(getString(R.string.article_detail_total), jsonSummaryReportData.totalSalesCurrency, -1, 0, null, null));
        return listOfSalesDatas;
    }

    /**
     * The three summary cards: time at client, client visits and activities. The time value is
     * hours, the hour_short string, a colon, minutes and the minute_short string.
     */
    private ArrayList<SummaryActivitiesData> getReportListActivitiesSummary(JsonSummaryReportData jsonSummaryReportData) {
        ArrayList<SummaryActivitiesData> listOfSummaryActivitiesDatas = new ArrayList<SummaryActivitiesData>();

        listOfSummaryActivitiesDatas.add(new SummaryActivitiesData(R.drawable.rounded_top_shape_hard_red,
                getString(R.string.summary_time_at_client),
                jsonSummaryReportData.timeAtClientHours + getString(R.string.hour_short) + ":"
                        + jsonSummaryReportData.timeAtClientMinutes + getString(R.string.minute_short),
                getString(R.string.summary_total_time_at_client)));

        listOfSummaryActivitiesDatas.add(new SummaryActivitiesData(R.drawable.rounded_top_shape_turquoise,
                getString(R.string.summary_client_visits),
                jsonSummaryReportData.numberOfClientVisits,
                getString(R.string.summary_avg_visits) + ": " + jsonSummaryReportData.numberOfClientVisitsAvg));

        listOfSummaryActivitiesDatas.add(new SummaryActivitiesData(R.drawable.rounded_top_shape_yellow,
                getString(R.string.tab_client_activities),
                jsonSummaryReportData.numberOfActivities,
                getString(R.string.summary_avg_activities) + ": " + jsonSummaryReportData.numberOfActivitiesAvg));

        return listOfSummaryActivitiesDatas;
    }

    /**
     * Team-effort rows in display order: days active, working time in the same hours:minutes form
     * as above, mileage and visited clients.
     */
    private ArrayList<SummaryTeamEffortData> getReportListTeamEffortData(JsonSummaryReportData jsonSummaryReportData) {
        ArrayList<SummaryTeamEffortData> listOfTeamEffortData = new ArrayList<SummaryTeamEffortData>();

        listOfTeamEffortData.add(new SummaryTeamEffortData(getString(R.string.summary_team_effort_days), jsonSummaryReportData.daysActive));

        listOfTeamEffortData.add(new SummaryTeamEffortData(getString(R.string.summary_team_effort_working_time),
                jsonSummaryReportData.workingTimeHours + getString(R.string.hour_short) + ":" + jsonSummaryReportData.workingTimeMin + getString(R.string.minute_short)));

        listOfTeamEffortData.add(new SummaryTeamEffortData(getString(R.string.summary_team_effort_mileage), jsonSummaryReportData.totalMileage));

        listOfTeamEffortData.add(new SummaryTeamEffortData(getString(R.string.summary_team_effort_clients), jsonSummaryReportData.visitedClients));

        return listOfTeamEffortData;
    }

    /**
     * Entries are added only when their flag in defaults equals 1, except client notes, which are
     * always included. The list order sets both the pie slice order and the row order. Only forms
     * and price scans carry sub-item lists.
     */
    private ArrayList<SummaryReportData> getReportListOfActivities(JsonSummaryReportData jsonSummaryReportData) {
        ArrayList<SummaryReportData> listOfSummaryReportActivities = new ArrayList<SummaryReportData>();

        if (defaults.koristiForme == 1) {
            listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.reports_forms), jsonSummaryReportData.numberOfForms, R.drawable.forms_blue, R.color.blue,
                    jsonSummaryReportData.formReportDataList, null));
        }
        if (defaults.koristiPricescan == 1) {
            listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.reports_pricescans), jsonSummaryReportData.numberOfPriceScans, R.drawable.price_scans_yellow, R.color.orange,
                    null, jsonSummaryReportData.priceScanReportDataList));
        }
        if (defaults.koristiPhoto == 1) {
            listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.reports_photos), jsonSummaryReportData.numberOfPhotos, R.drawable.photos_summary_yellow, R.color.yellow1));
        }
        listOfSummaryReportActivities
                .add(new SummaryReportData(getString(R.string.summary_client_notes), jsonSummaryReportData.numberOfClientNotes, R.drawable.client_notes_gray, R.color.gray3));
        if (defaults.kupacLokacijaAddNew == 1) {
            listOfSummaryReportActivities
                    .add(new SummaryReportData(getString(R.string.summary_new_clients), jsonSummaryReportData.numberOfNewClients, R.drawable.drawer_clients_lgray, R.color.gray_letter3));
        }
        if (defaults.kupacLokacijaEdit == 1) {
            listOfSummaryReportActivities
                    .add(new SummaryReportData(getString(R.string.summary_client_conversions), jsonSummaryReportData.numberOfStatusChanged, R.drawable.sales_pipeline_red, R.color.red));
        }
        if (defaults.koristiProizvode == 1) {
            listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.reports_documents), jsonSummaryReportData.numberOfOrders, R.drawable.purchase_order_green, R.color.turqouise));
        }

        return listOfSummaryReportActivities;
    }

    /**
     * The pie chart calls this with addInView false, so it gets only the last three entries
     * (visited to plan, unscheduled and missed). The list view passes true, which also puts the
     * visits-done and planned totals first.
     */
    private ArrayList<SummaryReportData> getReportListOfSchedules(JsonSummaryReportData jsonSummaryReportData, boolean addInView) {
        ArrayList<SummaryReportData> listOfSummaryReportActivities = new ArrayList<SummaryReportData>();

        if (addInView) {
            listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.summary_visits_done), jsonSummaryReportData.numberOfTotalVisitsDone, R.drawable.client_visit_more_yellow,
                    R.color.yellow_greenish));
            listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.clients_calendar_planned), jsonSummaryReportData.numberOfScheduled, R.drawable.client_visit_light_blue,
                    R.color.report_blue));
        }
        listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.clients_calendar_visited_acc_to_plan), jsonSummaryReportData.numberOfScheduledVisited,
                R.drawable.client_visit_green, R.color.turqouise));
        listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.summary_visits_unscheduled), jsonSummaryReportData.numberOfUnscheduledVisited,
                R.drawable.client_visit_light_gray, R.color.report_gray));
        listOfSummaryReportActivities.add(new SummaryReportData(getString(R.string.summary_visits_missed), jsonSummaryReportData.numberOfMissedVisits, R.drawable.client_visit_red,
                R.color.red));

        return listOfSummaryReportActivities;
    }

    /**
     * Runs every time the fragment becomes visible with a view. It sets up the section headers and
     * the filter dialog, then starts a download for the dates shown in the filter fields.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && getView() != null) {

            // Each header gets its title; headers that also get a switch listener can toggle
            // between list and chart.
            setTitleForSection(getView().findViewById(R.id.header_activities), getString(R.string.tab_client_activities).toUpperCase());
            setSwitchOnClickListener(getView().findViewById(R.id.header_activities), onActivitiesByTypeClick);

            setTitleForSection(getView().findViewById(R.id.header_team_effort), getString(R.string.summary_team_effort).toUpperCase());

            setTitleForSection(getView().findViewById(R.id.headerActivities), getString(R.string.summary_activities_header).toUpperCase());
            setSwitchOnClickListener(getView().findViewById(R.id.headerActivities), onActivitiesPieChartClick);
            // Scheduling header and toggle exist only with visit plans; onPostExecute fills the
            // schedule sections under the same condition.
            if (ConfigHelper.hasVisitPlans()) {
                setTitleForSection(getView().findViewById(R.id.headerScheduling), getString(R.string.summary_schedule_header).toUpperCase());
                setSwitchOnClickListener(getView().findViewById(R.id.headerScheduling), onSchedulingPieChartClick);
            }

            // With no products in use, the sales header is hidden and onPostExecute does not fill
            // the section either.
            if (defaults.koristiProizvode == 1) {
                setTitleForSection(getView().findViewById(R.id.header_sales_and_merchandising), getString(R.string.report_sales_header).toUpperCase());
            } else {
                getView().findViewById(R.id.header_sales_and_merchandising).setVisibility(View.GONE);
            }

            tvDialogSetFilter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogChooseFromListFragmentStyled.newInstance(
                            R.style.Theme_Orange,
                            // The dialog sends its choice back to this fragment's onDialogPositiveClick.
                            SummaryReportFragment.this,
                            getString(R.string.reports_today),
                            getString(R.string.filter_yesterday),
                            getString(R.string.filter_this_week),
                            getString(R.string.filter_last_week),
                            getString(R.string.filter_this_month),
                            getString(R.string.filter_last_month),
                            getString(R.string.filter_this_year),
                            getString(R.string.filter_last_year)
                    ).setTitleText(getString(R.string.filter_header_title)).show(getFragmentManager(), null);
                }
            });

            // Without a network, no request starts and the no-internet text and filter keep their
            // current visibility.
            if (CommonFunctions.isNetworkAvailable(getActivity())) {
                tvNoInternet.setVisibility(View.GONE);
                llSummaryFilter.setVisibility(View.VISIBLE);
                requestDataFromServer();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Posts the date range to the report endpoint and builds every section from the reply. Any
     * exception yields null. On null the progress bar goes, the report stays hidden and a toast
     * tells that the server could not be reached.
     */
    private class DownloadDataFromWeb extends AsyncTask<String, Void, JsonSummaryReportData> {

        /**
         * Root view of the fragment, used in onPostExecute to look up every section.
         */
        private final View v;
        private final ProgressBar loader;
        /**
         * The report container; hidden while loading and shown only after a successful reply.
         */
        private final LinearLayout llSummaryReportData;

        public DownloadDataFromWeb(View view, LinearLayout ll, ProgressBar pb) {
            v = view;
            loader = pb;
            llSummaryReportData = ll;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides the old report while the request runs.
            loader.setVisibility(View.VISIBLE);
            llSummaryReportData.setVisibility(View.GONE);
        }

        @Override
        protected JsonSummaryReportData doInBackground(String... params) {
            RestClient rest = new RestClient(Application.getAppConfig(), Application.getDbHandler());
            // Both params[0] and params[1] are read once any parameter is given;
            // requestDataFromServer always passes two.
            if (params != null && params.length > 0) {
                rest.AddParam(DATE_BEGIN_PARAM, params[0]);
                rest.AddParam(DATE_END_PARAM, params[1]);
            } else { // without explicit dates, fetch data for today
                String todayDate = DateTimeUtil.getStringFormatedDateFromDate(Calendar.getInstance().getTime(), SUMMARY_REPORT_SERVER_DATE_FORMAT);
                rest.AddParam(DATE_BEGIN_PARAM, todayDate);
                rest.AddParam(DATE_END_PARAM, todayDate);
            }

            // The period is always sent as "d".
            rest.AddParam(DATE_PERIOD_PARAM, "d");

            JsonSummaryReportData jsonSummaryReportData;

            try {
                // Any failure here, including a reply that is not a JsonReadObject, falls into the
                // catch and yields null.
                rest.serverUrl = Application.getAppConfig().getServerUrl() + "/repsreport";
                rest.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ);
                jsonSummaryReportData = ((JsonReadObject) rest.getResponseParsed()).jsonSummaryReportData;
            } catch (Exception e) {
                e.printStackTrace();
                jsonSummaryReportData = null;
            }

            return jsonSummaryReportData;
        }

        @Override
        protected void onPostExecute(JsonSummaryReportData jsonSummaryReportData) {

            if (jsonSummaryReportData != null) {
                loader.setVisibility(View.GONE);
                llSummaryReportData.setVisibility(View.VISIBLE);

                // Section views are looked up on each result, so the fields always point to views
                // of the current layout.
                llTeamEffort = (LinearLayout) v.findViewById(R.id.ll_team_effort_list);

                llActivitiesSummary = (LinearLayout) v.findViewById(R.id.ll_activities_summary);

                llActivities = (LinearLayout) v.findViewById(R.id.llActivities);
                llSchedules = (LinearLayout) v.findViewById(R.id.llSchedules);
                llSalesAndMerch = (LinearLayout) v.findViewById(R.id.ll_sales_and_merchandising);

                llActivitiesLegend = (LinearLayout) v.findViewById(R.id.ll_activities_legend_items);
                llSchedulesLegend = (LinearLayout) v.findViewById(R.id.ll_schedule_legend_items);

                flLineChart = (FrameLayout) v.findViewById(R.id.fl_line_chart);

                pieChartViewActivities = (PieChartView) v.findViewById(R.id.pieChartView);
                pieChartViewSchedule = (PieChartView) v.findViewById(R.id.pieChartViewSchedule);

                rlActivitiesPieChart = (RelativeLayout) v.findViewById(R.id.rlActivitiesPieChart);
                rlSchedulingPieChart = (RelativeLayout) v.findViewById(R.id.rlSchedulingPieChart);

                // Every load resets the page to list mode: charts hidden, lists shown, and alpha
                // back to 1 in case a fade left them partly transparent.
                rlActivitiesPieChart.setVisibility(View.GONE);
                rlSchedulingPieChart.setVisibility(View.GONE);
                flLineChart.setVisibility(View.GONE);
                llActivitiesSummary.setVisibility(View.VISIBLE);
                llTeamEffort.setVisibility(View.VISIBLE);
                llActivities.setVisibility(View.VISIBLE);
                llSchedules.setVisibility(View.VISIBLE);
                llSalesAndMerch.setVisibility(View.VISIBLE);
                llActivities.setAlpha(1);
                llSchedules.setAlpha(1);
                llActivitiesSummary.setAlpha(1);

                JsonChartSummaryData jsonChartSummaryData = jsonSummaryReportData.chartData;

                // Must be set before the arrays below are allocated and before
                // generateDataForLineGraph and resetViewport, which all read it.
                numberOfPoints = jsonChartSummaryData.getNumberOfXDots();

                randomNumbersTab = new float[numberOfLines][numberOfPoints];
                randomNumbersTabTitle = new String[numberOfLines][numberOfPoints];

                generateDataForLineGraph(jsonChartSummaryData);

                // Turning off automatic viewport calculation keeps the fixed window from
                // resetViewport instead of one fitted to the data.
                lineChart.setViewportCalculationEnabled(false);
                resetViewport();

                initializePieChartData(pieChartViewActivities, llActivitiesLegend, getReportListOfActivities(jsonSummaryReportData), rlActivitiesPieChart, true);

                if (ConfigHelper.hasVisitPlans()) {
                    initializePieChartData(pieChartViewSchedule, llSchedulesLegend, getReportListOfSchedules(jsonSummaryReportData, false), rlSchedulingPieChart, false);
                    addDataToViews(llSchedules, getReportListOfSchedules(jsonSummaryReportData, true), true);
                }

                addDataToActivitiesSummary(llActivitiesSummary, getReportListActivitiesSummary(jsonSummaryReportData));
                addDataToTeamEffort(llTeamEffort, getReportListTeamEffortData(jsonSummaryReportData));
                // getReportListOfActivities is called again here, so the list gets its own rows,
                // separate from the pie chart's.
                addDataToViews(llActivities, getReportListOfActivities(jsonSummaryReportData), false);
                if (defaults.koristiProizvode == 1) {
                    addSalesDataToViews(llSalesAndMerch, getSalesListSummary(jsonSummaryReportData));
                }
                // Matches the list mode set above so the next header click shows the chart.
                activitiesVisible = false;
                schedulingVisible = false;
                activitiesByTypeVisible = false;
            } else {
                // The report container stays hidden from onPreExecute, leaving only the toast.
                loader.setVisibility(View.GONE);
                Toast.makeText(v.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggles the activities section between its pie chart and its list. The header shows the list
     * icon while the chart is visible, offering a way back.
     */
    private final OnClickListener onActivitiesPieChartClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!animationInProgress) {
                activitiesVisible = !activitiesVisible;
                if (activitiesVisible) {
                    view.setBackgroundResource(R.drawable.icon_summary_list);
                } else {
                    view.setBackgroundResource(R.drawable.icon_summary_graph);
                }
                showHistoryOrPieChart(activitiesVisible, rlActivitiesPieChart, llActivities);
            }
        }
    };

    /**
     * Same toggle for the activity summary: the line chart versus the summary cards.
     */
    private final OnClickListener onActivitiesByTypeClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!animationInProgress) {
                activitiesByTypeVisible = !activitiesByTypeVisible;
                if (activitiesByTypeVisible) {
                    view.setBackgroundResource(R.drawable.icon_summary_list);
                } else {
                    view.setBackgroundResource(R.drawable.icon_summary_graph);
                }
                showHistoryOrPieChart(activitiesByTypeVisible, flLineChart, llActivitiesSummary);
            }
        }
    };

    /**
     * Same toggle for the scheduling pie chart and the schedule list.
     */
    private final OnClickListener onSchedulingPieChartClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!animationInProgress) {
                schedulingVisible = !schedulingVisible;
                if (schedulingVisible) {
                    view.setBackgroundResource(R.drawable.icon_summary_list);
                } else {
                    view.setBackgroundResource(R.drawable.icon_summary_graph);
                }
                showHistoryOrPieChart(schedulingVisible, rlSchedulingPieChart, llSchedules);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment and the email item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadDataFromWeb != null) {
            // Passing true interrupts the running request; a cancelled AsyncTask does not run
            // onPostExecute, so no views are touched after destroy.
            downloadDataFromWeb.cancel(true);
        }
    }

    /**
     * Gives DATE_IN_MINUS when the end is before the start, and DATE_LARGER_THEN_LIMIT when the
     * span exceeds 31,536,000,000 ms; otherwise DATE_OK. A span of exactly 365 days is OK, while
     * 400 days is over the limit.
     */
    private DateStatus checkIfDateInYearRange(Date fromDate, Date toDate) {
        long result = toDate.getTime() - fromDate.getTime();

        return result < 0 ? DateStatus.DATE_IN_MINUS : result > yearMilliseconds.doubleValue() ? DateStatus.DATE_LARGER_THEN_LIMIT : DateStatus.DATE_OK;
    }

    /**
     * Fixes the other field after a pick. Over the limit, it is set one year back from the new to
     * date, or one year on from the new from date. For a negative range it is set equal to the
     * picked date, giving a one-day range. DATE_OK leaves it alone.
     */
    private void setEditTextDateToValue(DateStatus d, EditText et, Date date, boolean toDateChanged) {
        switch (d) {
            case DATE_LARGER_THEN_LIMIT:
                Calendar calForEt = Calendar.getInstance();
                calForEt.setTime(date);
                if (toDateChanged) {
                    calForEt.add(Calendar.YEAR, -1);
                } else {
                    calForEt.add(Calendar.YEAR, 1);
                }

                et.setText(DateTimeUtil.getSystemDateFromDate(calForEt.getTime()));
                break;
            case DATE_IN_MINUS:
                et.setText(DateTimeUtil.getSystemDateFromDate(date));
                break;
            case DATE_OK:
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (ConfigHelper.isEmailingEnabled()) {
            // Shown only when emailing is enabled in config; SEND_EMAIL is the id checked in
            // onOptionsItemSelected.
            menu.add(0, SEND_EMAIL, 1, getString(R.string.emailing_activity_title))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        
        case SEND_EMAIL:
            // Opens the emailing screen with the range exactly as the fields show it, in the
            // display format, not the server format.
            final Intent intent = new Intent(getActivity(), EmailingActivity.class);
            intent.putExtra("EmailComesFromEmail", 4);
            intent.putExtra("ActivityTypeEmail", 4);
            intent.putExtra("EmailActivityFromDate", etFromDate.getText().toString());
            intent.putExtra("EmailActivityToDate", etToDate.getText().toString());
            startActivity(intent);
            break;
        default:
            break;
        }
        // Returns the superclass result even after the email item is handled.
        return super.onOptionsItemSelected(item);
    }

}
