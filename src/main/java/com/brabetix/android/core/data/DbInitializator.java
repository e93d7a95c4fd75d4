/*
 * Holds the local database schema as data and turns it into SQL text for a caller to run; no
 * method here touches a database itself. initTableNames, initTableDefinition and
 * initIndexDefinition each fill one public field, and the generator methods read those fields, so
 * the matching init must run first. GetCreateTableDefinition reads the definition map,
 * GetDeactivateSqls and GetDropTableSqls read the name array, and callers read indexDefinitions
 * directly. CleanUp needs no setup and returns fixed maintenance statements in SQLite syntax.
 */
package com.brabetix.android.core.data;

import java.util.ArrayList;
import java.util.Hashtable;

public class DbInitializator {

    /**
     * Keyed by table name, and each key equals the name passed to its DbTableDefinition, so
     * lookups by name and the generated SQL agree. Created empty with the object, so until
     * initTableDefinition runs GetCreateTableDefinition returns an empty string.
     */
    public Hashtable<String, DbTableDefinition> tableDefinitions = new Hashtable<String, DbTableDefinition>();
    /**
     * Stays null until initIndexDefinition runs; callers reading it earlier get null, not an empty
     * list.
     */
    public ArrayList<String> indexDefinitions;
    /**
     * Stays null until initTableNames runs; GetDeactivateSqls and GetDropTableSqls dereference it
     * and throw NullPointerException if called first.
     */
    public String[] tableNames;

    /**
     * The order of this array is the order of the statements GetDeactivateSqls and
     * GetDropTableSqls return.
     */
    public void initTableNames() {

        // A new array replaces the old one on each call, so calling this twice does not duplicate
        // names.
        tableNames = new String[] {
                "AppDictionary",
                "Anketa",
                "AnketaTemplate",
                "Cjenik",
                "Dokument",
                "DokumentStavka",
                "DokumentStavkaSlijednost",
                "DnevnikRada",
                "DnevnoIzvjesce",
                "PovijestLokacija",
                "Dogadjaj",
                "Foto",
                "Lokacija",
                "Poruka",
                "SyncLog",
                "RadniNalog",
                "PlanObilaska",
                "PriceScan",
                "PriceScanStavka",
                "PriceScanTemplate",
                "PriceScanStavkaTemplate",
                "Breadcrumbs",
                "Tagovi",
                "Obilazak",
                "Skladiste",
                "InternaNarudzba",
                "InternaNarudzbaStavka",
                "CjenikGrupaRabat",
                "ScheduleEntry",
                "ScheduleException",
                "SavedEmails",
                "SysCommand",
                "Products",
                "ProductGroups"
        };
    }

