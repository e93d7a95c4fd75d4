/*
 * Builds a financial report for one date. The constructor loads document rows for that date from
 * DbReportHelper, turns each row into an Item whose payment-method and transaction-type names are
 * resolved through ConfigHelper, and keeps the results in items. The query methods then scan items
 * and sum base amounts or totals, filtered by payment method id and transaction type, where a null
 * argument matches any value. getNaciniPlacanja lists each payment method that occurs, once each,
 * in first-seen order.
 */
package com.brabetix.android.report;

import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.DbReportHelper;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.helpers.ConfigHelper;

import java.util.ArrayList;
import java.util.Date;

public class ReportFinancialDaily {

	public Date date;
	public ArrayList<Item> items;

	public ReportFinancialDaily(Date datum, Context context) {
		date = datum;
		DbReportHelper reportHelper = new DbReportHelper(Application.getDbHandler());

		// get report data
		items = new ArrayList<ReportFinancialDaily.Item>();
		ArrayList<DbReportHelper.Promet> promets = reportHelper.getDokumentReport(datum);
		for (DbReportHelper.Promet p : promets) {
			Item i = new Item();
			i.nacinPlacanjaNaziv = ConfigHelper.getNacinPlacanjaNameById(context, p.nacinPlacanjaId);
			i.nacinPlacanjaId = p.nacinPlacanjaId;
			i.vrstaTransakcijeNaziv = ConfigHelper.getVrstaTransakcijeNaziv(context, p.vrstaTransakcije);
			i.vrstaTransakcije = p.vrstaTransakcije;
			// samo ako nije gratis ili mpotk dohvatiti osnovicu i ukupno
			if ( !(  VrstaTransakcijeEnum.GRA.equals(i.vrstaTransakcije) || VrstaTransakcijeEnum.GRASTO.equals(i.vrstaTransakcije)
					|| VrstaTransakcijeEnum.MPOTK.equals(i.vrstaTransakcije) || VrstaTransakcijeEnum.MPOTKSTO.equals(i.vrstaTransakcije) ) ){
				// Rows of the skipped types keep osnovica and ukupno at 0.0, so they still appear
				// in items and in getNaciniPlacanja but add nothing to any sum.
				i.osnovica = p.osnovica;
				i.ukupno = p.ukupno;
			}
			i.brojDokumenta = p.brojDokumenta;
			i.datum = p.datum;
			i.lokacijaNaziv = p.lokacijaNaziv;
					
			items.add(i);
		}
	}

	/**
	 * Sums osnovica, where a null nacinPlacanjaId or a null type acts as a wildcard for that
	 * filter. A GRA or GRASTO request returns 0 because every item is skipped. Example: items
	 * (A,X,10), (A,Y,5) and (B,X,2) give 15 for (A,null), 12 for (null,X) and 17 for (null,null).
	 */
	public double getOsnovicaUkupno(String nacinPlacanjaId, VrstaTransakcijeEnum vrstaTransakcijeEnum) {
		double temp = 0;
		for (Item i : items) {
			if ( VrstaTransakcijeEnum.GRA.equals(vrstaTransakcijeEnum) || VrstaTransakcijeEnum.GRASTO.equals(vrstaTransakcijeEnum) ){
				continue;
			}
			if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) && i.vrstaTransakcije == vrstaTransakcijeEnum) {
				temp += i.osnovica;
			} else if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) &&  vrstaTransakcijeEnum == null) {
				temp += i.osnovica;
			} else if ( nacinPlacanjaId == null &&  i.vrstaTransakcije == vrstaTransakcijeEnum) {
				temp += i.osnovica;
			} else if ( nacinPlacanjaId == null &&  vrstaTransakcijeEnum == null) {
				temp += i.osnovica;
			}
		}
		return temp;
	}

	/**
	 * Works like getOsnovicaUkupno but sums ukupno. It also adds items whose type's getOpposite()
	 * equals the requested type, so asking for X also counts items of the type whose opposite is
	 * X.
	 */
	public double getUkupno(String nacinPlacanjaId, VrstaTransakcijeEnum vrstaTransakcijeEnum) {
		double temp = 0;
		for (Item i : items) {
			if ( VrstaTransakcijeEnum.GRA.equals(vrstaTransakcijeEnum) || VrstaTransakcijeEnum.GRASTO.equals(vrstaTransakcijeEnum) ){
				continue;
			}
			if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) && ( i.vrstaTransakcije == vrstaTransakcijeEnum || i.vrstaTransakcije.getOpposite() == vrstaTransakcijeEnum ) ) {
				temp += i.ukupno;
			} else if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) &&  vrstaTransakcijeEnum == null) {
				temp += i.ukupno;
			} else if ( nacinPlacanjaId == null &&  ( i.vrstaTransakcije == vrstaTransakcijeEnum || i.vrstaTransakcije.getOpposite() == vrstaTransakcijeEnum ) ) {
				temp += i.ukupno;
			} else if ( nacinPlacanjaId == null &&  vrstaTransakcijeEnum == null) {
				temp += i.ukupno;
			}
		}
		return temp;
	}

	/**
	 * Deduplicates by comparing each item's id with every id collected so far. The name kept for
	 * each id comes from the first item that has it.
	 */
	public ArrayList<BasicListView> getNaciniPlacanja() {
		ArrayList<BasicListView> listItemsNP = new ArrayList<BasicListView>();
		for (Item i : items) {
			boolean add = true;
			for (BasicListView temp : listItemsNP) {
				if (temp.id.equals(i.nacinPlacanjaId)) {
					add = false;
				}
			}
			if (add) {
				BasicListView b = new BasicListView();
				b.id = i.nacinPlacanjaId;
				b.naziv = i.nacinPlacanjaNaziv;
				listItemsNP.add(b);
			}
		}
		return listItemsNP;
	}

	public class Item {
		public String nacinPlacanjaNaziv;
		public String nacinPlacanjaId;
		public double osnovica;
		public VrstaTransakcijeEnum vrstaTransakcije;
		public String vrstaTransakcijeNaziv;
		public double ukupno;
		
		public Date datum;
		public String brojDokumenta;
		public String lokacijaNaziv;
	}
}
