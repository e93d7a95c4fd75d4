package com.brabetix.android.ui.report;

import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.report.ReportFinancialFragment;
import com.brabetix.android.ui.SingleFragmentActivity;

public class NavigationReportActivity extends SingleFragmentActivity {

    private int navigation;
    /**
     * date is static, but it is reset on each fresh launch, so a launch without a "Datum" extra
     * falls back to today.
     */
    private static int date;

    private static final String TAG_DIARY = "diary";
    private static final String TAG_FINANCIAL = "financial";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            date = savedInstanceState.getInt("Datum");
            navigation = savedInstanceState.getInt("navigation");

        } else {
            date = 0;
            Bundle b = getIntent().getExtras();

            if (b != null)
                if (b.containsKey("Datum"))
                    date = b.getInt("Datum");
            if (b != null)
                navigation = b.getInt("navigation");

            // 0 means no date was given, so today's date is used.
            if (date == 0) {

                date = DateTimeUtil.getDate(null);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("Datum", date);

        // The fragment tagged "diary" receives the chosen date under "Datum"; navigation 1 shows
        // the day's financial report instead.
        if (navigation == 1)
            addFragmentToView(ReportFinancialFragment.class, TAG_FINANCIAL, bundle);
        else
            addFragmentToView(ClientReportFragment.class, TAG_DIARY, bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("navigation", navigation);
        outState.putInt("Datum", date);

        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sel = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.

                finish();
                break;
            default:
                sel = super.onOptionsItemSelected(item);
        }

        return sel;
    }
}
