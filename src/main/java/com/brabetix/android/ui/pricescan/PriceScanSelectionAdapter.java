/*
 * Adapter that shows price-scan items as list rows in one of two modes. In MODE_SELECTION each row
 * has a flag strip; tapping it slides the row open to show toggles for availability and promotion
 * plus a price field, and every edit is written into the item and reported through
 * OnItemAddedListener. In any other mode the rows only show the status labels. Each row's
 * ViewHolder stores the bound position in i, so click handlers and the text watcher always look up
 * the item currently shown. Open rows are tracked in openedViews so opening one closes the others,
 * and each holder keeps its two running animators so a recycled row can end them before it is
 * rebound.
 */
package com.brabetix.android.ui.pricescan;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.util.view.EditTextLato;
import com.brabetix.android.ui.util.view.TextViewLato;

import java.util.ArrayList;

public class PriceScanSelectionAdapter extends ArrayAdapter<PriceScanStavkeListView> {

    /**
     * getView compares mode only against MODE_SELECTION; any other value, MODE_SELECTED included,
     * takes the display-only path that never looks up the flag, toggle or price-field widgets.
     */
    public static final int MODE_SELECTION = 1;
    public static final int MODE_SELECTED = 2;

    /**
     * Statuses taken by setAddingVisibility: FULL expands the row, UNSELECTED collapses it with
     * the flag strip still visible, and GONE hides the flag strip and all three edit areas at
     * once.
     */
    private static final int ADD_STATUS_GONE = 0;
    protected static final int ADD_STATUS_UNSELECTED = 1;
    private static final int ADD_STATUS_FULL = 2;

    private OnItemAddedListener mListener = null;
    private LayoutInflater mInflater;
    private int mode = MODE_SELECTION;
    private int resourceID;
    private boolean loading = false;
    private String cSymbol = "$";

    /**
     * Holders whose rows are currently expanded. ADD_STATUS_FULL adds to it, ADD_STATUS_UNSELECTED
     * removes from it and closeAllViews empties it.
     */
    private ArrayList<ViewHolder> openedViews = new ArrayList<ViewHolder>();

    public PriceScanSelectionAdapter(Context context, int resource, ArrayList<PriceScanStavkeListView> data,
            OnItemAddedListener listener, int mode) {

        super(context, resource, data);

        mInflater = LayoutInflater.from(context);
        mListener = listener;
        this.mode = mode;

        // The currency is read once here, so each price label built later uses the value that was
        // current when the adapter was created.
        cSymbol = ConfigHelper.getCurrency();

        // In MODE_SELECTION this layout must contain the flag, toggle and price ids, because
        // getView calls setTag on those views straight after findViewById.
        resourceID = resource;

    }

    /**
     * Replaces the adapter's items with the given ones
     * 
     * @param data array with items
     */
    @SuppressLint("NewApi")
    public void setData(ArrayList<PriceScanStavkeListView> data) {

        // Existing items are dropped first, so passing null leaves the adapter empty rather than
        // unchanged.
        this.clear();

        if (data != null) {
            // ArrayAdapter.addAll is only available from API 11, so older devices add the items
            // one at a time.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                this.addAll(data);
            } else {
                for (PriceScanStavkeListView i : data) {
                    this.add(i);
                }
            }
        }

