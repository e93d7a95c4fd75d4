/*
 * Loads the per-product quantity rows for a date once, at construction, and sums their quantities
 * and prices on demand. When items is null, both totals are 0.
 */
package com.brabetix.android.report;

import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.DbReportHelper;

import java.util.ArrayList;
import java.util.Date;

public class ReportQuantityDaily {
	
	public Date date;
	public ArrayList<DbReportHelper.Kolicina> items;
	
	public ReportQuantityDaily(Date date, Context ctx) {
		this.date = date;
		DbReportHelper reportHelper = new DbReportHelper(Application.getDbHandler());
		items = reportHelper.getDokumentReportQuantity(date);
	}
	
	public int getItemsTotal() {
        int result =0;
        if (items != null)
		for (DbReportHelper.Kolicina k: items) {
			result += k.kolicina;
		}
		return result;
	}
	
	/**
	 * Adds each row's cijena once, regardless of its kolicina.
	 */
	public double getPriceTotal() {
		double result =0;
		if (items != null)
		for (DbReportHelper.Kolicina k: items) {
			result += k.cijena;
		}
		return result;
	}
	
	

}
