/*
 * Turns a list of ArtiklListView rows into order-entry list cells whose controls depend on a
 * status mode. Normal mode shows an add button, select mode shows a checkbox, and report, review
 * and portfolio modes hide the add button. getView reuses ViewHolder objects and stores the row
 * position in holder.i, so the click and check handlers can find their item later. Titles and
 * notes come from one configured format string split at {Newline}. In search mode, a group header
 * appears wherever a row's grupa differs from the previous row's. Selection is kept in a boolean
 * array indexed by position.
 */
package com.brabetix.android.ui.storage;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

class InternalOrderArticleAdapter extends ArrayAdapter<ArtiklListView> {

    private final LayoutInflater mInflater;
    private final ArrayList<ArtiklListView> data;
    /**
     * Placeholders in the configured format string (formatTeksta), replaced with the article's
     * fields when building the title and the note.
     */
    private static final String TEMPLATE_NEWLINE = "{Newline}";
    private static final String TEMPLATE_SIFRA = "{Sifra}";
    private static final String TEMPLATE_NAZIV = "{Naziv}";
    private static final String TEMPLATE_TAG = "{Tag}";
    private static final String TEMPLATE_NAPOMENA = "{Napomena}";

    /**
     * Current mode, one of the STATUS_* values; multipleSelect keeps the previous value in
     * oldStatus so it can be restored.
     */
    private int status = 0;

    private int oldStatus = 0;
    private ArticleListClickListener mListener = null;
    /**
     * Per-position cache values for mCellStates; STATE_UNKNOWN is 0, the default value of a new
     * int array, so every entry starts as "not yet computed".
     */
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;
    private static final int STATE_UNKNOWN = 0;

    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_REVIEW = 1;
    public static final int STATUS_REPORT = 2;
    private static final int STATUS_SELECT = 3;
    public static final int STATUS_PORTFOLIO = 4;
    private int[] mCellStates;
    /**
     * True while getView is binding a row, so the checkbox listener ignores setChecked calls made
     * during binding and does not flip the selection.
     */
    private boolean init = false;
    private final String formatTeksta;
    private final boolean hasStorage;

    private boolean search;
    /**
     * Selection flags indexed by list position, read by getSelectedSifre; sized in the constructor
     * and rebuilt only by dataSizeChanged.
     */
    private boolean[] dataSelection;

    static class ViewHolder {
        View spacer;
        Button click;
        TextView title;
        TextView note;
        LinearLayout separator;
        TextView subtitle;
        Button showAll;
        CheckBox check;
        LinearLayout lNotification;
        TextView tNotification;
        TextView storage;
        /**
         * Position this holder was last bound to; the add, show-all and check handlers use it to
         * look up the item.
         */
        int i;
    }

    public interface ArticleListClickListener {
        ArtiklListView articleAdded(ArtiklListView artikl);
        void ShowAllGroupClicked(String naziv);
    }


    public InternalOrderArticleAdapter(
            Context context,
            List<ArtiklListView> objects,
            int status,
            ArticleListClickListener provider,
            boolean search) {

        super(context, R.layout.office_order_content, objects);
        mInflater = LayoutInflater.from(context);
        // The cast requires the caller to pass an ArrayList, otherwise a ClassCastException is
        // thrown; data is the same list object the base ArrayAdapter was given.
        this.data = (ArrayList<ArtiklListView>) objects;
        this.mListener = provider;
        this.status = status;
        // Both arrays match the list size at construction; after the list changes size,
        // dataSizeChanged must be called before selection methods index the new positions.
        this.mCellStates = new int[data.size()];
        this.search = search;
        this.dataSelection = new boolean[data.size()];

        formatTeksta = ConfigHelper.getProizvodPrikazFormat();
        hasStorage = ConfigHelper.hasStorage();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Set before any setChecked call below so the checkbox listener returns early; cleared
        // again at the end of getView.
        init = true;

        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.office_order_content, parent, false);
            holder = new ViewHolder();

            holder.spacer = convertView.findViewById(R.id.spacer);
            holder.click = (Button) convertView.findViewById(R.id.buttonClickable);
            holder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.note = (TextView) convertView.findViewById(R.id.textViewNote);
            holder.separator = (LinearLayout) convertView.findViewById(R.id.groupSeperator);
            holder.subtitle = (TextView) convertView.findViewById(R.id.textBig);
            holder.showAll = (Button) convertView.findViewById(R.id.buttonShowAll);
            holder.check = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
            holder.lNotification = (LinearLayout) convertView.findViewById(R.id.layoutNotification);
            holder.tNotification = (TextView) convertView.findViewById(R.id.textViewNotification);
            holder.storage = (TextView) convertView.findViewById(R.id.textViewStorage);

            holder.lNotification.setVisibility(View.GONE);