    /**
     * Hashtable.put replaces an entry with the same key, so a second call swaps in fresh
     * definitions rather than adding duplicates; nothing is removed, so entries put by other code
     * stay.
     */
    public void initTableDefinition() {

        tableDefinitions.put("AppDictionary", new DbTableDefinition("AppDictionary", false, new String[] { "value" }));

        tableDefinitions.put("Anketa", new DbTableDefinition("Anketa", false, new String[] { "datum", "lokacijaId", "templateId", "status", "naziv", "pitanja", "datumVrijeme",
                "gps", "extra", "description", "putnikId", "putnikNaziv" }));

        tableDefinitions.put("AnketaTemplate", new DbTableDefinition("AnketaTemplate", false, new String[] { "naziv", "sort", "aktivan", "pitanja",
                "koristiPredupis", "tipAnkete", "description" }));

        tableDefinitions.put("Cjenik", new DbTableDefinition("Cjenik", false, new String[] { "sifra", "naziv", "cijena", "cijenaMP", "rabatPostotak", "porezPostotak",
                "cjenikNaziv", "cjenikId", "grupa", "grupaSort", "sort", "aktivan", "search", "pakiranja", "vaznoOznaka",
                "defaultList", "specPonuda", "niskaZaliha", "tags", "extra", "zaliha", "napomena", "omoguciOdabir", "prikazRabat",
                "generacija", "vrijemeSinkronizacije", "grupaProizvodaId", "ean" }));

        tableDefinitions.put("Dokument", new DbTableDefinition("Dokument", false, new String[] { "datum", "lokacijaId", "nacinPlacanjaId", "nacinDostaveId", "vrstaTransakcijeSifra", "cjenikId", "status",
                "iznos", "ukupnoIznos", "rabatRedovni", "rabatDodatni", "brStavaka", "brProizvoda", "napomena", "stavke", "storno",
                "rokPlacanja", "datumVrijemeUnosa", "datumDVO", "datumValute", "rabatIznos", "porezIznos", "osnovicaIznos", "proizvodiKolicina", "porezi", "gps",
                "putnikId", "putnikNaziv", "brojDokumenta", "URBrojDokumenta", "ZKI", "JIR", "originalRowId", "datumIsporuke" }));

        tableDefinitions.put("DokumentStavka", new DbTableDefinition("DokumentStavka", false, new String[] { "dokumentId", "sifra", "naziv", "cijena", "kolicina", "osnovicaIznos", "porezPostotak",
                "porezIznos", "ukupnoIznos", "rabatIznos", "rabatPostotak", "rabatDodatniPostotak", "rabatRedovniPostotak", "napomena", "sort", "pakiranje", "prikazRabat",
                "ean" }));

        tableDefinitions.put("DokumentStavkaSlijednost", new DbTableDefinition("DokumentStavkaSlijednost", false, new String[] { "dokumentId", "dokumentStavkaId", "kolicina", "lot", "opis", "akcija", "datumProizvodnje", "datumIsteka" }));

        // Distributions is defined here but absent from tableNames, so
        // GetCreateTableDefinition(null) emits it while GetDeactivateSqls and GetDropTableSqls do
        // not touch it. A new table added here needs a matching tableNames entry to be cleared or
        // dropped.
        tableDefinitions.put("Distributions", new DbTableDefinition("Distributions", false, new String[] { "anketaTemplateId", "putnikRowid", "kupacPodjelaGrupaTag" }));


        tableDefinitions.put("DnevnikRada", new DbTableDefinition("DnevnikRada", false, new String[] { "datum", "status", "radnoVrijeme", "kilometri", "vrijemePocetka", "kilometriPocetak",
                "vrijemeKraja", "kilometriKraj" }));

        tableDefinitions.put("DnevnoIzvjesce", new DbTableDefinition("DnevnoIzvjesce", true, new String[] {
                "datum",
                "prvoVrijeme",
                "lokacijaId",
                "anketa",
                "fotografija",
                "dokumenata",
                "poruka",
                "biljeska",
                "radnoVrijeme",
                "posjeta",
                "iznos",
                "priceScan" }));

        // The trailing comma after "priceScan" is legal in a Java array initializer and adds no
        // empty column name.
        tableDefinitions.put("PovijestLokacija", new DbTableDefinition("PovijestLokacija", true, new String[] {
                "datum",
                "prvoVrijeme",
                "lokacijaId",
                "putnikId",
                "putnikNaziv",
                "anketa",
                "fotografija",
                "dokumenata",
                "poruka",
                "posjeta",
                "iznos",
                "priceScan", }));

        tableDefinitions.put("Dogadjaj", new DbTableDefinition("Dogadjaj", false, new String[] { "tip", "lokacijaId", "status", "opis", "datumVrijeme", "gps",
                "porukaId", "extra", "datum", "putnikId", "putnikNaziv" }));

        tableDefinitions.put("Foto", new DbTableDefinition("Foto", false, new String[] { "datum", "lokacijaId", "status", "napomena", "datumVrijeme", "gps", "filePath", "entryType", "dataType",
                                                                                        "putnikId", "putnikNaziv", "fileUrl", "vezanoDogadjajId", "tags" }));

        tableDefinitions.put("Lokacija", new DbTableDefinition("Lokacija", false, new String[] { "naziv", "nazivKupac", "adresa1", "napomena", "gps", "aktivan",
                "rokPlacanja", "rabat", "blokiran", "nacinPlacanjaId", "status", "search", "sort", "sifra", "sifraKupac", "kontakt", "statusKupcaId", "tags",
                "cjenikId", "adresaKupac" }));

        tableDefinitions.put("Poruka", new DbTableDefinition("Poruka", false, new String[] { "conversationId", "tekst", "autor", "procitana", "type", "vezano", "datumVrijeme", "lokacijaId",
                                                                                                "lokacijaNaziv", "dogadjajDatumVrijeme", "vezanoDogadjajId", "vezaniDogadjajTip", "brojac", "avatarUrl", "datumVrijemeDolaska" }));

        // CleanUp trims this table to its newest 1000 rows, so it cannot grow without bound across
        // syncs.
        tableDefinitions.put("SyncLog", new DbTableDefinition("SyncLog", true, new String[] { 
                "startTime",
                "endTime",
                "error",
                "type",
                "Config",
                "Proizvod",
                "Lokacija",
                "AnketaTemplate",
                "Poruka",
                "Dokument",
                "Anketa",
                "Foto",
                "DnevnikRada",
                "Dogadjaj",
                "Log",
                "RadniNalog",
                "PlanObilaska" }));
        
        tableDefinitions.put("RadniNalog", new DbTableDefinition("RadniNalog", false, new String[] { 
                "naziv",
                "urBroj",
                "lokacijaId",
                "status",
                "prioritet",
                "akcija",
                "opis",
                "datum",
                "datumVrijeme",
                "rokIzvrsenja",
                "zadatak",
                "templateId",
                "napomena",
                "izvrsenjeId" }));

        tableDefinitions.put("PlanObilaska", new DbTableDefinition("PlanObilaska", false, new String[] { 
                "datum",
                "lokacijaId",
                "status",
                "porukaKupcu",
                "napomena",
                "sort",
                "napomenaPutnika",
                "opravdanoNeostvareno",
                "zadanoObilazaka",
                "posjeta",
                "sortServer" }));

        tableDefinitions.put("PriceScan", new DbTableDefinition("PriceScan", false, new String[] { "datum", "lokacijaId", "templateId", "status", "naziv", "stavke", "datumVrijeme",
                "gps", "dostupnaPolja", "storno", "putnikId", "putnikNaziv" }));

        tableDefinitions.put("PriceScanStavka", new DbTableDefinition("PriceScanStavka", false, new String[] { "priceScanId", "proizvodSifra", "proizvodNaziv", "sort", "napomena",
                "prisutan", "cijena", "pitanja", "promocija", "zaliha", "rasprodan", "udioNaPolici", "udioNaPoliciPostotak", 
                "stavkaPrazna" }));

        tableDefinitions.put("PriceScanTemplate", new DbTableDefinition("PriceScanTemplate", false, new String[] { "naziv", "sort", "aktivan", "koristiPredupis", "dostupnaPolja", "pitanja" }));

        // The extra argument is SQLite table-constraint text: under ON CONFLICT REPLACE, inserting
        // a row whose templateId and proizvodSifra pair already exists deletes the old row and
        // keeps the new one.
        tableDefinitions.put("PriceScanStavkaTemplate", new DbTableDefinition("PriceScanStavkaTemplate", true, new String[] { "templateStavkaId", "templateId", "proizvodSifra", "proizvodNaziv", "sort", "napomena" },
                "UNIQUE(templateId, proizvodSifra) ON CONFLICT REPLACE"));

        tableDefinitions.put("Breadcrumbs", new DbTableDefinition("Breadcrumbs", false, new String[] { "datumVrijeme", "datumVrijemeUTC", "gps", "isCharging", "batteryLevel" }));

        tableDefinitions.put("Tagovi", new DbTableDefinition("Tagovi", false, new String[] { "naziv", "tagovi" }));

        tableDefinitions.put("Obilazak", new DbTableDefinition("Obilazak", false, new String[] { "lokacijaId", "datum", "datumVrijemePoc", "datumVrijemeKraj", "gpsPoc", "gpsKraj", "status" }));

        tableDefinitions.put("Skladiste", new DbTableDefinition("Skladiste", true, new String[] { "datumVrijeme", "sifra", "cjenikId", "kolicinaPocetno", "kolicina", "naziv", "urbroj", "sort" }));

        tableDefinitions.put("InternaNarudzba", new DbTableDefinition("InternaNarudzba", false, new String[] { "datumVrijeme", "datumVrijemeNarudbe", "napomena", "status", "storno", "urBroj", "cjenikId" }));

        tableDefinitions.put("InternaNarudzbaStavka", new DbTableDefinition("InternaNarudzbaStavka", false, new String[] { "internaNarudzbaId", "sifra", "naziv", "kolicina", "napomena" }));

        tableDefinitions.put("CjenikGrupaRabat", new DbTableDefinition("CjenikGrupaRabat", false, new String[] { "cjenikId", "grupaProizvodaId", "rabat", "rabatPrikaz", "generacija", "aktivan" }));

        tableDefinitions.put("ScheduleEntry", new DbTableDefinition("ScheduleEntry", false, new String[] { "mobileUserId","locationId", "dateBegin", "intDateBegin", "time", "dateEnd",
            "intDateEnd", "recurringPeriod", "recurringInterval", "note", "active", "status" }));

        tableDefinitions.put("ScheduleException", new DbTableDefinition("ScheduleException", false, new String[] { "scheduleEntryId", "date", "intDate", "active", "status" }));

        tableDefinitions.put("SavedEmails", new DbTableDefinition("SavedEmails", false, new String[] { "clientId", "activityType", "recipients", "recipientsCC" }));

        tableDefinitions.put("SysCommand", new DbTableDefinition("SysCommand", false, new String[] { "idSysCommand", "commandType", "notificationText", "fullText", "isRead" }));

        tableDefinitions.put("Products", new DbTableDefinition("Products", false, new String[] { "active", "title", "productGroupRowId", "note", "sort", "key", "titleSearch", "ean" }));

        tableDefinitions.put("ProductGroups", new DbTableDefinition("ProductGroups", false, new String[] { "active", "title", "key", "sort", "titleSearch" }));

    }

