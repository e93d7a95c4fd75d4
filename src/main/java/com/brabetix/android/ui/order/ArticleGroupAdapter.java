/*
 * Shows article groups in a list, one reused row per group with a title, a note and an extra text
 * field. Mode 1 shows only the group name and its total article count in parentheses. Any other
 * mode shows the group's price and a count note, and greys out each value that is zero so empty
 * groups stand out from active ones.
 */
package com.brabetix.android.ui.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;
import com.brabetix.android.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ArticleGroupAdapter extends ArrayAdapter<ArtiklGrupaListView> {
	private LayoutInflater mInflater;
	private ArrayList<ArtiklGrupaListView> data;
	private int mMode = 0;
	private int resourceID;
	private int colorDark;
	private int colorLight;

	public ArticleGroupAdapter(Context context, int resource,
			List<ArtiklGrupaListView> objects) {
		super(context, resource, objects);
		mInflater = LayoutInflater.from(context);
		// objects must be an ArrayList, since this cast throws otherwise.
		data = (ArrayList<ArtiklGrupaListView>) objects;
		mMode = 0;
		resourceID = resource;
		// The grey shades for zero and non-zero values are looked up once here, instead of on
		// every bind.
		colorLight = context.getResources().getColor(R.color.gray_letter4);
		colorDark = context.getResources().getColor(R.color.gray_letter1);
	}

	public ArticleGroupAdapter(Context context, int resource,
			List<ArtiklGrupaListView> objects, int mode) {
		super(context, resource, objects);
		mInflater = LayoutInflater.from(context);
		data = (ArrayList<ArtiklGrupaListView>) objects;
		mMode = mode;
		resourceID = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(resourceID, parent, false);

			holder = new ViewHolder();

			holder.title = (TextView) convertView
					.findViewById(R.id.textViewTitle);
			holder.note = (TextView) convertView.findViewById(R.id.textViewNote);
			holder.extra = (TextView) convertView
					.findViewById(R.id.textViewExtra);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ArtiklGrupaListView c = data.get(position);

		holder.title.setText(c.naziv);
		// In mode 1 the extra field is hidden and the note reads, for example, "(12)" for 12
		// articles in the group.
		if (mMode == 1) {
			holder.extra.setVisibility(View.GONE);
			holder.note.setText("(" + String.valueOf(c.artikalaUkupno) + ")");
		} else {
			holder.extra.setText(StringHelper.formatCurrency(c.cijena));
			// The note shows pieces, then the counted articles over the group total: komada 3,
			// artikala 2 and artikalaUkupno 10 give "3(2/10)".
			holder.note.setText(String.valueOf(c.komada) + "("
					+ String.valueOf(c.artikala) + "/"
					+ String.valueOf(c.artikalaUkupno) + ")");
			
			// A price or piece count above zero is drawn in the dark shade, and zero or below in
			// the light shade.
			if(c.cijena > 0) 
				holder.extra.setTextColor(colorDark);
			else
				holder.extra.setTextColor(colorLight);
			
			if(c.komada > 0)
				holder.note.setTextColor(colorDark);
			else
				holder.note.setTextColor(colorLight);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public ArtiklGrupaListView getItem(int position) {
		return data.get(position);
	}

	static class ViewHolder {
		TextView title;
		TextView note;
		TextView extra;
	}
}