            // Listeners are attached only when a row is inflated, based on the status at that
            // moment; recycled rows keep whatever listeners they got then.
            if (status == STATUS_NORMAL || status == STATUS_REVIEW) {
                holder.check.setVisibility(View.GONE);
                holder.spacer.setVisibility(View.VISIBLE);

                holder.click.setTag(holder);
                holder.click.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addItem(v);
                    }
                });
                holder.showAll.setTag(holder);
                holder.showAll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAllClicked(v);
                    }
                });

            } else {
                View v = convertView.findViewById(R.id.spacer);
                v.setVisibility(View.GONE);
            }

            // Only in select and review modes does ticking a checkbox change dataSelection.
            if (status == STATUS_SELECT || status == STATUS_REVIEW)
                holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (init)
                            return;
                        // Climbs two parents from the checkbox to reach the row root whose tag is
                        // the ViewHolder; this depends on the layout nesting the checkbox exactly
                        // two levels deep under a LinearLayout root.
                        LinearLayout child = (LinearLayout) buttonView.getParent().getParent();
                        ViewHolder holder = (ViewHolder) child.getTag();
                        if (holder != null)
                            selectOne(holder.i);

                    }
                });

            if (status == STATUS_PORTFOLIO) {
                holder.showAll.setTag(holder);
                holder.showAll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAllClicked(v);
                    }
                });
            }


            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Headers are computed only in search mode; otherwise a recycled row's earlier header is
        // hidden explicitly.
        if (search) {
            addSeparator(holder, position);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        ArtiklListView artikl = data.get(position);

        if (status == STATUS_REPORT) {
            holder.click.setVisibility(View.GONE);
            holder.spacer.setVisibility(View.GONE);
            holder.check.setVisibility(View.GONE);
        } else if (status == STATUS_REVIEW) {
            holder.click.setVisibility(View.GONE);
            holder.spacer.setVisibility(View.GONE);
            holder.check.setVisibility(View.GONE);
        } else if (status == STATUS_NORMAL) {
            // we just want to hide the check button as default
            holder.click.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.GONE);
        } else if (status == STATUS_SELECT) {
            holder.click.setVisibility(View.GONE);
            holder.spacer.setVisibility(View.GONE);
            holder.check.setVisibility(View.VISIBLE);
            // Restores the tick from dataSelection; because init is true here, the listener does
            // not toggle the flag back.
            holder.check.setChecked(dataSelection[position]);
        } else if (status == STATUS_PORTFOLIO) {
            holder.spacer.setVisibility(View.GONE);
            holder.check.setVisibility(View.GONE);
            holder.click.setVisibility(View.GONE);

        }

        holder.title.setText(getArticleTitle(artikl));

        setViewData(holder, artikl);

        // Set after binding so that handlers on this recycled view refer to the new position from
        // now on.
        holder.i = position;

        init = false;
        return convertView;
    }


    @Override
    public int getCount() {
        if (data != null) {
            // Recreating the array on every count request discards all cached separator decisions,
            // so addSeparator recomputes them after each getCount.
            mCellStates = new int[data.size()];
            return data.size();
        }
        return 0;
    }

    @Override
    public ArtiklListView getItem(int i) {
        return data.get(i);
    }


    private void addItem(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Lookup record
        ArtiklListView item = getItem(holder.i);

        // The listener returns the updated article, whose quantity and packaging are copied onto
        // the list item.
        ArtiklListView promjena = mListener.articleAdded(item);

        updateView(holder, promjena);
    }

    private void updateView(ViewHolder holder, ArtiklListView promjena) {
        ArtiklListView artikl = getItem(holder.i);
        // Writing onto the list item itself keeps the new quantity when the row is recycled and
        // rebound from data.
        artikl.kolicina = promjena.kolicina;
        artikl.pakiranje = promjena.pakiranje;

        setViewData(holder, artikl);
    }

    private void setViewData(ViewHolder holder, ArtiklListView artikl) {
        // A zero quantity clears the note; with packaging it shows bold "count x conversion", e.g.
        // kolicinaPakiranja 3 and pretvorba 12 give "3x12"; without packaging it shows the plain
        // quantity.
        if (artikl.kolicina != 0) {
            if (artikl.pakiranje != null) {
                holder.note.setText(Html.fromHtml("<b>"
                        + String.valueOf(artikl.pakiranje.kolicinaPakiranja)
                        + "x" + String.valueOf(artikl.pakiranje.pretvorba)
                        + "</b>"));

            } else {
                holder.note.setText(Html.fromHtml("<b>" + String.valueOf(artikl.kolicina) + "</b>"));
            }
        } else
            holder.note.setText("");

        // getArticleNote returns null when there is no format or no {Newline} in it, and the
        // notification bar is then hidden.
        if (!StringUtil.isNullOrEmpty(getArticleNote(artikl))) {
            holder.lNotification.setVisibility(View.VISIBLE);
            holder.tNotification.setText(getArticleNote(artikl));
        } else {
            holder.lNotification.setVisibility(View.GONE);
        }

        if (!hasStorage) {
            holder.storage.setVisibility(View.GONE);
        } else {
            holder.storage.setVisibility(View.VISIBLE);
            if (artikl.skladisteKolicina == null)
                holder.storage.setText("");
            else
                holder.storage.setText(String.format("%d", artikl.skladisteKolicina));
        }
    }


    private void addSeparator(ViewHolder holder, int position) {
        boolean needSeparator = false;
        switch (mCellStates[position]) {
            case STATE_SECTIONED_CELL:
                needSeparator = true;
                break;
            case STATE_REGULAR_CELL:
                needSeparator = false;
                break;
            default:
                // The first row always gets a header; each later row gets one when its grupa
                // differs from the row above. For example, groups A, A, B give headers at
                // positions 0 and 2.
                if (position == 0) {
                    needSeparator = true;
                } else if (!data.get(position - 1).grupa.equals(
                        data.get(position).grupa)) {
                    needSeparator = true;
                }

                // Caches the decision so later binds of the same position skip the comparison,
                // until getCount resets the array.
                mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL
                        : STATE_REGULAR_CELL;
                break;
        }

        if (needSeparator) {
            holder.subtitle.setText(data.get(position).grupa);
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }
    }

    public void setSearch(boolean v) {
        this.search = v;
    }

    /**
     * Reports the group of the tapped row so the listener can show every article in that group.
     */
    private void showAllClicked(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        mListener.ShowAllGroupClicked(data.get(holder.i).grupa);
    }

    /**
     * Only changes the mode; existing rows pick up the new visibility when the list is bound
     * again.
     */
    public void multipleSelect(boolean state) {
        if (state) {
            this.oldStatus = status;
            status = STATUS_SELECT;
        } else {
            status = oldStatus;
        }
    }

    public void clearSelection() {
        if (dataSelection != null) {
            for (int i = 0; i < dataSelection.length; i++)
                dataSelection[i] = false;
        }
    }

    public void selectAll() {
        if (dataSelection != null) {
            for (int i = 0; i < dataSelection.length; i++)
                dataSelection[i] = true;
        }
    }

    /**
     * Toggles rather than sets, and silently ignores positions outside the array.
     */
    public void selectOne(int pos) {
        if (dataSelection != null && pos >= 0 && pos < dataSelection.length) {
            dataSelection[pos] = !dataSelection[pos];
        }
    }

    /**
     * Collects ids of ticked rows in position order.
     */
    public ArrayList<String> getSelectedSifre() {
        ArrayList<String> selected = new ArrayList<String>();
        for (int i = 0; i < dataSelection.length; i++) {
            if (dataSelection[i])
                selected.add(data.get(i).id);
        }
        return selected;
    }

    /**
     * Flips the checkbox of the row view v, whose tag must be a ViewHolder; outside getView init
     * is false, so in select or review mode the listener then toggles dataSelection too.
     */
    public void updateHolder(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.check.setChecked(!holder.check.isChecked());
    }

    /**
     * A fresh array clears every selection as well as resizing it.
     */
    public void dataSizeChanged() {
        this.dataSelection = new boolean[data.size()];

    }

    /**
     * Builds the title from the part of formatTeksta before {Newline}, replacing {Naziv}, {Sifra}
     * and {Tag}. For example, "{Sifra} {Naziv}{Newline}{Napomena}" with id "12" and naziv "Milk"
     * yields "12 Milk"; with no format, the plain naziv is used.
     */
    private String getArticleTitle(ArtiklListView artikl)
    {
        String naziv;

        if (StringUtil.isNullOrEmpty(formatTeksta))
        {
            naziv = artikl.naziv;
        }
        else
        {
            StringBuilder sbNaziv = new StringBuilder();
            if (formatTeksta.contains(TEMPLATE_NEWLINE))
                sbNaziv.append(formatTeksta.substring(0,formatTeksta.indexOf(TEMPLATE_NEWLINE)));
            else
                sbNaziv.append(formatTeksta);

            StringHelper.replace(TEMPLATE_NAZIV, StringUtil.safeString(artikl.naziv), sbNaziv);
            StringHelper.replace(TEMPLATE_SIFRA, StringUtil.safeString(artikl.id), sbNaziv);
            StringHelper.replace(TEMPLATE_TAG, StringUtil.safeString(artikl.tags), sbNaziv);

            naziv = sbNaziv.toString().trim();
        }

        return naziv;
    }

    /**
     * Uses only the text after {Newline}, replacing {Napomena}, {Sifra} and {Tag} but not {Naziv};
     * with format "{Naziv}{Newline}{Napomena}" and napomena "cold", the note is "cold".
     */
    private String getArticleNote(ArtiklListView artikl)
    {
        String note = null;

        if (!StringUtil.isNullOrEmpty(formatTeksta))
        {
            StringBuilder sbNotes = new StringBuilder();
            if (formatTeksta.contains(TEMPLATE_NEWLINE))
            {
                sbNotes.append(formatTeksta.substring(formatTeksta.indexOf(TEMPLATE_NEWLINE)+TEMPLATE_NEWLINE.length() ,formatTeksta.length()));

                StringHelper.replace(TEMPLATE_NAPOMENA, StringUtil.safeString(artikl.napomena), sbNotes);
                StringHelper.replace(TEMPLATE_SIFRA, StringUtil.safeString(artikl.id), sbNotes);
                StringHelper.replace(TEMPLATE_TAG, StringUtil.safeString(artikl.tags), sbNotes);

                note = sbNotes.toString().trim();
            }
        }

        return note;
    }
}