    /**
     * Builds raw CREATE INDEX statements for the caller to run after the tables exist, since an
     * index on a missing table fails.
     */
    public void initIndexDefinition() {

        // A new list on each call keeps repeated calls from piling up duplicate statements.
        indexDefinitions = new ArrayList<String>();

        // The tabs only align the text; SQLite treats them as whitespace. "if not exists" makes
        // running the whole list again harmless, and every column named must match one declared in
        // initTableDefinition, e.g. lokacijaId and status on Dokument.
        indexDefinitions.add("create index if not exists idx_Dokument_datum\t\t\t\t\t\t\t\t\ton Dokument(datum);");
        indexDefinitions.add("create index if not exists idx_Dokument_lokacija\t\t\t\t\t\t\t\ton Dokument(lokacijaId, status);");
        indexDefinitions.add("create index if not exists idx_Dokument_vrstaTransakcijeSifra\t\t\t\t\ton Dokument(vrstaTransakcijeSifra);");
  
        indexDefinitions.add("create index if not exists idx_Anketa_datum\t\t\t\t\t\t\t\t \ton Anketa(datum);");
        indexDefinitions.add("create index if not exists idx_Anketa_lokacija\t\t\t\t\t\t\t\ton Anketa(lokacijaId, status);");
        
        indexDefinitions.add("create index if not exists idx_Foto_datum\t\t\t\t\t\t\t\t\t \ton Foto(datum);");
        indexDefinitions.add("create index if not exists idx_DnevnoIzvjesce_datum\t\t\t\t \t\t\ton DnevnoIzvjesce(datum);");
        // Together with idx_DnevnoIzvjesce_datum this covers both date-only lookups and lookups by
        // date plus location.
        indexDefinitions.add("create index if not exists idx_DnevnoIzvjesce_datum_lokacija\t\t \t\t\ton DnevnoIzvjesce(datum, lokacijaId);");
        indexDefinitions.add("create index if not exists idx_PovijestLokacija_datum\t\t\t\t \t\t\ton PovijestLokacija(datum, lokacijaId, putnikId);");

        indexDefinitions.add("create index if not exists idx_DnevnikRada_datum\t\t\t\t\t\t \t\ton DnevnikRada(datum);");
        indexDefinitions.add("create index if not exists idx_RadniNalog_datum\t\t\t\t\t\t\t\ton RadniNalog(datum);");
        indexDefinitions.add("create index if not exists idx_PlanObilaska_datum\t\t\t\t\t\t\t\ton PlanObilaska(datum);");
        
        indexDefinitions.add("create index if not exists idx_Foto_lokacija \t\t\t\t\t\t\t\t\ton Foto(lokacijaId, status);");
        indexDefinitions.add("create index if not exists idx_RadniNalog_lokacija \t\t\t\t\t\t\ton RadniNalog(lokacijaId, status);");
        indexDefinitions.add("create index if not exists idx_PlanObilaska_lokacija \t\t\t\t\t\t\ton PlanObilaska(lokacijaId);");

        indexDefinitions.add("create index if not exists idx_Lokacija_naziv\t\t\t\t\t\t\t\t\ton Lokacija(naziv);");
        indexDefinitions.add("create index if not exists idx_Lokacija_search\t\t\t\t\t\t\t\ton Lokacija(search);");
        indexDefinitions.add("create index if not exists idx_Lokacija_sort\t\t\t\t\t\t\t\t\ton Lokacija(sort);");
        indexDefinitions.add("create index if not exists idx_Lokacija_tags\t\t\t\t\t\t\t\t\ton Lokacija(tags);");
        
        indexDefinitions.add("create index if not exists idx_Cjenik_grupa\t\t\t\t\t\t\t\t\ton Cjenik(grupa);");
        indexDefinitions.add("create index if not exists idx_Cjenik_cjenikId_aktivan\t\t\t\t\t\ton Cjenik(cjenikId, aktivan);");
        indexDefinitions.add("create index if not exists idx_Cjenik_sifra\t\t\t\t\t\t\t\t\ton Cjenik(sifra);");
        indexDefinitions.add("create index if not exists idx_Cjenik_sort\t\t\t\t\t\t\t\t\ton Cjenik(sort);");
        indexDefinitions.add("create index if not exists idx_Cjenik_tags\t\t\t\t\t\t\t\t\ton Cjenik(tags);");
        indexDefinitions.add("create index if not exists idx_Cjenik_search\t\t\t\t\t\t\t\t\ton Cjenik(search);");

        indexDefinitions.add("create index if not exists idx_DokumentStavka_dokumentId\t\t\t\t\t\ton DokumentStavka(dokumentId);");
        indexDefinitions.add("create index if not exists idx_DokumentStavka_sort\t\t\t\t\t\t\ton DokumentStavka(sort);");
        indexDefinitions.add("create index if not exists idx_DokumentStavka_sifra\t\t\t\t\t\t\ton DokumentStavka(sifra);");
        
        indexDefinitions.add("create index if not exists idx_PriceScan_lokacija\t\t\t\t\t\t\t\ton PriceScan(lokacijaId, status);");
        indexDefinitions.add("create index if not exists idx_PriceScan_datum\t\t\t\t\t\t\t \ton PriceScan(datum);");
        
        // Column order matters in a composite index: this one serves filters on sort, or sort with
        // aktivan, but not aktivan alone.
        indexDefinitions.add("create index if not exists idx_PriceScanTemplate_sort\t\t\t\t\t\t \ton PriceScanTemplate(sort, aktivan);");

        indexDefinitions.add("create index if not exists idx_PriceScanStavka_priceScanId\t\t\t\t\ton PriceScanStavka(priceScanId);");
        indexDefinitions.add("create index if not exists idx_PriceScanStavka_proizvodSifra\t\t\t\t\ton PriceScanStavka(proizvodSifra);");

        indexDefinitions.add("create index if not exists idx_PriceScanStavkaTemplate_proizvodSifra\t\t\ton PriceScanStavkaTemplate(proizvodSifra);");
        indexDefinitions.add("create index if not exists idx_PriceScanStavkaTemplate_templateId\t\t\t \ton PriceScanStavkaTemplate(templateId);");
        indexDefinitions.add("create index if not exists idx_PriceScanStavkaTemplate_sort\t\t\t \t\ton PriceScanStavkaTemplate(sort);");

        indexDefinitions.add("create index if not exists idx_Breadcrumbs_datumVrijeme\t\t\t\t\t \ton Breadcrumbs(datumVrijeme);");

        indexDefinitions.add("create index if not exists idx_DokumentStavkaSlijednost_dokumentId\t\t \ton DokumentStavkaSlijednost(dokumentId);");
        indexDefinitions.add("create index if not exists idx_DokumentStavkaSlijednost_dokumentStavkaId\t \ton DokumentStavkaSlijednost(dokumentStavkaId);");

        // A lookup by cjenikId alone or by cjenikId with grupaProizvodaId can use this index.
        indexDefinitions.add("create index if not exists idx_CjenikGrupaRabat_cjenikGrupa \t\t\t\t\ton CjenikGrupaRabat(cjenikId, grupaProizvodaId);");
        indexDefinitions.add("create index if not exists idx_Skladiste_sifra_kolicina\t \t\t\t\t\ton Skladiste(sifra, kolicina);");
    }

