/*
 * Feeds an autocomplete list of Lokacija entries and filters them by the typed text. allLocations
 * keeps the full list while listOfLocations holds what is shown; both start as the same list
 * object, and publishResults swaps listOfLocations for each non-empty result. Filtering matches
 * the lowercased search field of entries with a non-null naziv, sorts the hits by nazivKupac
 * ignoring case, and remembers the last input so that a longer input containing it scans only the
 * current subset. getView, getItem and getCount all read listOfLocations, so they follow the
 * latest result.
 */
package com.brabetix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.Lokacija;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ClientListAdapter extends ArrayAdapter implements Filterable {

	private final LayoutInflater inflater;
	private ArrayList<Lokacija> listOfLocations;
	private ArrayList<Lokacija> allLocations;
	/**
	 * Set when a non-null constraint produced results; a null constraint restores allLocations
	 * only while this is true.
	 */
	private boolean locationsChanged = false;
	/**
	 * Length and lowercased text of the previous search, updated by searchForLocations and used to
	 * decide whether the next search may narrow listOfLocations.
	 */
	private int lengthOfLastInput;
	private String lastInput = "";

	public ClientListAdapter(Context context, int textResourceId,
			ArrayList<Lokacija> listOfLocations) {
		super(context, textResourceId, listOfLocations);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listOfLocations = listOfLocations;
		this.allLocations = listOfLocations;
		this.lengthOfLastInput = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled: a new row looks up its three text views once and stores them in
		// a ViewHolder tag, and a reused row reads them back from that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.client_list_autocomplete_item, null);
			holder.tvClientName = (TextView) convertView
					.findViewById(R.id.tv_name_of_client);
			holder.tvClientAddress = (TextView) convertView
					.findViewById(R.id.tv_address_of_client);
			holder.tvClientId = (TextView) convertView
					.findViewById(R.id.tv_id_of_client);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvClientName.setText(getItem(position).nazivKupac);
		holder.tvClientAddress.setText(getItem(position).adresaKupac);
		holder.tvClientId.setText(getItem(position).id);

		return convertView;
	}

	@Override
	public Lokacija getItem(int position) {
		return listOfLocations.get(position);
	}

	@Override
	public int getCount() {
		return listOfLocations.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {

		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty result keeps the previous listOfLocations and only invalidates the
				// view, so a search with no matches leaves the old entries in the adapter.
				if (results != null && results.count > 0) {
					listOfLocations = (ArrayList<Lokacija>) results.values;
					notifyDataSetChanged();
					locationsChanged = constraint != null;
				} else
					notifyDataSetInvalidated();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A null constraint with no prior filter leaves count at 0, which publishResults
				// handles as no results.
				FilterResults filterResults = new FilterResults();
				// A null constraint restores the full list, but only after a filter has been
				// applied. The full list is returned as the results, and publishResults swaps it in.
				if (constraint == null && locationsChanged) {
					filterResults.values = allLocations;
					filterResults.count = allLocations.size();
				} else if (constraint != null) {
					ArrayList<Lokacija> searchedLocations = searchForLocations(
							constraint.toString(), lengthOfLastInput, constraint.length());
					filterResults.values = searchedLocations;
					filterResults.count = searchedLocations.size();
				}
				return filterResults;
			}
		};
		return filter;
	}

	public static class ViewHolder {
		public TextView tvClientName;
		public TextView tvClientAddress;
		public TextView tvClientId;
	}

	private ArrayList<Lokacija> searchForLocations(String constraint,
			int lengthOfLastInput, int lengthOfCurrentInput) {
		ArrayList<Lokacija> searchedListOfLocations = new ArrayList<Lokacija>();
		// When the input grew and contains the previous text, e.g. "ab" after "a", every match must
		// also contain the shorter text, so only the current subset is scanned. Any other input
		// rescans all locations.
		if (lengthOfCurrentInput > lengthOfLastInput
				&& constraint.toLowerCase().contains(lastInput)) {
			for (Lokacija l : listOfLocations) {
				// Entries with a null naziv are never offered, although the match itself runs on
				// search.
				if (l.naziv != null
						&& l.search.toLowerCase().contains(
								constraint.toLowerCase()))
					searchedListOfLocations.add(l);
			}
		} else {
			for (Lokacija l : allLocations) {
				if (l.naziv != null
						&& l.search.toLowerCase().contains(
								constraint.toLowerCase()))
					searchedListOfLocations.add(l);
			}
		}
		// Hits are ordered by nazivKupac ignoring case, so "beta" comes before "Gamma".
		Collections.sort(searchedListOfLocations, new Comparator<Lokacija>() {
			@Override
			public int compare(Lokacija lhs, Lokacija rhs) {
				return lhs.nazivKupac.compareToIgnoreCase(rhs.nazivKupac);
			}
		});
		// Stored after the scan so the next call compares against this input.
		this.lengthOfLastInput = lengthOfCurrentInput;
		this.lastInput = constraint.toLowerCase();
		return searchedListOfLocations;
	}
}
