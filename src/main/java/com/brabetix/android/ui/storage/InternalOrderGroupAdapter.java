/*
 * Fills the rows of the order's group list. Each ArtiklGrupaListView becomes one row showing its
 * naziv and a count note, and inflated rows are reused through a ViewHolder stored as the row's
 * tag.
 */
package com.brabetix.android.ui.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;

import java.util.ArrayList;
import java.util.List;

class InternalOrderGroupAdapter extends ArrayAdapter<ArtiklGrupaListView> {
	private final LayoutInflater mInflater;
	/**
	 * The same list object passed to super, so changes made by the fragment followed by
	 * notifyDataSetChanged show up without a new adapter.
	 */
	private final ArrayList<ArtiklGrupaListView> data;
	private int mMode = 0;

	public InternalOrderGroupAdapter(Context context, List<ArtiklGrupaListView> objects) {
		super(context, R.layout.office_order_group_content, objects);
		mInflater = LayoutInflater.from(context);
		// The list passed in must be an ArrayList, or this cast throws ClassCastException.
		data = (ArrayList<ArtiklGrupaListView>) objects;
		mMode = 0;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.office_order_group_content, parent, false);
			holder = new ViewHolder();
			holder.click = convertView.findViewById(R.id.buttonClickable);
			holder.title = convertView.findViewById(R.id.textViewTitle);
			holder.note = convertView.findViewById(R.id.textViewNote);
			// The holder is created only on inflation; recycled rows reuse it together with their
			// hidden spacer.
			convertView.setTag(holder);

			(convertView.findViewById(R.id.spacer)).setVisibility(View.GONE);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ArtiklGrupaListView c = data.get(position);

		// The clickable button is hidden on every bind, so the whole row handles taps.
		holder.click.setVisibility(View.INVISIBLE);
		holder.title.setText(c.naziv);
		if (mMode == 1) {
			String formattedSum = String.format("%d", c.artikalaUkupno);
			holder.note.setText("( " + formattedSum + " )");
		} else {
			// Example: komada 5, artikala 2, artikalaUkupno 7 shows "5 ( 2 / 7 )", with the
			// bracketed part in bold.
			holder.note.setText(Html.fromHtml(String.valueOf(c.komada) + " <b>( " + String.valueOf(c.artikala)
					+ " / " + String.valueOf(c.artikalaUkupno) + " )</b>"));
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of throwing.
		return data != null ? data.size() : 0;
	}

	@Override
	public ArtiklGrupaListView getItem(int position) {
		return data.get(position);
	}

	static class ViewHolder {
		TextView title;
		TextView note;
		Button click;
	}
}
