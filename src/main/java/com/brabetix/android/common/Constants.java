/*
 * Holds app-wide constants: an avatar image size and the string keys under which screens pass
 * state to each other. The values are looked up by exact, case-sensitive match, so changing a
 * value breaks any reader that still uses the old text, even when the constant name stays the
 * same.
 */
package com.brabetix.android.common;

public class Constants {
	/**
	 * The shown code gives no unit for this size, so check its readers before changing it.
	 */
	public static final int AVATAR_IMAGE_SIZE = 350;

	// Extra states
	public static final String STATE_ANKETA_ID = "AnketaId";
	public static final String STATE_ANKETA_TEMPLATE_ID = "AnketaTemplateId";
	public static final String STATE_READ_ONLY = "ReadOnly";
	public static final String STATE_THEME_ID = "ThemeId";
	public static final String STATE_TEMPLATE_ID = "TemplateId";
	public static final String STATE_QUESTION_ID = "QuestionId";
	public static final String STATE_QUESTION_TEXT = "QuestionText";
	public static final String STATE_DOKUMENT_ID = "DokumentId";
	public static final String STATE_DOGADJAJ_ID = "DogadjajId";
	/**
	 * Unlike most keys here this value is lowercase; a reader that spells it "Result" will not
	 * find the entry.
	 */
	public static final String STATE_RESULT = "result";
	public static final String STATE_VRSTA_TRANSAKCIJE = "VrstaTransakcije";
	public static final String STATE_LOKACIJA_ID = "LokacijaId";
	public static final String STATE_LOKACIJA_DISKONT_ID = "LokacijaDiskontId";
	/**
	 * The constant name and its value differ ("FOTO" versus "PhotoId"); readers must use the
	 * constant, not a guess at the string.
	 */
	public static final String STATE_FOTO_ID = "PhotoId";
	public static final String STATE_NEW_CLIENT = "NewClient";
	public static final String STATE_DOKUMENT_STAVKA_ID = "DokumentStavkaId";
	public static final String STATE_CJENIK_ID = "CjenikId";
	/**
	 * Lowercase first letter, so it is a different key from STATE_CJENIK_ID's "CjenikId" pattern.
	 */
	public static final String STATE_CJENIK_SIFRA = "cjenikSifra";
	/**
	 * The value uses "DokumentStavkaSlijednostId", which is longer than the constant name
	 * suggests.
	 */
	public static final String STATE_DOKUMENT_SLIJEDNOST_ID = "DokumentStavkaSlijednostId";
	public static final String STATE_PRICE_SCAN_ID = "PriceScanId";
	public static final String STATE_PORUKA_ID = "PorukaId";
	public static final String STATE_PRICE_SCAN_NAME = "PriceScanName";
	public static final String STATE_SYS_COMMAND_DISPLAY_MSG = "DisplayMessage";

	public static final String STATE_MERGE_CJENIK_ID = "MergeCjenikId";

	/**
	 * The keys below form one group for an email activity screen, covering template, id, type,
	 * date range and origin.
	 */
	public static final String STATE_ACTIVITY_TEMPLATE_NAME = "EmailActivityTemplateName";
	public static final String STATE_ACTIVITY_ID_EMAIL_SEND = "EmailActivityId";
	public static final String STATE_ACTIVITY_TYPE_EMAIL = "ActivityTypeEmail";
	public static final String STATE_ACTIVITY_FROM_DATE = "EmailActivityFromDate";
	public static final String STATE_ACTIVITY_TO_DATE = "EmailActivityToDate";
	public static final String STATE_COMES_FROM_EMAIL = "EmailComesFromEmail";

}
