/*
 * Carries an email to send, with recipient and copy lists and an optional link to an activity row.
 * init stamps the current date, date-time and location, takes the user's id and name through the
 * application database handler, sets status 1 and fixes table to "SendEmail".
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.util.DateTimeUtil;

public class Email extends BasicActionData
{
	public String subject;
	public String body;
	public String choosenEmails;
	public String choosenCcEmails;
	public ActivityType activityType;
	public String activityRowID;
	public String table;
	public String fromDate;
	public String toDate;
	public String activityTableName;

	public enum ActivityType
	{
		order, form, priceScan, summaryReport
	}

	@Override
	public void init()
	{
		DbHandler dbHandler = Application.getDbHandler();

		datum = DateTimeUtil.getDate(null);
		gps = BrabetixApplication.getLocation();
		putnikId = Application.getPutnikId(dbHandler);
		putnikNaziv = Application.getPutnikNaziv(dbHandler);
		status = 1;
		datumVrijeme = DateTimeUtil.getDateTime();
		table = "SendEmail";
	}

}
