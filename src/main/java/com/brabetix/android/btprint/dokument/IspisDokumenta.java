/*
 * Runs the print off the UI thread: doInBackground builds the print settings from the document,
 * the database, the config and the app prefs, then picks a layout and prints. params[0] is the
 * printer MAC. A failure of the four handled kinds goes to the app's exception handler, and its
 * message becomes the task's result. onPostExecute then shows that message as a toast.
 */
package com.brabetix.android.btprint.dokument;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.zebra.sdk.comm.ConnectionException;

/**
 * Prints a finished document on the configured printer, in the layout the config names: the paper
 * width (130 or narrower) and the language (hr, sl, en) choose DokumentPrint130/130eng or
 * DokumentPrint60/60eng/40slo. Takes the printer MAC (null for a non-Bluetooth printer).
 */
public class IspisDokumenta extends ManagedAsyncTask<String, Void, String> {

    private Dokument dokument;

    public IspisDokumenta(Activity activity, Dokument dokument) {
        super(activity, "PrintAsyncTask");
        this.dokument = dokument;
    }

    @Override
    protected String doInBackground(String... params) {
        String errorMessage = null;
        try {
            // The settings are built first, because the layout constructor takes them; the chosen
            // layout both formats and sends the document.
            getLayout(getPostavke(params[0])).PrintDokument();
        } catch (PrintException e) {
            BrabetixApplication.getExceptionHandler().handle(e);
            errorMessage = e.getMessage();
        } catch (WrongMacAddressException e) {
            BrabetixApplication.getExceptionHandler().handle(e);
            errorMessage = e.getMessage();
        } catch (ConnectionException e) {
            BrabetixApplication.getExceptionHandler().handle(e);
            errorMessage = e.getMessage();
        } catch (BluetoothException e) {
            BrabetixApplication.getExceptionHandler().handle(e);
            errorMessage = e.getMessage();
        }
        // Null on success, so onPostExecute shows nothing.
        return errorMessage;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // An exception whose message is null or empty also shows no toast.
        if (!StringUtil.isNullOrEmpty(result))
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_LONG).show();
    }

    private RacunPostavke getPostavke(String deviceMac) {
        SpDbHelper dbHandler = Application.getDbHandler();
        // With no stored putnik the prefix stays null, which then feeds both office codes below.
        CPutnik putnik = (CPutnik) dbHandler.getAppDictionary("putnik");

        RacunPostavke postavke = new RacunPostavke();
        postavke.dokument = dokument;
        postavke.atributi = ConfigHelper.getExtraAtributi();
        postavke.lokacija = Lokacija.get(dbHandler, dokument.lokacijaId);
        postavke.vrstaTransakcijeOznaka = dokument.vrstaTransakcije.getId();
        postavke.printerType = ConfigHelper.getPrinterType();
        postavke.deviceMac = deviceMac;
        // The print speed saved in the app prefs, 6 when nothing was saved; only the CPCL engine
        // uses it.
        postavke.printingSpeed = getActivity().getSharedPreferences(Application.getAppConfig().getPrefs(),
                Context.MODE_PRIVATE).getInt("print_speed", 6);
        postavke.putnikPrefiks = putnik != null ? putnik.putnikPrefiks : null;
        postavke.nacinPlacanja = ConfigHelper.getNacinPlacanjaNameById(getActivity(), dokument.nacinPlacanjaId);
        postavke.zki = dokument.ZKI;
        // The same premises and device codes as the ZKI signed (ZastitniKodIzracun.getZki).
        if (StringUtil.isNullOrEmpty(ConfigHelper.getSifraPoslovniProstor())) {
            // With no premises code configured, the rep prefix stands in as the premises code and
            // the device is "1". Example: prefix "P7" with no premises code gives premises "P7"
            // and device "1".
            postavke.oznakaPoslovnogProstora = postavke.putnikPrefiks;
            postavke.oznakaNaplatnogUredjaja = "1";
        } else {
            postavke.oznakaPoslovnogProstora = ConfigHelper.getSifraPoslovniProstor();
            // With a premises code set, for example "PP1", the premises is "PP1" and the rep
            // prefix becomes the device code.
            postavke.oznakaNaplatnogUredjaja = postavke.putnikPrefiks;
        }
        return postavke;
    }

    private static DokumentPrint getLayout(RacunPostavke postavke) {
        CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
        // No stored defaults leaves jezik null; equalsIgnoreCase(null) is false, so the Croatian
        // layouts are used.
        String jezik = defaults != null ? defaults.jezik : null;
        int width = ConfigHelper.getPrintWidth();
        // Width is checked before language, so width 130 with "sl" still gets DokumentPrint130.
        // Only narrower paper gives the Slovenian layout.
        if (width >= 130)
            return "en".equalsIgnoreCase(jezik) ? new DokumentPrint130eng(postavke, width) : new DokumentPrint130(postavke, width);
        if ("sl".equalsIgnoreCase(jezik))
            return new DokumentPrint40slo(postavke, width);
        if ("en".equalsIgnoreCase(jezik))
            return new DokumentPrint60eng(postavke, width);
        return new DokumentPrint60(postavke, width);
    }
}
