/*
 * Shows one day's report as a list, one row per DnevnoIzvjesce entry. Adjacent entries with the
 * same lokacijaId share one header that shows the client name, address and visit duration. The
 * constructor reads four feature flags once, and they stay fixed for the adapter's life. getView
 * inflates a row only when none is recycled and keeps its child views in a ViewHolder stored as
 * the row's tag. Because a recycled row keeps whatever the previous position set, each call sets
 * every field again. setMiniIcons then decides which count badges to show, setData replaces the
 * contents and addData appends to them.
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
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ClientReportAdapter extends ArrayAdapter<DnevnoIzvjesce> {

    /**
     * The same list passed to the constructor. getView reads neighbouring entries from it by
     * position, so it must hold the entries getItem returns, in the same order.
     */
    private final List<DnevnoIzvjesce> data;
    private final LayoutInflater mInflater;
    private final int rowResourceId;
    /**
     * These flags are read from ConfigHelper only here, so a configuration change shows up only in
     * a newly built adapter.
     */
    private final boolean formsAvailable;
    private final boolean productsAvailable;
    private final boolean priceScanAvailable;
    private final boolean photosAvailable;

    public ClientReportAdapter(Context context, int resource, List<DnevnoIzvjesce> objects) {
        super(context, resource, objects);
        this.data = objects;
        mInflater = LayoutInflater.from(context);
        rowResourceId = resource;
        formsAvailable = ConfigHelper.isFormsAvailable();
        productsAvailable = ConfigHelper.isProductsAvailable();
        priceScanAvailable = ConfigHelper.isPricescanAvailable();
        photosAvailable = ConfigHelper.isPhotoAvailable();

        CommonFunctions.getDateLocale();
    }

    @SuppressLint("NewApi")
    public void setData(ArrayList<DnevnoIzvjesce> data) {
        // Clearing first makes this a replace, so a null argument leaves the adapter empty.
        clear();
        if (data != null) {
            // ArrayAdapter.addAll exists only from API 11, one level above GINGERBREAD_MR1. Older
            // devices add items one at a time, and the lint suppression covers the guarded call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                addAll(data);
            } else {
                for (DnevnoIzvjesce item : data) {
                    this.add(item);
                }
            }
        }
        // This runs even for null input, so the list also redraws after it has only been cleared.
        notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    public void addData(ArrayList<DnevnoIzvjesce> data) {
        // Appends without clearing. A null argument adds nothing, but the list is still notified.
        if (data != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                addAll(data);
            } else {
                for (DnevnoIzvjesce item : data) {
                    this.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The row is not attached to the parent here because ListView attaches it itself.
            convertView = mInflater.inflate(rowResourceId, parent, false);
            holder = new ViewHolder();

            holder.date = (TextView) convertView.findViewById(R.id.textDate);
            holder.poll = (TextView) convertView.findViewById(R.id.textPoll);
            holder.pricescan = (TextView) convertView.findViewById(R.id.textPricescan);
            holder.photo = (TextView) convertView.findViewById(R.id.textPhoto);
            holder.document = (TextView) convertView.findViewById(R.id.textDocument);
            holder.visit = (TextView) convertView.findViewById(R.id.textVisit);
            holder.message = (TextView) convertView.findViewById(R.id.textMessage);
            holder.ammount = (TextView) convertView.findViewById(R.id.textAmmount);
            holder.period = (TextView) convertView.findViewById(R.id.textPeriod);
            holder.visitTime = (TextView) convertView.findViewById(R.id.visitTime);

            holder.dividerPeriod1 = convertView.findViewById(R.id.dividerPeriod1);
            holder.dividerPeriod2 = convertView.findViewById(R.id.dividerPeriod2);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.dividerLoading = convertView.findViewById(R.id.dividerLoading);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DnevnoIzvjesce item = getItem(position);

        // An entry continues a group when its lokacijaId equals the previous one, and only
        // adjacent entries merge. For ids A, A, B, position 1 hides its header while positions 0
        // and 2 show one. Any entry after the first needs a non-null lokacijaId for equals to be
        // called.
        if (position != 0 && data.get(position).lokacijaId.equals(data.get(position - 1).lokacijaId)) {
            ViewHelper.setVisibility(convertView, R.id.subtitle, View.GONE);

            holder.dividerPeriod1.setVisibility(View.GONE);
            holder.dividerPeriod2.setVisibility(View.GONE);

        } else {
            ViewHelper.setText(convertView, R.id.textClientName, item.lokacijaNaziv);
            ViewHelper.setText(convertView, R.id.textClientAddress, item.lokacijaAdresa);

            ViewHelper.setVisibility(convertView, R.id.subtitle, View.VISIBLE);

            if (item.obilazakStart != null && item.obilazakEnd != null) {
                // Both times must be present. The text is hours, the short hour label, minutes and
                // the short minute label joined with no spaces.
                long sati = DateTimeUtil.hoursBetween(item.obilazakStart, item.obilazakEnd);
                long minute = DateTimeUtil.minutesBetween(item.obilazakStart, item.obilazakEnd, sati);

                ViewHelper.setText(convertView, R.id.textClientTime,
                        String.valueOf(sati) + getContext().getString(R.string.hour_short)
                                + String.valueOf(minute) + getContext().getString(R.string.minute_short));
            } else {
                // The duration text is cleared so a recycled row does not show another client's
                // duration.
                ViewHelper.setText(convertView, R.id.textClientTime, "");
            }

            holder.dividerPeriod1.setVisibility(View.VISIBLE);
            holder.dividerPeriod2.setVisibility(View.VISIBLE);
        }

        // With both times the text is "start - end". With only an end time it is " - end", and
        // with neither it is empty.
        String visitText = "";
        if (item.obilazakStart != null) {
            visitText += StringHelper.formatTime(item.obilazakStart, getContext());
        }
        if (item.obilazakEnd != null) {
            visitText += " - " + StringHelper.formatTime(item.obilazakEnd, getContext());
        }
        holder.visitTime.setText(visitText);

        // The divider under a row is hidden when the next entry has a non-empty period. The last
        // row skips this branch, so its divider keeps its current visibility.
        if (position < this.getCount() - 1) {
            DnevnoIzvjesce next = getItem(position + 1);
            if (!StringUtil.isNullOrEmpty(next.period)) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        if (item.prvoVrijeme != null) {
            holder.date.setText(StringHelper.formatTime(item.prvoVrijeme, getContext()));
        } else {
            holder.date.setText("");
        }

        // These two layouts are looked up on every call rather than cached in the holder.
        RelativeLayout dataLayout = (RelativeLayout) convertView.findViewById(R.id.layoutData);
        LinearLayout loadingLayout = (LinearLayout) convertView.findViewById(R.id.layoutLoading);

        // A datum of zero or below shows the loading layout and its divider in place of the data
        // layout.
        if (item.datum > 0) {
            dataLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);

            holder.dividerLoading.setVisibility(View.GONE);
        } else {
            dataLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            holder.dividerLoading.setVisibility(View.VISIBLE);
        }

        // All six counts are written even when zero; setMiniIcons then hides the badges that
        // should not show.
        holder.poll.setText(String.valueOf(item.anketa));
        holder.pricescan.setText(String.valueOf(item.priceScan));
        holder.photo.setText(String.valueOf(item.fotografija));
        holder.document.setText(String.valueOf(item.dokumenata));
        holder.visit.setText(String.valueOf(item.posjeta));
        holder.message.setText(String.valueOf(item.poruka));

        setMiniIcons(holder, item);

        return convertView;
    }

    /**
     * Each badge is shown only when its count is above zero. Poll, pricescan, photo and document
     * also need their feature flag, while visit and message do not. A shown badge gets its icon
     * and orange text, and any other badge is set to GONE.
     */
    private void setMiniIcons(ViewHolder holder, DnevnoIzvjesce item) {
        if (item.anketa > 0 && formsAvailable) {
            holder.poll.setVisibility(View.VISIBLE);
            setTextColorAndDrawable(holder.poll, R.drawable.forms_yellow, R.color.orange);
        } else {
            holder.poll.setVisibility(View.GONE);
        }

        if (item.priceScan > 0 && priceScanAvailable) {
            holder.pricescan.setVisibility(View.VISIBLE);
            setTextColorAndDrawable(holder.pricescan, R.drawable.price_scans_yellow, R.color.orange);
        } else {
            holder.pricescan.setVisibility(View.GONE);
        }

        if (item.fotografija > 0 && photosAvailable) {
            holder.photo.setVisibility(View.VISIBLE);
            setTextColorAndDrawable(holder.photo, R.drawable.photos_yellow, R.color.orange);
        } else {
            holder.photo.setVisibility(View.GONE);
        }

        if (item.dokumenata > 0 && productsAvailable) {
            holder.document.setVisibility(View.VISIBLE);
            setTextColorAndDrawable(holder.document, R.drawable.orders_yellow, R.color.orange);
        } else {
            holder.document.setVisibility(View.GONE);
        }

        if (item.posjeta > 0) {
            holder.visit.setVisibility(View.VISIBLE);
            setTextColorAndDrawable(holder.visit, R.drawable.client_visit_yellow, R.color.orange);
        } else {
            holder.visit.setVisibility(View.GONE);
        }

        if (item.poruka > 0) {
            holder.message.setVisibility(View.VISIBLE);
            setTextColorAndDrawable(holder.message, R.drawable.client_notes_yellow, R.color.orange);
        } else {
            holder.message.setVisibility(View.GONE);
        }
    }

    private void setTextColorAndDrawable(TextView textView, int drawableRes, int colorRes) {
        // The icon goes on the left only, and zeros leave the other three sides without a
        // drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        textView.setTextColor(getContext().getResources().getColor(colorRes));
    }

    /**
     * Holds the child views found once per inflated row, so a recycled row needs no further
     * lookups.
     */
    static class ViewHolder {
        TextView date;
        TextView poll;
        TextView pricescan;
        TextView photo;
        TextView document;
        TextView visit;
        TextView message;
        TextView ammount;
        TextView period;
        TextView visitTime;

        View dividerPeriod1;
        View dividerPeriod2;
        View divider;
        View dividerLoading;
    }
}