    /**
     * Passing null returns CREATE statements for every defined table, one per line; a known name
     * returns that table's statement plus a newline; an unknown name returns "". With the map
     * filled, null yields 35 statements and "Anketa" yields one.
     */
    public String GetCreateTableDefinition(String tablename) {
        StringBuffer sb = new StringBuffer();
        // The null check must come first because Hashtable.containsKey(null) throws
        // NullPointerException.
        if (tablename == null) {
            // Hashtable.values() does not follow insertion order, so the statements come out in no
            // fixed order.
            for (DbTableDefinition tableDef : tableDefinitions.values()) {
                sb.append(tableDef.toCreateSql()).append("\n");
            }
        }
        else
            if (tableDefinitions.containsKey(tablename))
                sb.append(tableDefinitions.get(tablename).toCreateSql()).append("\n");

        return sb.toString();
    }

    /**
     * Produces one "delete from <table>" per name in tableNames, emptying each table while keeping
     * its structure. With the 34 names set by initTableNames the result has 34 entries, the first
     * being "delete from AppDictionary".
     */
    public String[] GetDeactivateSqls() {

        // Sized to tableNames, and the loop writes exactly one slot per name, so i never runs past
        // the end.
        String[] result = new String[tableNames.length];

        int i = 0;

        for (String table : tableNames) {
            result[i++] = "delete from " + table;
        }

        return result;
    }

