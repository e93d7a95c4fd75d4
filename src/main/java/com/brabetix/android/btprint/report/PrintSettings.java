/*
 * Printer, paper, width, speed and header texts that FinancialReportPrint reads while laying out
 * and sending a report.
 */
package com.brabetix.android.btprint.report;

import com.brabetix.android.btprint.PrinterType;

public class PrintSettings {
    public PrinterType printerType;
    public String deviceMac;
    public boolean paperRoll;
    public int pageWidth;
    public int printingSpeed;
    public String uredjaj;
    public String oznaka;
    public String naziv;
}