        notifyDataSetChanged();

    }

    @SuppressLint("NewApi")
    public void addData(ArrayList<PriceScanStavkeListView> data) {
        if (data != null) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                this.addAll(data);
            } else {
                for (PriceScanStavkeListView i : data) {
                    this.add(i);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc} Sets widgets contents
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        loading = true;

        // A row is inflated only when there is no recycled view, and its holder then lives in the
        // view's tag for every later binding.
        if (convertView == null) {

            convertView = mInflater.inflate(resourceID, parent, false);

            holder = new ViewHolder();

            // flags
            if (mode == MODE_SELECTION) {
                holder.layoutFlags = (LinearLayout) convertView.findViewById(R.id.layoutFlags);
                holder.flagAvailable = (ImageView) convertView.findViewById(R.id.flagAvailable);
                holder.flagPromoted = (ImageView) convertView.findViewById(R.id.flagPromoted);
                holder.flagPrice = (ImageView) convertView.findViewById(R.id.flagPrice);
                holder.layoutAvailable = convertView.findViewById(R.id.layoutAvailable);
                holder.imageAvailable = (ImageView) convertView.findViewById(R.id.imageAvailable);
                holder.layoutPromoted = convertView.findViewById(R.id.layoutPromoted);
                holder.imagePromoted = (ImageView) convertView.findViewById(R.id.imagePromoted);
                holder.layoutPrice = convertView.findViewById(R.id.layoutPrice);
                holder.editPrice = (EditTextLato) convertView.findViewById(R.id.editPrice);

                // The holder is also stored as the tag of each clickable sub-view, so listeners
                // get the holder, and through i the current item, from the clicked view instead of
                // a captured position.
                holder.layoutFlags.setTag(holder);
                holder.layoutAvailable.setTag(holder);
                holder.layoutPromoted.setTag(holder);

                // There is one watcher per holder, attached only once. Because the row is
                // recycled, the watcher reads holder.i when the text changes to find the item the
                // row now shows.
                holder.watcher = new PriceTextWatcher(holder);
                holder.editPrice.addTextChangedListener(holder.watcher);
                holder.editPrice.setTag(holder);

            }

            holder.title = (TextViewLato) convertView.findViewById(R.id.textTitle);
            holder.available = (TextViewLato) convertView.findViewById(R.id.textAvailable);
            holder.promoted = (TextViewLato) convertView.findViewById(R.id.textPromoted);
            holder.price = (TextViewLato) convertView.findViewById(R.id.textPrice);
            holder.layoutMain = convertView.findViewById(R.id.layoutMain);

            // The row root is the view that gets the "tap to collapse" listener while the row is
            // open, and its tag lets that listener find the holder.
            holder.animateView = convertView;
            holder.animateView.setTag(holder);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Animations left over from the row's previous item are ended here, and end() still runs
        // their end listeners. Ending an expand therefore moves focus to the price field, and
        // ending a collapse hides the toggles.
        stopAnimation(holder);

        PriceScanStavkeListView item = this.getItem(position);

        // Set before anything below reads it, because every listener and the watcher resolve their
        // item through this index.
        holder.i = position;

        if (mode == MODE_SELECTION) {

            // ignorePrice is false, so the price field is rewritten from this item with its
            // watcher switched off. Otherwise text typed for the row's previous item would stay in
            // the field.
            setRowData(holder, item, false);

            // Every rebind collapses the row with zero duration and drops it from openedViews, so
            // a recycled row that was open comes back closed.
            setAddingVisibility(holder, ADD_STATUS_UNSELECTED);

            // click
            holder.layoutFlags.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    closeAllViews(true);

                    ViewHolder holder = (ViewHolder) v.getTag();

                    setAddingVisibility(holder, ADD_STATUS_FULL);

                }
            });

            holder.layoutAvailable.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewHolder holder = (ViewHolder) v.getTag();
                    PriceScanStavkeListView item = getItem(holder.i);

                    // Toggles between 0 and 1: 1 becomes 0, 0 becomes 1, and any other value
                    // becomes 0. The labels are then redrawn and the listener is told.
                    item.prisutan = item.prisutan == 0 ? (short) 1 : (short) 0;

                    setRowData(holder, item, false);

                    mListener.itemChanged(item);

                }
            });

            holder.layoutPromoted.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewHolder holder = (ViewHolder) v.getTag();
                    PriceScanStavkeListView item = getItem(holder.i);

                    // Same 0/1 toggle as availability, applied to the promotion flag.
                    item.promocija = item.promocija == 0 ? (short) 1 : (short) 0;

                    setRowData(holder, item, false);

                    mListener.itemChanged(item);

                }
            });

            holder.layoutPrice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Looks up the price field inside the tapped area, focuses it and forces the
                    // soft keyboard to open for its window.
                    v.findViewById(R.id.editPrice).requestFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(v.findViewById(R.id.editPrice)
                            .getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

                }

            });

        } else {

            // Display rows have no flags, toggles or price field, so only the text labels are
            // coloured and filled.
            setRowDataSelected(holder, item, true);

        }

        holder.title.setText(item.naziv);

        loading = false;

        return convertView;
    }

    /**
     * Paints all three states onto the flags, toggle images and labels. A price above zero, for
     * example 12.5, shows as cSymbol followed by String.valueOf(12.5) and is copied into the
     * field. Zero or a negative price shows the placeholder string and empties the field. When
     * called from the price watcher, ignorePrice is true so the field the user is typing in is not
     * overwritten.
     */
    private void setRowData(ViewHolder holder, PriceScanStavkeListView item, boolean ignorePrice) {
        // available
        if (item.prisutan == 1) {
            holder.flagAvailable.setImageResource(R.drawable.price_scan_dot_selected);
            holder.imageAvailable.setImageResource(R.drawable.check);
            holder.available.setTextColor(getContext().getResources().getColor(R.color.gray_letter1));
            holder.available.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_small, 0, 0, 0);
        } else {
            holder.flagAvailable.setImageResource(R.drawable.price_scan_dot);
            holder.imageAvailable.setImageResource(R.drawable.check_unchecked);
            holder.available.setTextColor(getContext().getResources().getColor(R.color.gray_letter2));
            holder.available.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_unchecked_small, 0, 0, 0);
        }

        // promotion
        if (item.promocija == 1) {
            holder.flagPromoted.setImageResource(R.drawable.price_scan_dot_selected);
            holder.imagePromoted.setImageResource(R.drawable.check);
            holder.promoted.setTextColor(getContext().getResources().getColor(R.color.gray_letter1));
            holder.promoted.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_small, 0, 0, 0);
        } else {
            holder.flagPromoted.setImageResource(R.drawable.price_scan_dot);
            holder.imagePromoted.setImageResource(R.drawable.check_unchecked);
            holder.promoted.setTextColor(getContext().getResources().getColor(R.color.gray_letter2));
            holder.promoted.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_unchecked_small, 0, 0, 0);
        }

        // price
        if (item.cijena > 0) {
            holder.flagPrice.setImageResource(R.drawable.price_scan_dot_selected);
            holder.price.setTextColor(getContext().getResources().getColor(R.color.gray_letter1));
            holder.price.setText(cSymbol + String.valueOf(item.cijena));

            if (!ignorePrice) {
                // setText fires afterTextChanged. With the watcher left on, this redraw would
                // write the price back into the item and notify the listener as if the user had
                // typed it.
                holder.watcher.enabled = false;
                holder.editPrice.setText(String.valueOf(item.cijena));
                holder.watcher.enabled = true;
            }

            holder.price.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_small, 0, 0, 0);
        } else {
            holder.flagPrice.setImageResource(R.drawable.price_scan_dot);
            holder.price.setTextColor(getContext().getResources().getColor(R.color.gray_letter2));
            holder.price.setText(getContext().getString(R.string.pricescan_price));

            if (!ignorePrice) {
                holder.watcher.enabled = false;
                holder.editPrice.setText(null);
                holder.watcher.enabled = true;
            }

            holder.price.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_unchecked_small, 0, 0, 0);
        }
    }

    /**
     * Gives the same three states as setRowData but touches only the labels, the only widgets a
     * display row has.
     */
    private void setRowDataSelected(ViewHolder holder, PriceScanStavkeListView item, boolean ignorePrice) {
        // available
        if (item.prisutan == 1) {
            holder.available.setTextColor(getContext().getResources().getColor(R.color.gray_letter1));
            holder.available.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_small, 0, 0, 0);
        } else {
            holder.available.setTextColor(getContext().getResources().getColor(R.color.gray_letter2));
            holder.available.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_unchecked_small, 0, 0, 0);
        }

        // promotion
        if (item.promocija == 1) {
            holder.promoted.setTextColor(getContext().getResources().getColor(R.color.gray_letter1));
            holder.promoted.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_small, 0, 0, 0);
        } else {
            holder.promoted.setTextColor(getContext().getResources().getColor(R.color.gray_letter2));
            holder.promoted.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_unchecked_small, 0, 0, 0);
        }

        // price
        if (item.cijena > 0) {
            holder.price.setTextColor(getContext().getResources().getColor(R.color.gray_letter1));
            holder.price.setText(cSymbol + String.valueOf(item.cijena));
            holder.price.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_small, 0, 0, 0);
        } else {
            holder.price.setTextColor(getContext().getResources().getColor(R.color.gray_letter2));
            holder.price.setText(getContext().getString(R.string.pricescan_price));
            holder.price.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_unchecked_small, 0, 0, 0);
        }
    }

    /**
     * The rebind path uses this overload, so the collapse it triggers runs with zero duration.
     */
    protected void setAddingVisibility(ViewHolder holder, int addStatus) {
        setAddingVisibility(holder, addStatus, false);
    }

    protected void setAddingVisibility(final ViewHolder holder, int addStatus, boolean animate) {
        switch (addStatus) {

            case ADD_STATUS_FULL:

            holder.layoutFlags.setVisibility(View.VISIBLE);

            holder.layoutAvailable.setVisibility(View.VISIBLE);
            holder.layoutPromoted.setVisibility(View.VISIBLE);
            holder.layoutPrice.setVisibility(View.VISIBLE);

            animateExpand(holder);

            // While the row is open, a tap anywhere on it collapses it with animation. The
            // listener removes itself, and because setOnClickListener turns clickable on,
            // clickable and focusable are switched off again.
            holder.animateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    setAddingVisibility(holder, ADD_STATUS_UNSELECTED, true);
                    v.setOnClickListener(null);
                    v.setFocusable(false);
                    v.setClickable(false);
                }
            });

            // Called right after closeAllViews on a flag tap, so the list normally holds just this
            // holder.
            openedViews.add(holder);

            break;

            case ADD_STATUS_UNSELECTED:

            holder.layoutFlags.setVisibility(View.VISIBLE);

            // Collapsing slides the flag strip and the main area back and hides the three edit
            // areas when the animation ends. The flag strip itself stays visible so the row can be
            // opened again.
            animateCollapse(holder, animate);

            holder.animateView.setOnClickListener(null);
            holder.animateView.setFocusable(false);
            holder.animateView.setClickable(false);

            openedViews.remove(holder);

            break;

            case ADD_STATUS_GONE:

            holder.layoutFlags.setVisibility(View.GONE);
            holder.layoutAvailable.setVisibility(View.GONE);
            holder.layoutPromoted.setVisibility(View.GONE);
            holder.layoutPrice.setVisibility(View.GONE);

            break;
        }
    }

    /**
     * end() is used rather than cancel so the views jump to their final translation and the end
     * listeners still change visibility. A cancelled collapse would leave the toggles visible.
     */
    private void stopAnimation(ViewHolder holder) {
        if (holder.animator1 != null) {
            holder.animator1.end();
            holder.animator1 = null;
        }
        if (holder.animator2 != null) {
            holder.animator2.end();
            holder.animator2 = null;
        }
    }

    /**
     * Runs two 250 ms animations together: the flag strip slides 65 dp left from 0 and the main
     * area slides 155 dp right, with dp turned into pixels by ViewHelper. The edit areas are made
     * visible on start and again on end, and focus then moves to the price field.
     */
    private void animateExpand(ViewHolder holder) {
        stopAnimation(holder);

        final float move = ViewHelper.getPixelFromDP(155f, getContext());

        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(holder.layoutFlags, "translationX", 0f,
                -ViewHelper.getPixelFromDP(65f, getContext()));
        anim1.setDuration(250);
        anim1.start();

        final View layoutAvailable = holder.layoutAvailable;
        final View layoutPromoted = holder.layoutPromoted;
        final View layoutPrice = holder.layoutPrice;

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(holder.layoutMain, "translationX", 0f, move);
        anim2.setDuration(250);
        anim2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                layoutAvailable.setVisibility(View.VISIBLE);
                layoutPromoted.setVisibility(View.VISIBLE);
                layoutPrice.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutAvailable.setVisibility(View.VISIBLE);
                layoutPromoted.setVisibility(View.VISIBLE);
                layoutPrice.setVisibility(View.VISIBLE);

                layoutPrice.findViewById(R.id.editPrice).requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        anim2.start();

        // Kept so stopAnimation can end them if the row is rebound or toggled before they finish.
        holder.animator1 = anim1;
        holder.animator2 = anim2;
    }

    /**
     * The reverse of animateExpand: the flag strip returns from -65 dp to 0 and the main area from
     * 155 dp to 0. animate false sets the duration to 0, so both jump straight back. The end
     * listener is attached after start() and hides the edit areas once the slide ends or
     * stopAnimation ends it.
     */
    private void animateCollapse(ViewHolder holder, boolean animate) {
        stopAnimation(holder);

        int time = animate ? 250 : 0;

        final float move = ViewHelper.getPixelFromDP(155f, getContext());

        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(holder.layoutFlags, "translationX",
                -ViewHelper.getPixelFromDP(65f, getContext()), 0);
        anim1.setDuration(time);
        anim1.start();

        final View layoutAvailable = holder.layoutAvailable;
        final View layoutPromoted = holder.layoutPromoted;
        final View layoutPrice = holder.layoutPrice;

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(holder.layoutMain, "translationX", move, 0);
        anim2.setDuration(time);
        anim2.start();

        anim2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {

                layoutAvailable.setVisibility(View.INVISIBLE);
                layoutPromoted.setVisibility(View.INVISIBLE);
                layoutPrice.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });

        holder.animator1 = anim1;
        holder.animator2 = anim2;
    }

    /**
     * Listener interface for notification
     */
    public interface OnItemAddedListener {
        /**
         * Receives the same item instance the adapter holds, already changed, after each
         * availability toggle, promotion toggle or price edit.
         */
        public abstract void itemChanged(PriceScanStavkeListView item);
    }

    /**
     * Container for widgets so do not have to call findViewById() every time
     */
    static class ViewHolder {
        /**
         * The row root. Its click listener is set only while the row is expanded.
         */
        View animateView;

        LinearLayout layoutFlags;
        ImageView flagAvailable;
        ImageView flagPromoted;
        ImageView flagPrice;

        View layoutAvailable;
        ImageView imageAvailable;

        View layoutPromoted;
        ImageView imagePromoted;

        View layoutPrice;
        EditTextLato editPrice;

        View layoutMain;
        TextViewLato title;
        TextViewLato available;
        TextViewLato promoted;
        TextViewLato price;

        /**
         * The flag-strip and main-area animators from the last expand or collapse, or null once
         * stopAnimation has ended them.
         */
        ObjectAnimator animator1;
        ObjectAnimator animator2;

        /**
         * Position of the item currently bound to this row, updated on every getView.
         */
        int i;

        /**
         * Present only in MODE_SELECTION holders. setRowData switches it off around each
         * programmatic setText.
         */
        PriceTextWatcher watcher;
    }

    /**
     * Writes typed text back into the price of the row's current item. It redraws the labels with
     * ignorePrice true so the field keeps its text and cursor, then notifies the listener.
     */
    private class PriceTextWatcher implements TextWatcher {

        private ViewHolder holder;

        /**
         * While false, text changes are ignored, so programmatic updates to the field are not
         * taken as user edits.
         */
        public boolean enabled = true;

        public PriceTextWatcher(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (enabled) {
                PriceScanStavkeListView item = getItem(holder.i);
                // The parsed price decides the branch in setRowData: a value above zero fills the
                // label, otherwise the placeholder is shown.
                item.cijena = StringHelper.parseDouble(s.toString());
                setRowData(holder, item, true);
                mListener.itemChanged(item);
            }
        }

    }

    /**
     * Collapses every open row, with or without animation. Called before a flag tap opens another
     * row and available to callers that need all rows closed, for example before the list changes.
     */
    public void closeAllViews(boolean animate) {

        // iterate over a copy, collapsing removes the holder from openedViews
        for (ViewHolder holder : new ArrayList<ViewHolder>(openedViews)) {
            setAddingVisibility(holder, ADD_STATUS_UNSELECTED, animate);
        }

        // Leaves the list empty even for holders that collapsing did not remove.
        openedViews.clear();
    }

}
