package com.brabetix.android.core.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;

/**
 * Query helpers for the local database. Each public method closes the cursors it opens before
 * returning.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

    /**
     * Returns null for an unknown id, when NoDataException is thrown, or when parsing fails. Only
     * a JSONException is reported to the exception handler.
     */
    public Object getAppDictionary(String id) {
		SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
	
		try {
			String query = "select value from AppDictionary where id=?";
			c = getDataById(db, query, id);
			String val = c.getString(0);

                // maxGeneration is the only key returned as the raw stored string; every other key
                // is parsed from JSON.
                if (id.compareTo("maxGeneration") == 0) {
                    return val;
                }
                else if (id.compareTo("activation") == 0) {
                    return SPJsonReader.parseActivate(val);
                }
                else if (id.compareTo("putnik") == 0) {
                    return SPJsonReader.parseConfigPutnik(val);
                }
                else if (id.compareTo("vrsteTransakcija") == 0) {
                    return SPJsonReader.parseConfigVrstaTransakcijeArray(val);
                }
                else if (id.compareTo("defaults") == 0) {
                    return SPJsonReader.parseConfigDefaults(val);
                }
                else if (id.compareTo("naciniPlacanja") == 0) {
                    return SPJsonReader.parseConfigNaciniPlacanjaArray(val);
                }
                else if (id.compareTo("rokoviPlacanja") == 0) {
                    return SPJsonReader.parseConfigRokPlacanjaArray(val);
                }
                else if (id.compareTo("tvrtkaDefaults") == 0) {
                    return SPJsonReader.TvrtkaDefaults(val);
                }
                else if (id.compareTo("radniNalogStatus") == 0) {
                    return SPJsonReader.parseConfigRadniNalogStatusArray(val);
                }
                else if (id.compareTo("nadogradnja") == 0) {
                    return SPJsonReader.parseConfigNadogradnja(val);
                }
                else if (id.compareTo("rabati") == 0) {
                    return SPJsonReader.parseConfigRabatArray(val);
                }
                else if (id.compareTo("generation") == 0) {
                    return SPJsonReader.parseConfigGeneration(val);
                }
                else if (id.compareTo("tags") == 0) {
                    return SPJsonReader.parseConfigTagsArray(val);
                }
                else if (id.compareTo("userData") == 0) {
                    return SPJsonReader.parseUserData(val);
                }
                else if (id.compareTo("kupacStatusi") == 0) {
                    return SPJsonReader.parseConfigStatusKupcaArray(val);
                }
                else if (id.compareTo("extraAtributi") == 0) {
                    return SPJsonReader.parseConfigExtraAtributi(val);
                }
                else if (id.compareTo("brojaci") == 0) {
                    return SPJsonReader.parseConfigTransakcijaBrojacArray(val);
                }
                else if (id.compareTo("keyValues") == 0) {
                    return SPJsonReader.parseConfigKeyValues(val);
                }
                else if (id.compareTo("activationRetention") == 0) {
                    // Uses the same parser as "activation".
                    return SPJsonReader.parseActivate(val);
                }
                else if (id.compareTo("naciniDostave") == 0) {
                    return SPJsonReader.parseConfigNaciniDostaveArray(val);
                }
		} catch (NoDataException e1) {
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		} finally {
			// Runs on every path, including the early returns inside the try.
			if (c != null) c.close();
		}
		
		return null;
    }


    /**
     * Because of the outer join, an active tipAnkete 0 template yields a row even without a saved
     * Anketa; anketaId is then null.
     */
    public AnketaTransakcijaListView getFormFromClient(String locationId, String formId) {
        AnketaTransakcijaListView record = new AnketaTransakcijaListView();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        String sql = "select AnketaTemplate.id, AnketaTemplate.naziv, Anketa.id as anketaId " +
                "from AnketaTemplate left outer join Anketa on AnketaTemplate.id = Anketa.templateId " +
                "\tand Anketa.lokacijaId = ? " +
                "\tand Anketa.status = 0 " +
                "\tand (Anketa.putnikId is null or Anketa.putnikId = ?) " +
                "where AnketaTemplate.aktivan = 1 " +
                "\tand AnketaTemplate.tipAnkete = 0 and AnketaTemplate.id = ?";
        try {
            // The order must match the placeholders: location, user, then form id.
            c = getQuery(db, sql, new String[] {locationId, BrabetixApplication.getPutnikId(this), formId});

            boolean hadRecods = c.moveToFirst();

            // Every row overwrites record, so the last row wins.
            while (hadRecods) {
                record = mapColumnDataToAnketaTransakcijaListView(c, AnketaTransakcijaListView.DataType.ANKETA);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        // Never null: with no rows this is the empty object created at the start.
        return record;
    }

    /**
     * Returns active templates of the given type in sort order. Each one carries today's draft and
     * submission info for the location, and is filtered by user and tag distribution through
     * checkTagging.
     */
    public ArrayList<AnketaTransakcijaListView> getAnketaTemplateArrayList(String lokacijaId, AnketaTipEnum tip) {
        ArrayList<AnketaTransakcijaListView> items = new ArrayList<AnketaTransakcijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;

        String type = "0";

        // Any tip without a case keeps "0", the same code as anketa. The value is concatenated
        // into the SQL as a number, not bound.
        switch (tip) {
            case anketa:
                type = "0";
                break;
            case radniNalogInput:
                type = "1";
                break;
            case radniNalogOutput:
                type = "2";
                break;
            case extraInfo:
                type = "3";
                break;
            case globalnaAnketa:
                type = "4";
                break;
            default:
                break;
        }

        // c is still null here. Reassigning it inside getTagsFromLocation does not change this
        // variable, and that method closes its own cursor.
        String[] sqlStringForGrupaTag = getTagsFromLocation(c, db, lokacijaId);

        c = null;
        String sqlAnketeTemplate = "select AnketaTemplate.id, AnketaTemplate.naziv, a.anketaId,a.hasDraft, a.isSubmitted from " +
                "AnketaTemplate left outer join " +
                "(select anketaId as anketaId, Anketa.naziv, Anketa.lokacijaId, Anketa.status, Anketa.putnikId, Anketa.templateId, hasDraft, count(*) as isSubmitted " +
                " from Anketa " +
                "left join" +
                " (select id as anketaId, naziv, lokacijaId, status, putnikId, templateId, count(*) as hasDraft " +
                "from Anketa where lokacijaId = ? and status = 0 group by templateId ) b on Anketa.templateId = b.templateId where Anketa.datum = " + DateTimeUtil.getDate(new Date()) + " and " +
                " Anketa.lokacijaId = ? group by Anketa.templateId ) a on AnketaTemplate.id = a.templateId and a.lokacijaId = ? and a.status in (0,1,2) " +
                "and (a.putnikId is null or a.putnikId = ?) " +
                " where AnketaTemplate.aktivan = 1 and AnketaTemplate.tipAnkete = " + type + " order by AnketaTemplate.sort";
        // values are bound as text, as the quoted literals were before
        String lokacijaParam = String.valueOf(lokacijaId);
        // The binding order must match the placeholders: three location ids, then the user id
        // last.
        String[] sqlParameters = new String[] {lokacijaParam, lokacijaParam, lokacijaParam,
                String.valueOf(BrabetixApplication.getPutnikId(this))};
        try {
            c = getQuery(db, sqlAnketeTemplate, sqlParameters);
            boolean hadRecods = c.moveToFirst();
            while (hadRecods) {

                checkTagging(0, sqlStringForGrupaTag, c.getString(c.getColumnIndex("id")), c, db, items, AnketaTransakcijaListView.DataType.ANKETA, "anketaId");

                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }
    /**
     * Includes inactive templates; their aktivan value is copied into active. Only tipAnkete 0 is
     * read.
     */
    public ArrayList<AnketaTransakcijaListView> getAnketaTemplateForPersonal() {
        ArrayList<AnketaTransakcijaListView> ankete = new ArrayList<>();

        String sql = "select id, naziv, aktivan from AnketaTemplate where tipAnkete = 0";

        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getQuery(db, sql, null);

            boolean hasRecords = c.moveToFirst();

            while (hasRecords) {
                AnketaTransakcijaListView anketa = new AnketaTransakcijaListView();

                anketa.id = c.getString(c.getColumnIndex("id"));
                anketa.naziv = c.getString(c.getColumnIndex("naziv"));
                anketa.active = c.getInt(c.getColumnIndex("aktivan"));

                ankete.add(anketa);
                hasRecords = c.moveToNext();
            }
        }finally {
            if (c != null) c.close();
        }

        return ankete;
    }

    /**
     * Returns the location's comma-separated tags, or an empty array when the tags value is null
     * or empty. The cursor parameter is only used as a local variable.
     */
    public String[] getTagsFromLocation(Cursor c, SQLiteDatabase db, String lokacijaId) {
        String[] lokacije = new String[0];
        String sqlQuery = "select tags from Lokacija where id=?";
        c = getQuery(db, sqlQuery, new String[] {String.valueOf(lokacijaId)});
        if (c != null) {
            c.moveToFirst();
            String lokacijaTags = c.getString(c.getColumnIndex("tags"));
            c.close();
            if (!StringUtil.isNullOrEmpty(lokacijaTags)) {
                lokacije = lokacijaTags.split(",");
            }
        }
        return lokacije;
    }

    /**
     * Runs stage 0 (distribution by user), then recurses once with stage 1 (distribution by group
     * tag). Matching rows are appended to items; nothing is returned.
     */
    public void checkTagging(int sqlType, String[] sqlStringForGrupaTag, String anketaTemplateId, Cursor c, SQLiteDatabase db, ArrayList<AnketaTransakcijaListView> items, AnketaTransakcijaListView.DataType dataType, String dataId) {

        Cursor c2 = null;
        Cursor c3 = null;

        String sqlQuery;

        // The sort "b.id2 is null" puts matched rows first, so the first row pairs id with id2
        // whenever any user distribution for this template matches the current user. No row at all
        // means the template has no user distributions, and that also passes.
        if (sqlType == 0) {
            sqlQuery = "select * from (select Distributions.id as id from Distributions where Distributions.putnikRowid != '' and Distributions.anketaTemplateId=?)" +
                    " a left join (select Distributions.id as id2 from Distributions where Distributions.putnikRowid = ? and Distributions.anketaTemplateId=?)" +
                    " b on a.id=b.id2 order by b.id2 is null";

            c2 = getQuery(db, sqlQuery, new String[]{anketaTemplateId, BrabetixApplication.getPutnikId(this), anketaTemplateId});
            // Stage 0 only decides whether to go on to the tag stage. A template distributed to
            // other users but not this one is dropped here and never added.
            if (!c2.moveToFirst())
                checkTagging(1, sqlStringForGrupaTag, anketaTemplateId, c, db, items, dataType, dataId);
            else if (c2.getString(c2.getColumnIndex("id")).equals(c2.getString(c2.getColumnIndex("id2"))))
                checkTagging(1, sqlStringForGrupaTag, anketaTemplateId, c, db, items, dataType, dataId);
        } else {
            sqlQuery = "select * from (select Distributions.id as id from Distributions where Distributions.kupacPodjelaGrupaTag != '' and Distributions.anketaTemplateId=?) " +
                    "a left join (select Distributions.id as id2 from Distributions where Distributions.kupacPodjelaGrupaTag in (" + StringUtil.makePlaceholders(sqlStringForGrupaTag) + ") and Distributions.anketaTemplateId=?) " +
                    "b on a.id=b.id2 order by b.id2 is null";

            // Parameters follow the placeholders in order: template id, each tag, then template id
            // again. For tags {"A","B"} this gives [tid, "A", "B", tid], length 4.
            String[] sqlParameters = new String[sqlStringForGrupaTag.length + 2];
            sqlParameters[0] = anketaTemplateId;
            for (int i = 1, k = 0; i < sqlStringForGrupaTag.length + 1; i++) {
                sqlParameters[i] = sqlStringForGrupaTag[k++];
            }
            sqlParameters[sqlStringForGrupaTag.length + 1] = anketaTemplateId;

            c3 = getQuery(db, sqlQuery, sqlParameters);
            // Stage 1 adds the outer cursor's current row when the template has no tag
            // distributions or one of them matches a location tag. The outer cursor must stay on
            // that row until this returns.
            if (!c3.moveToFirst())
                items.add(mapColumnDataToAnketaTransakcijaListView(c, dataType));
            else if (c3.getString(c3.getColumnIndex("id")).equals(c3.getString(c3.getColumnIndex("id2"))))
                items.add(mapColumnDataToAnketaTransakcijaListView(c, dataType));
        }
        if (c2 != null) c2.close();
        if (c3 != null) c3.close();
    }

    /**
     * anketaId and spremljenoId are set only when anketaId is non-empty. The columns that are read
     * must exist on the cursor, except hasDraft and isSubmitted.
     */
    public AnketaTransakcijaListView mapColumnDataToAnketaTransakcijaListView(Cursor c, AnketaTransakcijaListView.DataType type) {
        AnketaTransakcijaListView data = new AnketaTransakcijaListView();

        data.id = c.getString(c.getColumnIndex("id"));

        if (!StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("anketaId")))) {
            data.anketaId = c.getString(c.getColumnIndex("anketaId"));
            data.spremljenoId = c.getString(c.getColumnIndex("anketaId"));
        }
        data.naziv = c.getString(c.getColumnIndex("naziv"));
        data.type = type;

        // Queries without hasDraft, such as the one in getFormFromClient, get 0. isSubmitted is
        // left at the object's default instead.
        if (c.getColumnIndex("hasDraft") != -1) {
            data.hasDraft = c.getInt(c.getColumnIndex("hasDraft"));
        } else {
            data.hasDraft = 0;
        }
        if (c.getColumnIndex("isSubmitted") != -1)
            data.isSubmitted = c.getInt(c.getColumnIndex("isSubmitted"));

        return data;
    }

    public ArrayList<AnketaTransakcijaListView> getAnketaTemplateArrayList2(String lokacijaId, AnketaTipEnum tip) {
        ArrayList<AnketaTransakcijaListView> items = new ArrayList<AnketaTransakcijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;

        String type = "0";

        switch (tip) {
            case anketa:
                type = "0";
                break;
            case radniNalogInput:
                type = "1";
                break;
            case radniNalogOutput:
                type = "2";
                break;
            case extraInfo:
                type = "3";
                break;
            case globalnaAnketa:
                type = "4";
                break;
            default:
                break;
        }

        // Joins only the Anketa with the latest datumVrijeme for each template at this location.
        // Equal timestamps produce one row per tied Anketa.
        String sql = "select " +
                "\t\tAnketaTemplate.id, AnketaTemplate.naziv, Anketa.id as anketaId, AnketaTemplate.pitanja as pitanja1, Anketa.pitanja as pitanja2 from " +
                "\t\tAnketaTemplate left outer join Anketa on" +
                "\t\t\tAnketaTemplate.id = Anketa.templateId " +
                "\tand " +
                "\tAnketa.lokacijaId = ? " +
                "\tand" +
                "\t\tAnketa.datumVrijeme = " +
                "(select max(datumVrijeme) from Anketa where AnketaTemplate.id = Anketa.templateId and Anketa.lokacijaId = ?) " +
                "where " +
                "\t\tAnketaTemplate.aktivan = 1 " +
                "\t\tand" +
                "\tAnketaTemplate.tipAnkete = " + type + " " +
                "order by " +
                "\tsort";
        try {
            // The location id is bound twice: once for the join and once for the max subquery.
            c = getQuery(db, sql, new String[]{lokacijaId, lokacijaId});

            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {

                AnketaTransakcijaListView data = new AnketaTransakcijaListView();

                data.id = c.getString(c.getColumnIndex("id"));
                data.naziv = c.getString(c.getColumnIndex("naziv"));
                data.type = AnketaTransakcijaListView.DataType.ANKETA;

                data.spremljenoId = c.getString(c.getColumnIndex("anketaId"));
                try {
                    // pitanja1 holds the template's questions and pitanja2 the saved Anketa's
                    // questions. Each is parsed only when non-empty.
                    String pitanja = c.getString(c.getColumnIndex("pitanja1"));
                    if (!StringUtil.isNullOrEmpty(pitanja)) {
                        data.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
                    }
                    pitanja = c.getString(c.getColumnIndex("pitanja2"));
                    if (!StringUtil.isNullOrEmpty(pitanja)) {
                        data.pitanja2 = SPJsonReader.parseAnketaQuestionArray(pitanja);
                    }

                } catch (JSONException e) {
                    // A parse failure still adds the item. pitanja may already be set while
                    // pitanja2 is not.
                    e.printStackTrace();
                }
                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }


    public ArrayList<LokacijaListView> getSimpleLokacijaArrayList(String search, int limit, int offset) {
        ArrayList<LokacijaListView> items = new ArrayList<LokacijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getCursorSimpleLokacija(db, search, limit, offset);
            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {
                items.add(cursorToSimpleLokacija(c));
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }

    public ArrayList<LokacijaListView> getSimpleLokacijaArrayList(String search, int limit, int offset, String tagovi, String statusi) {
        ArrayList<LokacijaListView> items = new ArrayList<LokacijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getCursorSimpleLokacija(db, search, limit, offset, tagovi, statusi);
            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {
                items.add(cursorToSimpleLokacija(c));
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }


    public ArrayList<LokacijaListView> getSimpleLokacijaArrayListSaPlanom(String search, int limit, int offset, String tagovi, String statusi, Integer[] planObilaska) {
        ArrayList<LokacijaListView> items = new ArrayList<LokacijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getCursorSimpleLokacijaSaPlanom(db, search, limit, offset, tagovi, statusi, planObilaska);
            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {
                items.add(cursorToSimpleLokacija(c));
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
	}
}
