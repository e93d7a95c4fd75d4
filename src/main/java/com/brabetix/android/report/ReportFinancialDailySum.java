/*
 * Builds a summary report for one date from pre-aggregated rows returned by
 * getDokumentReportOsnovicaUkupno. Each row also carries a document count, broj. The constructor
 * loads the rows and maps them into items once. The three query methods then scan items and sum
 * base, total or count, where a null payment method id or a null type matches anything.
 */
package com.brabetix.android.report;

import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.DbReportHelper;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.helpers.ConfigHelper;

import java.util.ArrayList;
import java.util.Date;

public class ReportFinancialDailySum {

	public Date date;
	public ArrayList<Item> items;

	public ReportFinancialDailySum(Date datum, Context context) {
		date = datum;
		DbReportHelper reportHelper = new DbReportHelper(Application.getDbHandler());

		// get report data
		items = new ArrayList<ReportFinancialDailySum.Item>();
		ArrayList<DbReportHelper.PrometSuma> promets = reportHelper.getDokumentReportOsnovicaUkupno(datum);
		for (DbReportHelper.PrometSuma p : promets) {
			Item i = new Item();
			i.nacinPlacanjaNaziv = ConfigHelper.getNacinPlacanjaNameById(context, p.nacinPlacanjaId);
			i.nacinPlacanjaId = p.nacinPlacanjaId;
			i.vrstaTransakcijeNaziv = ConfigHelper.getVrstaTransakcijeNaziv(context, p.vrstaTransakcije);
			i.vrstaTransakcije = p.vrstaTransakcije;
			if ( !(  VrstaTransakcijeEnum.GRA.equals(i.vrstaTransakcije) || VrstaTransakcijeEnum.GRASTO.equals(i.vrstaTransakcije)
					|| VrstaTransakcijeEnum.MPOTK.equals(i.vrstaTransakcije) || VrstaTransakcijeEnum.MPOTKSTO.equals(i.vrstaTransakcije) ) ){
						// For GRA, GRASTO, MPOTK and MPOTKSTO rows the amounts stay 0.0, yet broj
						// is still copied below.
						i.osnovica = p.osnovica;
						i.ukupno = p.ukupno;
					}
			i.broj = p.broj;
			items.add(i);
		}
	}

	/**
	 * Sums osnovica with the same wildcard rules; requests for GRA or GRASTO skip every item and
	 * return 0. Example: rows (A,X,10) and (B,X,4) give 14 for (null,X) and 10 for (A,X).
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
	 * Sums ukupno with the same filters, but only an exact type match counts, with no
	 * getOpposite() pairing as in the detailed report.
	 */
	public double getUkupno(String nacinPlacanjaId, VrstaTransakcijeEnum vrstaTransakcijeEnum) {
		double temp = 0;
		for (Item i : items) {
			if ( VrstaTransakcijeEnum.GRA.equals(vrstaTransakcijeEnum) || VrstaTransakcijeEnum.GRASTO.equals(vrstaTransakcijeEnum) ){
				continue;
			}
			if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) && i.vrstaTransakcije == vrstaTransakcijeEnum ) {
				temp += i.ukupno;
			} else if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) &&  vrstaTransakcijeEnum == null) {
				temp += i.ukupno;
			} else if ( nacinPlacanjaId == null &&  i.vrstaTransakcije == vrstaTransakcijeEnum ) {
				temp += i.ukupno;
			} else if ( nacinPlacanjaId == null &&  vrstaTransakcijeEnum == null) {
				temp += i.ukupno;
			}
		}
		return temp;
	}

	/**
	 * Has no GRA or GRASTO skip, so counts for those types are included even though their amounts
	 * are zero; for example, a row (A,GRA) with broj 3 adds 3 for (A,GRA).
	 */
	public int getBrojUkupno(String nacinPlacanjaId, VrstaTransakcijeEnum vrstaTransakcijeEnum) {
		int temp = 0;
		for (Item i : items) {
			if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) && i.vrstaTransakcije == vrstaTransakcijeEnum ) {
				temp += i.broj;
			} else if ( i.nacinPlacanjaId.equals(nacinPlacanjaId) &&  vrstaTransakcijeEnum == null) {
				temp += i.broj;
			} else if ( nacinPlacanjaId == null &&  i.vrstaTransakcije == vrstaTransakcijeEnum ) {
				temp += i.broj;
			} else if ( nacinPlacanjaId == null &&  vrstaTransakcijeEnum == null) {
				temp += i.broj;
			}
		}
		return temp;
	}

	/**
	 * Non-static inner class, so each Item holds a reference to the report that encloses it.
	 */
	public class Item {
		public String nacinPlacanjaNaziv;
		public String nacinPlacanjaId;
		public double osnovica;
		public VrstaTransakcijeEnum vrstaTransakcije;
		public String vrstaTransakcijeNaziv;
		public double ukupno;
		public int broj;
	}
}