    /**
     * Produces one "drop table <table>" per name, in tableNames order. Without IF EXISTS, SQLite
     * raises an error for a name with no table, so each listed table must exist when the
     * statements run.
     */
    public String[] GetDropTableSqls() {

        String[] result = new String[tableNames.length];

        int i = 0;

        for (String table : tableNames) {
            result[i++] = "drop table " + table;
        }

        return result;
    }

    /**
     * Returns four statements in one string, each ended by ";\n", so the caller must run them as
     * separate statements. They trim SyncLog, fill missing transaction codes in Dokument, seed a
     * Config entry and clear Foto data.
     */
    public String CleanUp() {

        StringBuffer sb = new StringBuffer();

        // oid is SQLite's alias for rowid; the subquery picks the 1000 highest rowids and the
        // delete removes every other row. With 1200 rows the 200 lowest rowids go, and with 1000
        // or fewer nothing is deleted.
        sb.append("delete from SyncLog where oid not in (select oid from SyncLog order by oid desc limit 1000)").append(";\n");
        // Rows that already have a code are left alone, so running this again changes nothing.
        sb.append("update Dokument set vrstaTransakcijeSifra = 'VPNAR' where vrstaTransakcijeSifra is null").append(";\n");
        // OR IGNORE skips the insert only when it breaks a constraint, so an existing
        // 'vrsteTransakcija' row is kept only if id is unique in Config. The JSON names the same
        // VPNAR id that the statement above writes into Dokument.
        sb.append("insert or ignore into Config(id, data) values ('vrsteTransakcija', '[{\"id\":\"VPNAR\",\"naziv\":\"Narud\ufffdba\"}]')").append(";\n");
        // Only the data column is cleared; the Foto rows with status 2 stay, and the data is not
        // null filter skips rows already cleared.
        sb.append("update Foto set data = null where status = 2 and data is not null").append(";\n");

        return sb.toString();

    }

}
