/*
 * Hosts a PollFragment that shows, fills in, submits, clears or prints one survey (Anketa) for a
 * location, all driven by one Bundle of navigation data. onCreate takes that Bundle from saved
 * state or intent extras, completes it from the local database, checks the current rep's access
 * and then adds the fragment with it. Menu items open confirmation dialogs, and the dialog tags
 * route the user's answers to sending, clearing or printing. Printing may first pass through the
 * Bluetooth enable screen or the device chooser, whose results return in onActivityResult and
 * re-enter printAnketa; the print job itself runs off the main thread in AsyncPrint.
 */
package com.brabetix.android.ui.form;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.DeviceChooser;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.btprint.poll.AnketaPostavke;
import com.brabetix.android.btprint.poll.AnketaPrint;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.DialogThreeButtonFragmentStyled;
import com.brabetix.android.ui.emailing.EmailingActivity;
import com.zebra.sdk.comm.ConnectionException;

public class NavigationPollActivity extends SingleFragmentActivity implements IDialogFragmentListener {

    /**
     * The dialog callbacks match these tags against dialog.getTag() to know which question was
     * answered.
     */
    private final static String TAG_CLEAR = "tag_clear";
    private final static String TAG_SEND = "tag_send";
    private final static String TAG_PRINT = "tag_print";
    private final static String TAG_DELETE = "tag_delete";

