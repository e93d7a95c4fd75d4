/*
 * Collects, in one object, a JsonConfig with lists and arrays of many entity types from the core
 * entity packages, with no logic. No field has an initializer, so any list the filling code did
 * not set is null rather than empty, and readers must check each one before iterating. Most
 * collections are ArrayLists, but pitanja and priceScanPitanja are plain arrays, so code walking
 * them differs.
 */
package com.brabetix.android.core.comm.entity;

import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.ProductGroup;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.JsonSummaryReportData;
import com.brabetix.android.core.entity.extended.PriceScanStavka;

import java.util.ArrayList;

public class JsonReadObject {

	public JsonConfig config;
	/**
	 * Independent of config; nothing here keeps the two consistent.
	 */
	public String rawConfig;

	/**
	 * Plain array, not an ArrayList, so it cannot grow after assignment.
	 */
	public AnketaQuestion[] pitanja;

	public ArrayList<Anketa> anketaHistory;
	public ArrayList<AnketaTemplate> anketaTemplateList;
	public ArrayList<Dogadjaj> dogadjajHistory;
	public ArrayList<Foto> fotoHistory;
	/**
	 * Shares its element type with dnevnoIzvjesce below, so the two lists are told apart only by
	 * field name.
	 */
	public ArrayList<DnevnoIzvjesce> povijestLokacija;

	public ArrayList<DnevnoIzvjesce> dnevnoIzvjesce;

	public ArrayList<ProductGroup> productGroupList;
	public ArrayList<Proizvod> proizvodList;
	public ArrayList<Lokacija> lokacijaList;
	public ArrayList<Tagovi> tagovi;

    public ArrayList<Dokument> dokumentHistory;
    public ArrayList<Cjenik> cjenikList;
    public ArrayList<CjenikGrupaRabat> cjenikGrupaRabati;

    public PriceScanStavka[] priceScanPitanja;
	public ArrayList<PriceScan> priceScanHistory;
    public ArrayList<PriceScanTemplate> priceScanTemplateList;

    public ArrayList<PlanObilaska> planObilaska;

    /**
     * These three fields all hold Poruka lists; nothing here separates their contents except the
     * field they are stored in.
     */
    public ArrayList<Poruka> porukaHistory;
    public ArrayList<Poruka> porukaList;
    public ArrayList<Poruka> porukaListHistory;
    public ArrayList<SysCommand> sysCommands;

    public JsonSummaryReportData jsonSummaryReportData;

    public ArrayList<DnevnikRada> dnevnikRada;

    public ArrayList<ScheduleEntry> scheduleEntry;
    public ArrayList<ScheduleException> scheduleException;
}
