/*
 * Shows daily activity reports in a list, one row per DnevnoIzvjesce, using one of three row
 * variants chosen by DailyReportEnum: per day, per client, or per day per client. The constructor
 * reads feature flags and computes two date cutoffs. It then calls setArraySubtitles, which writes
 * section headers onto items by comparing each datum with those cutoffs; every
 * notifyDataSetChanged, including those from setData and addData, runs that pass again. getView
 * picks one of two row layouts from getItemViewType and caches child views in a ViewHolder. It
 * then fills in counters, dates and amounts, while setMiniIcons decides which counters are visible
 * and how they are colored.
 */
package com.brabetix.android.ui.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ArrayAdapter whose rows can carry a period header above them and a divider below them; an item
 * whose datum is zero or less is drawn as a loading row instead of data.
 */
public class DailyReportAdapter extends ArrayAdapter<DnevnoIzvjesce> {
	
	/**
	 * View type ids returned by getItemViewType; MAX_TYPES has to equal the number of ids, because
	 * the list recycles views separately per type.
	 */
	private static final int TYPE_LINEAR_LAYOUT = 0;
	private static final int TYPE_RELATIVE_LAYOUT = 1;
	private static final int MAX_TYPES = 2;
	
	/**
	 * Selects which date text, extra fields, amount column and icon color scheme getView uses.
	 */
	public static enum DailyReportEnum {
		byDay,
		byClient,
		byDayPerClient
	}
    /**
     * Holds child views looked up once per inflated row; numLokacija and worktime are only looked
     * up for byDay adapters and stay null otherwise.
     */
    static class ViewHolder {
        TextView date;
        TextView period;
        TextView poll;
        TextView pricescan;
        TextView photo;
        TextView document;
        TextView visit;
        TextView message;
        TextView ammount;
        TextView worktime;
        TextView numLokacija;
        //headers and dividers
        View dividerPeriod1;
        View dividerPeriod2;
        View divider;
    	View dividerLoading;
    }
    
    /**
     * The list given to the constructor; setArraySubtitles writes period headers into its items
     * after each notifyDataSetChanged.
     */
    private final List<DnevnoIzvjesce> data;
    private final LayoutInflater mInflater;
    private final DailyReportEnum adapterType;
    
    // properties
    private final int rowResourceId;
    private final int rowResourceIdLinear;
    /**
     * Feature flags read once from ConfigHelper at construction, so a later configuration change
     * only shows up in a newly created adapter.
     */
    private final boolean formsAvailable;
    private final boolean productsAvailable;
    private final boolean priceScanAvailable;
    private final boolean photosAvailable;
    
    /**
     * Day values from DateTimeUtil.getDate for now and for seven days earlier, compared with each
     * item's datum to choose the today, last and before headers.
     */
    private final int period1;
    private final int period2;

	/**
	 * res is the layout for TYPE_RELATIVE_LAYOUT rows and resLiner the layout for
	 * TYPE_LINEAR_LAYOUT rows.
	 */
	public DailyReportAdapter(Context context, int res, int resLiner, List<DnevnoIzvjesce> objects, DailyReportEnum adapterType) {
		super(context, res, objects);
		
		// save dailyReport collection
		data = objects;		
		
		// cache the LayoutInflater to avoid asking for a new one each time
        mInflater = LayoutInflater.from(context);
        
        this.adapterType = adapterType;
        rowResourceId = res;
        rowResourceIdLinear = resLiner;
        
        formsAvailable = ConfigHelper.isFormsAvailable();
        productsAvailable = ConfigHelper.isProductsAvailable();
        priceScanAvailable = ConfigHelper.isPricescanAvailable();
        photosAvailable = ConfigHelper.isPhotoAvailable();
        
        // The calendar uses the app's date locale; subtracting seven days from it gives the cutoff
        // between the last-week section and the older section.
        final Calendar cal = Calendar.getInstance(CommonFunctions.getDateLocale());
        period1 = DateTimeUtil.getDate(cal.getTime());		// today
        cal.add(Calendar.DAY_OF_MONTH, -7);
        period2 = DateTimeUtil.getDate(cal.getTime());		// before 7 days

        // Headers are written here for the initial list, since no notifyDataSetChanged has run
        // yet.
        setArraySubtitles(objects);
	}
	