    private static final int REQUEST_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int SEND_EMAIL = 3;
    /**
     * Shared state for the whole activity. It holds keys such as AnketaId, LokacijaId,
     * AnketaTemplateId, AnketaNaziv, ReadOnly, type and Title. It is filled in during onCreate,
     * handed to the fragment and written back into the saved state.
     */
    private Bundle navigationData = null;
    private String title;
    private Fragment mFragment = null;
    /**
     * Set by sendAnketa to the id of the survey just saved. The submit-and-email path reads it, so
     * it is only valid after a successful send.
     */
    private String anketaId;
    private String lokacijaName;
    private int themeId;
    private boolean emailingEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_activity);

        // The config value is only a first default; restored state replaces it below.
        emailingEnabled = ConfigHelper.isEmailingEnabled();

        if (savedInstanceState != null) {
            // The saved state is a copy of the navigation keys, because onSaveInstanceState puts
            // all of them into it. ThemeId is read back from that same copy.
            navigationData = (Bundle) savedInstanceState.clone();
            emailingEnabled = savedInstanceState.getBoolean("emailingEnabled");
            themeId = savedInstanceState.getInt("ThemeId");
        } else {
            // first time called
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                navigationData = extras;
                themeId = extras.getInt("ThemeId");
            }
        }

        // With neither saved state nor extras there is no survey to show, so the activity closes
        // right away.
        if (navigationData == null) {
            finish();
            return;
        }

        String anketaId = navigationData.getString("AnketaId");
        String lokacijaId = navigationData.getString("LokacijaId");
        String anketaTemplateId = navigationData.getString("AnketaTemplateId");

        // There are three cases. A survey id loads that stored survey, which also fills in its
        // location and template ids. A location plus a template id opens a draft or a new survey.
        // Anything else closes the activity.
        if (!StringUtil.isNullOrEmpty(anketaId)) {
            loadDataFromAnketa();
            getAnketaSaved(anketaId);
        } else if (!StringUtil.isNullOrEmpty(lokacijaId) && !StringUtil.isNullOrEmpty(anketaTemplateId)) {
            // getAnketaSaved() returns false only when the lookup throws NoDataException, so only
            // then is the template looked up for the name and title.
            if (!getAnketaSaved())
                getAnketaTemplate(anketaTemplateId);
        } else {
            finish();
            return;
        }

        if (navigationData != null) {

            // This check has to run after the loading above, because for an existing survey the
            // template id comes from loadDataFromAnketa.
            if (!checkIfCurrentRepCanSeeDocument()) {
                Toast.makeText(getApplicationContext(), getString(R.string.document_rep_no_privilage), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Read-only surveys and the extra poll type hide the info layout.
            if (navigationData.getBoolean("ReadOnly") || navigationData.getInt("type", 0) == PollFragment.POLL_TYPE_EXTRA) {
                ViewHelper.setVisibility(this, R.id.layoutInfo, View.GONE);
            }

            // The fragment receives the Bundle only after all derived keys have been added to it.
            mFragment = addFragmentToView(PollFragment.class, "poll", navigationData);

            SpDbHelper dbHandler = Application.getDbHandler();
            Lokacija lokacija = Lokacija.get(dbHandler, navigationData.getString("LokacijaId"));
            // The location name is kept because extra-type polls use it as the dialog title.
            lokacijaName = lokacija.naziv;


            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        } else
            finish();
    }

    private boolean checkIfCurrentRepCanSeeDocument() {
        String anketaTemplateId = navigationData.getString("AnketaTemplateId");
        String putnikId = BrabetixApplication.getPutnikId(Application.getDbHandler());
        return Application.getDbHandler().userCanAccessDocument(anketaTemplateId, putnikId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every navigation key, including ReadOnly and AnketaNaziv added during loading, is saved
        // so that recreation skips the database lookups that filled them in.
        outState.putAll(navigationData);
        outState.putBoolean("emailingEnabled", emailingEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // One yes/no dialog is built for every item. Its title is the Title key for normal polls
        // and the location name for the extra type.
        final DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise).setOkButtonText(getString(R.string.yes)).setCancelButtonText(getString(R.string.no));
        if (navigationData.getInt("type", 0) != PollFragment.POLL_TYPE_EXTRA) {
            dialog.setTitleText(navigationData.getString("Title"));
        } else {
            dialog.setTitleText(lokacijaName);
        }
        // The item ids 0 to 3 match the ids added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 0:
                String message = getString(R.string.poll_clear_message) + " " + navigationData.getString("AnketaNaziv") + "?";
                dialog.setMessageText(message).show(getFragmentManager(), TAG_CLEAR);
                break;
            case 1:
                String messageSend;
                if (navigationData.getInt("type", 0) != PollFragment.POLL_TYPE_EXTRA)
                    messageSend = getString(R.string.poll_send_message) + " " + navigationData.getString("AnketaNaziv") + "?";
                else
                    messageSend = getString(R.string.client_form_save_msg);

                // The three-button dialog appears only when emailing is on and this is not an
                // extra poll. onDialogNegativeClick treats a negative answer from it as submit
                // plus email.
                if (emailingEnabled && navigationData.getInt("type", 0) != PollFragment.POLL_TYPE_EXTRA) {
                    DialogThreeButtonFragmentStyled.newInstance(R.style.Theme_Turqouise).setMessageText(messageSend).setGenericButton1Text(getString(R.string.submit)).setGenericButton2Text(getString(R.string.submit_and_email)).setGenericButton3Text(getString(R.string.cancel)).show(getFragmentManager(), TAG_SEND);
                } else {
                    dialog.setMessageText(messageSend).show(getFragmentManager(), TAG_SEND);
                }
                break;
            case 2:
                message = getString(R.string.print) + " " + navigationData.getString("AnketaNaziv") + "?";
                dialog.setMessageText(message).show(getFragmentManager(), TAG_PRINT);
                break;
            case 3:
                // Emails a survey that is already saved and read-only. EmailComesFromEmail is 2
                // here, while the send-and-email path uses 1.
                Intent i = new Intent(this, EmailingActivity.class);
                i.putExtra("EmailComesFromEmail", 2);
                i.putExtra("LokacijaId", navigationData.getString("LokacijaId"));
                i.putExtra("EmailActivityId", navigationData.getString("AnketaId"));
                i.putExtra("EmailActivityTemplateName", navigationData.getString("AnketaNaziv"));
                i.putExtra("ActivityTypeEmail", 3);

                i.putExtra("ThemeId", themeId);
                startActivity(i);
                finish();
                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Editable surveys get Clear (id 0) and Submit (id 1). Read-only ones get Print (id 2)
        // only when form printing is configured, and Email (id 3) when emailing is enabled.
        if (!navigationData.getBoolean("ReadOnly")) {
            menu.add(0, 0, 0, getString(R.string.clear)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 1, 1, getString(R.string.submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (navigationData.getBoolean("ReadOnly") && ConfigHelper.hasPrintingForms()) {
            menu.add(0, 2, 2, R.string.print).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (navigationData.getBoolean("ReadOnly") && emailingEnabled) {
            menu.add(0, 3, 1, getString(R.string.emailing_activity_title)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both requests call printAnketa again on success, so its Bluetooth checks run again with
        // the changed state.
        switch (requestCode) {
            case REQUEST_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    printAnketa();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    printAnketa();
                } else {
                    Toast.makeText(this, R.string.bt_disabled, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns false and keeps the activity open when the fragment's sendPoll returns a null or
     * empty id.
     */
    private boolean sendAnketa() {
        boolean result = true;
        final PollFragment fr = (PollFragment) mFragment;
        anketaId = fr.sendPoll();
        if (!StringUtil.isNullOrEmpty(anketaId)) {
            // On success a write sync is started. Extra-type polls also hand back the template and
            // survey ids with RESULT_OK, and then the activity finishes.
            StartServerWriteService();
            if (navigationData.containsKey("type")
                    && navigationData.getInt("type") == PollFragment.POLL_TYPE_EXTRA) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("AnketaTemplateId",
                        navigationData.getString("AnketaTemplateId"));
                resultIntent.putExtra("AnketaId", anketaId);
                setResult(RESULT_OK, resultIntent);
            }
            this.finish();
        } else
            result = false;
        return result;
    }

    /**
     * Looks up a stored survey by template id, location id and 0. It returns true whenever no
     * NoDataException is thrown, even if the result is null.
     */
    private boolean getAnketaSaved() {
        boolean result = false;
        SpDbHelper dbHandler = Application.getDbHandler();


        try {
            Anketa anketa = dbHandler.getAnketaById(navigationData.getString("AnketaTemplateId"), navigationData.getString("LokacijaId"), 0);
            if (anketa != null) {
                navigationData.putString("AnketaNaziv", anketa.naziv);
            }
            result = true;
        } catch (NoDataException e1) {
            // Ignored
        }

        return result;
    }

    /**
     * A missing survey is ignored here, so AnketaNaziv keeps whatever value loadDataFromAnketa
     * gave it.
     */
    private void getAnketaSaved(String anketaId) {
        SpDbHelper dbHandler = Application.getDbHandler();

        try {
            Anketa anketa = dbHandler.getAnketaById(anketaId);
            if (anketa != null) {
                navigationData.putString("AnketaNaziv", anketa.naziv);
            }
        } catch (NoDataException e1) {
            // Ignored
        }
    }

    /**
     * The template name is used both as AnketaNaziv and as the title. A missing template goes to
     * the exception handler, and the activity carries on without a name.
     */
    private void getAnketaTemplate(String anketaTemplateId) {
        SpDbHelper dbHandler = Application.getDbHandler();
        try {
            AnketaTemplate anketaTemplate = dbHandler.getAnketaTemplateById(anketaTemplateId);
            navigationData.putString("AnketaNaziv", anketaTemplate.naziv);
            title = anketaTemplate.naziv;
            setAllTitles();
        } catch (NoDataException e) {
            Application.getExceptionHandler().handle(e);
        }
    }

    private void setAllTitles() {
        setTitle(title);
        getActionBar().setTitle(title);
    }

    /**
     * Fills the Bundle from the stored survey, so the access check, the fragment and printing can
     * all work from a survey id alone. Status 1 or 2 makes the survey read-only.
     */
    private void loadDataFromAnketa() {
        SpDbHelper dbHandler = Application.getDbHandler();
        try {
            Anketa anketa = dbHandler.getAnketaById(navigationData.getString("AnketaId"));
            if (anketa != null) {
                navigationData.putString("AnketaNaziv", anketa.naziv);
                navigationData.putString("LokacijaId", anketa.lokacijaId);
                navigationData.putString("AnketaTemplateId", anketa.templateId);
                if (anketa.status == 1 || anketa.status == 2)
                    navigationData.putBoolean("ReadOnly", true);

                title = anketa.naziv;
                setAllTitles();
            }
        } catch (NoDataException e) {
            Application.getExceptionHandler().handle(e);
        }
    }

    private void StartServerWriteService() {
        ServiceStarter starter = new ServiceStarter(this);
        starter.startWriteSync();
    }

    /**
     * Bluetooth printer types need an adapter, the adapter switched on, and a saved printer MAC.
     * The first step that fails starts the matching activity and returns. A device with no adapter
     * returns without any message. Other printer types skip all of this, and deviceMac stays null.
     */
    private void printAnketa() {
        String deviceMac = null;

        if (ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_ESC || ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_CPCL) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                return;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return;
            }
            SharedPreferences sharedPreferences = getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
            deviceMac = sharedPreferences.getString("printer_bt_mac", null);

            if (StringUtil.isNullOrEmpty(deviceMac)) {
                startActivityForResult(new Intent(this, DeviceChooser.class),
                        REQUEST_DEVICE);
                return;
            }

        }
        // If the location or the survey cannot be loaded, nothing is printed and no message is
        // shown.
        SpDbHelper dbHandler = Application.getDbHandler();
        Lokacija lokacija = Lokacija.get(dbHandler,
                navigationData.getString("LokacijaId"));

        if (lokacija != null) {
            Anketa anketa;
            try {
                anketa = dbHandler.getAnketaById(
                        navigationData.getString("AnketaId"));
                if (anketa == null)
                    return;

            } catch (NoDataException e) {
                return;
            }

            // The survey, location and MAC are packed into one holder because the task takes a
            // single parameter type.
            AnketaLokacija al = new AnketaLokacija();
            al.anketa = anketa;
            al.lokacija = lokacija;
            al.deviceMac = deviceMac;

            AsyncPrint ap = new AsyncPrint(this);
            ap.execute(al);
        }

    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Clear both resets the fragment's answers and deletes the stored survey.
        if (TAG_CLEAR.equals(dialog.getTag())) {
            PollFragment fr = (PollFragment) mFragment;
            fr.clearPoll();
            fr.deleteAnketa();
        } else if (TAG_SEND.equals(dialog.getTag())) {
            sendAnketa();
        } else if (TAG_PRINT.equals(dialog.getTag())) {
            printAnketa();
        } else if (TAG_DELETE.equals(dialog.getTag())) {
            PollFragment fr = (PollFragment) mFragment;
            fr.deleteAnketa();
            finish();
        }

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Only the three-button send dialog is handled here. The emailing screen opens only if
        // sending succeeded, and it reads the anketaId that sendAnketa stored.
        if (TAG_SEND.equals(dialog.getTag()) && dialog instanceof DialogThreeButtonFragmentStyled) {
            if (sendAnketa()) {
                final Intent emailing = new Intent(this, EmailingActivity.class);
                emailing.putExtra("EmailComesFromEmail", 1);
                emailing.putExtra("LokacijaId", navigationData.getString("LokacijaId"));
                emailing.putExtra("EmailActivityId", anketaId);
                emailing.putExtra("EmailActivityTemplateName", navigationData.getString("AnketaNaziv"));
                emailing.putExtra("ActivityTypeEmail", 3);

                // for theme
                emailing.putExtra("ThemeId", R.style.Theme_Turqouise);

                startActivity(emailing);
            }
        }
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * Gathers the print settings and runs the printer job in the background. It returns null on
     * success or the message of the caught print, MAC, connection or Bluetooth error, which is
     * also passed to the exception handler.
     */
    private class AsyncPrint extends ManagedAsyncTask<AnketaLokacija, Void, String> {

        public AsyncPrint(Activity activity) {
            super(activity, "PrintAsyncTask");
        }

        @Override
        protected String doInBackground(AnketaLokacija... params) {
            String errorMessage = null;
            AnketaPostavke postavke = new AnketaPostavke();
            postavke.anketa = params[0].anketa;
            postavke.lokacija = params[0].lokacija;
            postavke.atributi = ConfigHelper.getExtraAtributi();
            postavke.deviceMac = params[0].deviceMac;
            postavke.printerType = ConfigHelper.getPrinterType();
            SharedPreferences settings = getActivity().getSharedPreferences(
                    Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
            // If no print speed has been saved, 6 is used.
            postavke.printingSpeed = settings.getInt("print_speed", 6);
            AnketaPrint print = new AnketaPrint(postavke, ConfigHelper.getPrintWidth());
            try {
                print.printAnketa();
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

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A toast appears only for a non-empty error message; a successful print shows
            // nothing.
            if (!StringUtil.isNullOrEmpty(result))
                Toast.makeText(NavigationPollActivity.this.getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Holds the values printAnketa gathers and passes them to AsyncPrint as its one task
     * parameter.
     */
    private class AnketaLokacija {
        public Anketa anketa;
        public Lokacija lokacija;
        public String deviceMac;
    }

}
