/*
 * Binds a list of events to rows, grouping consecutive events that share a location name under one
 * header. The header shows the location name and address, plus either a running visit timer or a
 * fixed visit duration. Work-start and work-end events show only a header with a label and the
 * time text, and the main body is hidden. getView inflates each row once, caches its child views
 * in a ViewHolder, and on every bind resets the reused views before it chooses the layout,
 * dividers, texts and icon. setDogadjajIcon picks the left icon from the event type, and
 * setChronoText formats the elapsed time for the running timer.
 */
package com.brabetix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class DogadjajAdapter extends ArrayAdapter<DogadjajListView> {

	/**
	 * Same list passed to the constructor; getView reads neighbouring rows from it by index to
	 * decide headers and dividers, so its order defines the grouping.
	 */
	private ArrayList<DogadjajListView> data;
	private LayoutInflater mInflater;

	public DogadjajAdapter(Context context, int textViewResourceId,
			List<DogadjajListView> objects) {
		super(context, textViewResourceId, objects);

		mInflater = LayoutInflater.from(context);
		// The cast requires callers to pass an ArrayList; any other List implementation fails here
		// with a ClassCastException.
		data = (ArrayList<DogadjajListView>) objects;
	}

	/**
	 * Cached child views of one inflated row, stored as the row's tag so recycled rows skip
	 * findViewById; id, i and tip record which event the row was last bound to.
	 */
	static class ViewHolder {
		ImageButton left;
		TextView title;
		TextView note;
		TextView extra;
		TextView clientName, clientAddress, clientVisitTime;
		RelativeLayout subtitleLayout;

		Chronometer clientVisitChrono;

		String id;
		int i;
		DogadjajTypeEnum tip;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.dogadjaj_content, parent,
					false);

			holder = new ViewHolder();

			holder.left = (ImageButton) convertView
					.findViewById(R.id.imageButtonLeft);
			holder.title = (TextView) convertView
					.findViewById(R.id.textViewTitle);
			holder.note = (TextView) convertView.findViewById(R.id.textViewNote);
			holder.extra = (TextView) convertView.findViewById(R.id.textViewExtra);
			holder.subtitleLayout = (RelativeLayout) convertView.findViewById(R.id.subtitle);
			holder.clientName = (TextView) convertView.findViewById(R.id.textClientName);
			holder.clientAddress = (TextView) convertView.findViewById(R.id.textClientAddress);

			holder.clientVisitTime = (TextView) convertView.findViewById(R.id.textClientTime);
			holder.clientVisitChrono = (Chronometer) convertView.findViewById(R.id.textClientChrono);

			ImageButton add = (ImageButton) convertView
					.findViewById(R.id.imageButtonLeft);
			// The button is made non-focusable so that a tap on the row still reaches the list's
			// item click handling instead of being taken by the focusable child.
			add.setFocusable(false);
			add.setFocusableInTouchMode(false);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows can keep values from an earlier event, so the address, visit time and
		// timer are cleared or hidden before each bind and shown again only by the branch that
		// needs them.
		holder.clientAddress.setText(null);
		final DogadjajListView dogadjaj = data.get(position);

		holder.clientVisitTime.setVisibility(View.GONE);
		holder.clientVisitChrono.setVisibility(View.GONE);
		// Work-time markers show only the header strip, with a label from resources and the event
		// text as the time; the main body and divider are hidden.
		if(DogadjajTypeEnum.radnoVrijemePocetak == dogadjaj.tip){
			holder.clientName.setText(getContext().getString(R.string.work_start));
			holder.clientVisitTime.setText(dogadjaj.tekst);

			holder.clientVisitTime.setVisibility(View.VISIBLE);
			holder.subtitleLayout.setVisibility(View.VISIBLE);

			ViewHelper.setVisibility(convertView, R.id.layoutMain, View.GONE);
			ViewHelper.setVisibility(convertView, R.id.divider, View.GONE);
		}else if(DogadjajTypeEnum.radnoVrijemeKraj == dogadjaj.tip){
			holder.clientName.setText(getContext().getString(R.string.work_end));
			holder.clientVisitTime.setText(dogadjaj.tekst);

			holder.clientVisitTime.setVisibility(View.VISIBLE);
			holder.subtitleLayout.setVisibility(View.VISIBLE);

			ViewHelper.setVisibility(convertView, R.id.layoutMain, View.GONE);
			ViewHelper.setVisibility(convertView, R.id.divider, View.GONE);
		}else {
			ViewHelper.setVisibility(convertView, R.id.divider, View.VISIBLE);

			// Only the first event in a run with the same location name gets a header: events at
			// A, A, B show the header on rows 0 and 2, and row 1 hides it. Position 0 always gets
			// one.
			if (position != 0
					&& dogadjaj.lokacijaNaziv.equals(data.get(position - 1).lokacijaNaziv)) {
				holder.subtitleLayout.setVisibility(View.GONE);
				ViewHelper.setVisibility(convertView, R.id.layoutMain, View.VISIBLE);
			} else {
				holder.clientName.setText(data.get(position).lokacijaNaziv);
				holder.clientAddress.setText(data.get(position).lokacijaAdresa);
				holder.subtitleLayout.setVisibility(View.VISIBLE);

				ViewHelper.setVisibility(convertView, R.id.layoutMain, View.VISIBLE);

				// A positive activeVisitMilisec means a visit is in progress and takes precedence;
				// visitMilisec gives a fixed duration only when no visit is active.
				if (dogadjaj.activeVisitMilisec > 0) {

					// The base is moved back by the visitMilisec already counted, so
					// setChronoText's now minus base equals the time since activeVisitMilisec plus
					// visitMilisec: a visit begun 120000 ms ago with 60000 ms already counted
					// gives 180000 ms.
					long activeVisitTimeBase = dogadjaj.activeVisitMilisec - dogadjaj.visitMilisec;

					// Each tick rewrites the text through setChronoText, replacing the
					// chronometer's own format; the call below fills the text at once, before the
					// first tick.
					holder.clientVisitChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
						@Override
						public void onChronometerTick(Chronometer chronometer) {
							setChronoText(chronometer);
						}
					});

					holder.clientVisitChrono.setBase(activeVisitTimeBase);
					holder.clientVisitChrono.start();
					holder.clientVisitChrono.setVisibility(View.VISIBLE);
					setChronoText(holder.clientVisitChrono);

				} else if (dogadjaj.visitMilisec > 0) {

					// Durations under an hour show minutes and seconds, and from one hour up they
					// show hours and minutes without seconds; setChronoText uses the same rule.
					long h = DateTimeUtil.getHours(dogadjaj.visitMilisec);
					long min = DateTimeUtil.getMinutes(dogadjaj.visitMilisec, (int) h, true);
					long sec = DateTimeUtil.getSeconds(dogadjaj.visitMilisec, (int) h, (int) min, true);

					if (h == 0) {
						holder.clientVisitTime.setText(String.valueOf(min) + " " + getContext().getString(R.string.minute_short) + " " + String.valueOf(sec) + " " + getContext().getString(R.string.second_short));
						holder.clientVisitTime.setVisibility(View.VISIBLE);
					} else {
						holder.clientVisitTime.setText(String.valueOf(h) + " " + getContext().getString(R.string.hour_short) + " " + String.valueOf(min) + " " + getContext().getString(R.string.minute_short));
						holder.clientVisitTime.setVisibility(View.VISIBLE);
					}

				}
			}
		}

		// The divider under this row is hidden when the next row starts a new group, meaning it is
		// a work-time marker or has a different location name.
		if(position < getCount()-1){
			DogadjajListView next = data.get(position+1);

			if(DogadjajTypeEnum.radnoVrijemePocetak == next.tip || DogadjajTypeEnum.radnoVrijemeKraj == next.tip || !next.lokacijaNaziv.equals(dogadjaj.lokacijaNaziv)){
				ViewHelper.setVisibility(convertView, R.id.divider, View.GONE);
			}
		}

		// The last row never shows the in-group divider and shows divider2 instead, which every
		// other row hides.
		if(position == getCount()-1) {
			ViewHelper.setVisibility(convertView, R.id.divider, View.GONE);
			ViewHelper.setVisibility(convertView, R.id.divider2, View.VISIBLE);
		} else {
			ViewHelper.setVisibility(convertView, R.id.divider2, View.GONE);
		}

		holder.title.setText(String.valueOf(dogadjaj.naziv));

		holder.note.setText(String.valueOf(dogadjaj.tekst));

		holder.id = dogadjaj.id;

		// Messages and message replies show their sifra in the extra field; every other type shows
		// vrijeme.
		if (dogadjaj.tip == DogadjajTypeEnum.poruka
				|| dogadjaj.tip == DogadjajTypeEnum.porukaOdgovor) {
			holder.extra.setText(String.valueOf(dogadjaj.sifra));
		} else {
			holder.extra.setText(String.valueOf(dogadjaj.vrijeme));
		}
		holder.i = position;
		holder.tip = dogadjaj.tip;

		setDogadjajIcon(dogadjaj, holder);

		return convertView;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return data != null ? data.size() : 0;
	}

	@Override
	public DogadjajListView getItem(int i) {
		return data.get(i);
	}

	/**
	 * Every call leaves the left button and the extra text visible and the note hidden, then sets
	 * the icon from the event type; types not tested here fall through to the client icon.
	 */
	private void setDogadjajIcon(DogadjajListView dogadjaj, ViewHolder holder) {
		holder.left.setVisibility(View.VISIBLE);
		holder.extra.setVisibility(View.VISIBLE);
		holder.note.setVisibility(View.GONE);

		if (dogadjaj.tip == DogadjajTypeEnum.anketa) {
			holder.left.setImageResource(R.drawable.forms_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.dokument) {
			// For documents the chain tests sifra and id, and every branch, including the final
			// else, sets the order icon.
			if (dogadjaj.sifra.toUpperCase().endsWith("STO")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else if (dogadjaj.sifra.toLowerCase().equals("sni")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else if (dogadjaj.sifra.toLowerCase().equals("gra")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else if (dogadjaj.sifra.toLowerCase().equals("mprac")
					|| dogadjaj.id.toLowerCase().equals("mprac1")
					|| dogadjaj.id.toLowerCase().equals("vprac")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else if (dogadjaj.sifra.toLowerCase().equals("trannar")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else if (dogadjaj.sifra.toLowerCase().equals("vpotksto")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else if (dogadjaj.sifra.toLowerCase().equals("prc")) {
				holder.left.setImageResource(R.drawable.orders_red);
			} else {
				holder.left.setImageResource(R.drawable.orders_red);
			}
		} else if (dogadjaj.tip == DogadjajTypeEnum.radnoVrijemePocetak) {
			holder.left.setImageResource(R.drawable.working_time_start_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
			holder.left.setImageResource(R.drawable.working_time_end_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.foto) {
			holder.left.setImageResource(R.drawable.photos_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.poruka
				|| dogadjaj.tip == DogadjajTypeEnum.porukaOdgovor) {
			// porukaType 0 selects the incoming icon; any other value selects the outgoing one.
			if (dogadjaj.porukaType == 0) {
				holder.left.setImageResource(R.drawable.incoming_red);
			} else {
				holder.left.setImageResource(R.drawable.outgoing_red);
			}
		} else if (dogadjaj.tip == DogadjajTypeEnum.porukaKlijent) {
			holder.left.setImageResource(R.drawable.client_notes_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.posjeta
				|| dogadjaj.tip == DogadjajTypeEnum.posjetaPocetak
				|| dogadjaj.tip == DogadjajTypeEnum.posjetaKraj) {
			holder.left.setImageResource(R.drawable.client_visit_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.priceScan) {
			holder.left.setImageResource(R.drawable.price_scans_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.noviKupac) {
			holder.left.setImageResource(R.drawable.clients_red);
		} else if (dogadjaj.tip == DogadjajTypeEnum.updateKupac) {
			holder.left.setImageResource(R.drawable.clients_red);
		} else {
			holder.left.setImageResource(R.drawable.clients_red);
		}
	}

	/**
	 * Treats the base as a wall-clock millisecond value, so elapsed time is
	 * System.currentTimeMillis minus the base; the hour threshold for the format matches the fixed
	 * duration in getView.
	 */
	private void setChronoText(Chronometer chrono){
		long timePassed = System.currentTimeMillis() - chrono.getBase();

		long h = DateTimeUtil.getHours(timePassed);
		long min = DateTimeUtil.getMinutes(timePassed, (int)h, true);
		long sec = DateTimeUtil.getSeconds(timePassed, (int)h, (int)min, true);

		if(h==0){
			chrono.setText(String.valueOf(min) + " " + chrono.getContext().getString(R.string.minute_short) + " " + String.valueOf(sec) + " " + chrono.getContext().getString(R.string.second_short));
		}else{
			chrono.setText(String.valueOf(h) + " " + chrono.getContext().getString(R.string.hour_short) + " " + String.valueOf(min) + " " + chrono.getContext().getString(R.string.minute_short));
		}

	}
}