	@SuppressLint("NewApi")
	public void setData(ArrayList<DnevnoIzvjesce> data) {
		// Replaces all rows; a null list leaves the adapter empty but still notifies, so the view
		// refreshes and headers are computed again.
		clear();
		if (data != null) {
			// ArrayAdapter.addAll exists only from API 11, so older devices add the items one at a
			// time.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				addAll(data);
			} else {
				for (DnevnoIzvjesce dnevnoIzvjesce : data) {
					add(dnevnoIzvjesce);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	public void addData(ArrayList<DnevnoIzvjesce> data) {
		// Appends rows without clearing; headers are recomputed over the whole list in
		// notifyDataSetChanged, so the first new item can gain a header based on the last old
		// item.
		if (data != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				addAll(data);
			} else {
				for (DnevnoIzvjesce dnevnoIzvjesce : data) {
					add(dnevnoIzvjesce);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		// A row uses the linear layout only when all seven counts are positive. For example, a day
		// with 3 locations, 2 documents, 1 form, 1 price scan, 4 photos, 1 message and 5 visits is
		// linear, while the same day with 0 photos falls back to the relative layout.
		DnevnoIzvjesce dnevnoIzvjesce = getItem(position);
		if (dnevnoIzvjesce.brojLokacija > 0 && dnevnoIzvjesce.dokumenata > 0
				&& dnevnoIzvjesce.anketa > 0 && dnevnoIzvjesce.priceScan > 0
				&& dnevnoIzvjesce.fotografija > 0 && dnevnoIzvjesce.poruka > 0
				&& dnevnoIzvjesce.posjeta > 0) {
			return TYPE_LINEAR_LAYOUT;
		}
		return TYPE_RELATIVE_LAYOUT;
	}
	
	@Override
	public int getViewTypeCount() {
		return MAX_TYPES;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
        // calls to findViewById() on each row.
		final int type = getItemViewType(position);
        ViewHolder holder;
        
        // The list hands back a convertView of the same type as this position, so the holder
        // stored in its tag matches the layout inflated here.
        if (convertView == null) {
        	holder = new ViewHolder();
        	
        	switch (type) {
			case TYPE_LINEAR_LAYOUT:
				convertView = mInflater.inflate(rowResourceIdLinear, parent, false);
				break;
			case TYPE_RELATIVE_LAYOUT:
				convertView = mInflater.inflate(rowResourceId, parent, false);
				break;
			default:
				convertView = mInflater.inflate(rowResourceId, parent, false);
				break;
			}
            // Store references to the child views
            holder.date = (TextView) convertView.findViewById(R.id.textDate);
            holder.poll = (TextView) convertView.findViewById(R.id.textPoll);
            holder.pricescan = (TextView) convertView.findViewById(R.id.textPricescan);
            holder.photo = (TextView) convertView.findViewById(R.id.textPhoto);
            holder.document = (TextView) convertView.findViewById(R.id.textDocument);
            holder.visit = (TextView) convertView.findViewById(R.id.textVisit);
            holder.message = (TextView) convertView.findViewById(R.id.textMessage);
            holder.ammount = (TextView) convertView.findViewById(R.id.textAmmount);
            holder.period = (TextView) convertView.findViewById(R.id.textPeriod);
            holder.dividerPeriod1 = convertView.findViewById(R.id.dividerPeriod1);
            holder.dividerPeriod2 = convertView.findViewById(R.id.dividerPeriod2);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.dividerLoading = convertView.findViewById(R.id.dividerLoading);
            
            // additional fields if by day report...
            if (adapterType == DailyReportEnum.byDay) {
            	holder.numLokacija = (TextView) convertView.findViewById(R.id.textClients);
            	holder.worktime = (TextView) convertView.findViewById(R.id.textWorktime);
            }
            
            //Set the holder to the view
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }
        // Get the single report to be displayed
		DnevnoIzvjesce dailyReport = getItem(position);
		
		// Set period title
		if (!StringUtil.isNullOrEmpty(dailyReport.period)) {
			// An item with a period string starts a new section, so both period dividers and the
			// title are shown; otherwise they are hidden, because a recycled view may still be
			// showing them.
			holder.dividerPeriod1.setVisibility(View.VISIBLE);
			holder.dividerPeriod2.setVisibility(View.VISIBLE);
			holder.period.setVisibility(View.VISIBLE);
			holder.period.setText(dailyReport.period);
		} else {
			holder.dividerPeriod1.setVisibility(View.GONE);
			holder.dividerPeriod2.setVisibility(View.GONE);
			holder.period.setVisibility(View.GONE);
		}
		
		// set bottom divider
		if (position < getCount()-1) {
			// The bottom divider is hidden when the next row starts a new section, because that
			// row draws its own header dividers.
			DnevnoIzvjesce nextItem = getItem(position+1);
			if (!StringUtil.isNullOrEmpty(nextItem.period)) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
		}
		
		// Per-client daily rows show the date and the first time, and append putnikNaziv when the
		// item's putnikId is set and differs from the value Application.getPutnikId returns.
		if (adapterType == DailyReportEnum.byDayPerClient) {
			if (dailyReport.datum > 0) {
				String text = StringHelper.formatDate(DateTimeUtil.getDate(dailyReport.datum), getContext())
						+ ", " + StringHelper.formatTime(dailyReport.prvoVrijeme, getContext());
				
				if (!StringUtil.isNullOrEmpty(dailyReport.putnikId) && !dailyReport.putnikId.equalsIgnoreCase(Application.getPutnikId(Application.getDbHandler()))) {
					text += ", " + dailyReport.putnikNaziv;
				}
				
				holder.date.setText(text);
			}
			
		} else if (adapterType == DailyReportEnum.byDay) {
			if (dailyReport.datum > 0) {
				holder.date.setText(StringHelper.formatDate(DateTimeUtil.getDate(dailyReport.datum), getContext()));
			}
			holder.numLokacija.setText(String.valueOf(dailyReport.brojLokacija));
			// set work time if exists work start & end
			if (dailyReport.workStart == null && dailyReport.workEnd == null) {
				holder.worktime.setText(null);
			} else {
				// With only workStart the text is that start time alone; with only workEnd it is "
				// - " followed by the end time; with both it is the start, " - ", then the end.
				String workTime = "";
				if (dailyReport.workStart != null) {
					workTime = StringHelper.formatTime(dailyReport.workStart, getContext());
				}
				if (dailyReport.workEnd != null) {
					workTime += " - " + StringHelper.formatTime(dailyReport.workEnd, getContext());
				}
				holder.worktime.setText(workTime);
			}
			
			// The clients counter is hidden when there are no locations; otherwise it gets the
			// yellow icon and orange text that byDay rows use.
			if (dailyReport.brojLokacija > 0) {
				holder.numLokacija.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.numLokacija, R.drawable.clients_yellow, R.color.orange);
			} else {
				holder.numLokacija.setVisibility(View.GONE);
			}
		} else {
			holder.date.setText(dailyReport.lokacijaNaziv);
		}
		
		// show data or loading layout
		RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.layoutData);
        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.layoutLoading);
		// A positive datum marks a real report; zero or less shows the loading layout and its
		// divider instead of the data layout.
		if (dailyReport.datum > 0) {
        	rl.setVisibility(View.VISIBLE);
            ll.setVisibility(View.GONE);
            
            holder.dividerLoading.setVisibility(View.GONE);
        } else {
        	rl.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);
            
            holder.dividerLoading.setVisibility(View.VISIBLE);
        }
		
		holder.poll.setText(String.valueOf(dailyReport.anketa));
		holder.pricescan.setText(String.valueOf(dailyReport.priceScan));
		holder.photo.setText(String.valueOf(dailyReport.fotografija));
		holder.document.setText(String.valueOf(dailyReport.dokumenata));
		holder.visit.setText(String.valueOf(dailyReport.posjeta));
		holder.message.setText(String.valueOf(dailyReport.poruka));
		
		// set specific mini icons for report type
		setMiniIcons(holder, dailyReport);
		
		// byDay rows show the amount as currency and leave it blank when it is exactly zero; the
		// other types show the first time as a date-time, blank when it is null.
		if (adapterType == DailyReportEnum.byDay) {
			if (dailyReport.iznos != 0.0) {
				holder.ammount.setText(StringHelper.formatCurrency(dailyReport.iznos));
			} else {
				holder.ammount.setText("");
			}
		} else {
			if (dailyReport.prvoVrijeme != null) {
				holder.ammount.setText(StringHelper.formatDateTime(dailyReport.prvoVrijeme, getContext()));
			} else {
				holder.ammount.setText("");
			}
		}
		return convertView;
	}
	
	/**
	 * Each counter is shown only when its count is positive and, for forms, price scans, photos
	 * and documents, the matching feature flag is on. byDay uses yellow icons with orange text,
	 * and both other types use green icons with turqouise text.
	 */
	private void setMiniIcons(ViewHolder holder, DnevnoIzvjesce dailyReport) {
		if (adapterType == DailyReportEnum.byDay){
			if (dailyReport.anketa > 0 && formsAvailable){
				holder.poll.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.poll, R.drawable.forms_yellow, R.color.orange);
			} else{
				holder.poll.setVisibility(View.GONE);
			}
			
			if (dailyReport.priceScan > 0 && priceScanAvailable){
				holder.pricescan.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.pricescan, R.drawable.price_scans_yellow, R.color.orange);
			} else{
				holder.pricescan.setVisibility(View.GONE);
			}
			
			if (dailyReport.fotografija > 0 && photosAvailable){
				holder.photo.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.photo, R.drawable.photos_yellow, R.color.orange);
			} else{
				holder.photo.setVisibility(View.GONE);
			}
			
			if (dailyReport.dokumenata > 0 && productsAvailable){
				holder.document.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.document, R.drawable.orders_yellow, R.color.orange);
			} else{
				holder.document.setVisibility(View.GONE);
			}
			
			if (dailyReport.posjeta > 0) {
				holder.visit.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.visit, R.drawable.client_visit_yellow, R.color.orange);
			} else {
				holder.visit.setVisibility(View.GONE);
			}
			
			if (dailyReport.poruka > 0) {
				holder.message.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.message, R.drawable.client_notes_yellow, R.color.orange);
			} else {
				holder.message.setVisibility(View.GONE);
			}
		} else {
			if (dailyReport.anketa > 0 && formsAvailable){
				holder.poll.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.poll, R.drawable.forms_green, R.color.turqouise);
			} else{
				holder.poll.setVisibility(View.GONE);
			}
			
			if (dailyReport.priceScan > 0 && priceScanAvailable){
				holder.pricescan.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.pricescan, R.drawable.price_scans_green, R.color.turqouise);
			} else{
				holder.pricescan.setVisibility(View.GONE);
			}
			
			if (dailyReport.fotografija > 0 && photosAvailable){
				holder.photo.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.photo, R.drawable.photos_green, R.color.turqouise);
			} else{
				holder.photo.setVisibility(View.GONE);
			}
			
			if (dailyReport.dokumenata > 0 && productsAvailable){
				setTextColorAndDrawable(holder.document, R.drawable.orders_green, R.color.turqouise);
				holder.document.setVisibility(View.VISIBLE);
			} else{
				holder.document.setVisibility(View.GONE);
			}
			
			if (dailyReport.posjeta > 0) {
				holder.visit.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.visit, R.drawable.client_visit_green, R.color.turqouise);
			} else {
				holder.visit.setVisibility(View.GONE);
			}
			
			if (dailyReport.poruka > 0) {
				holder.message.setVisibility(View.VISIBLE);
				setTextColorAndDrawable(holder.message, R.drawable.client_notes_green, R.color.turqouise);
			} else {
				holder.message.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Helper function for setting icon to specific activity and number color
	 */
	private void setTextColorAndDrawable(TextView tv, int dRes, int cRes){
		// Puts the icon to the left of the text at its intrinsic size and clears any drawable on
		// the other sides.
		tv.setCompoundDrawablesWithIntrinsicBounds(dRes, 0, 0, 0);
	    tv.setTextColor(getContext().getResources().getColor(cRes));
	}
	
	/**
	 * Writes a period header on each item where a section begins; an item that starts no new
	 * section keeps whatever period it already had.
	 */
	private void setArraySubtitles(List<DnevnoIzvjesce> objects){
		for (int i=0; i < objects.size(); i++) {
			DnevnoIzvjesce item = objects.get(i);
			// The first item always gets a header, chosen by which cutoff its datum reaches.
			if (i == 0) {
				if (item.datum >= period1) {
					item.period = getContext().getResources().getString(R.string.reports_today);
				} else if (item.datum >= period2) {
					item.period = getContext().getResources().getString(R.string.reports_today);
					item.period = getContext().getResources().getString(R.string.reports_last);
				} else {
					item.period = getContext().getResources().getString(R.string.reports_before);
				}
			} else {
				// A later item gets a header only when its datum differs from the previous one and
				// crosses a cutoff. With dates today, today, five days ago and ten days ago, the
				// first gets today, the second none, the third last and the fourth before.
				DnevnoIzvjesce bItem = objects.get(i-1);
				if (item.datum == bItem.datum) {
					// same date as the previous item, no new subtitle
				} else if (bItem.datum == period1 && (item.datum >= period2)) {
					item.period = getContext().getResources().getString(R.string.reports_last);
				} else if (bItem.datum >= period2 && (item.datum < period2)) {
					item.period = getContext().getResources().getString(R.string.reports_before);
				}
			}
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		setArraySubtitles(data);
	}
}
