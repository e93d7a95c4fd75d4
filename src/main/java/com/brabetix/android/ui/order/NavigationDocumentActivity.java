package com.brabetix.android.ui.order;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapter;
import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.BluetoothPrint;
import com.brabetix.android.btprint.dokument.IspisDokumenta;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.interfaces.IDokumentStavkeChangedListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.client.NavigationVisitActivity;

import java.util.ArrayList;

/**
 * Hosts one sales document, found by "DokumentId", as two tabs (action DOCUMENT_TAB). Tab 0 is the
 * document header and tab 1 is the item list. Item changes reported by the list are passed on to
 * tab 0. Values the intent does not carry (history sends only the id) are taken from the stored
 * document.
 */
public class NavigationDocumentActivity extends SingleFragmentActivity implements ArticleListFragment.ArticleDataListener, IDokumentStavkeChangedListener {

  private static final int MENU_DELETE = 0;
  private static final int MENU_SEND = 1;
  private static final int MENU_CANCEL = 2;
  private static final int MENU_COPY = 3;
  private static final int MENU_PRINT = 4;

  private TabsAdapter mTabsAdapter;
  private ViewPager mViewPager;
  private String dokumentId;
  private String lokacijaId;
  private String mLokacijaDiskontId;
  private String cjenikId;
  private String mergeCjenikId;
  private VrstaTransakcijeEnum vrstaTransakcije;
  private int themeId;
  private Dokument dokument;
  private boolean readOnly = false;

  private String[] navigationArray;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    navigationArray = getResources().getStringArray(R.array.navigation_document);

    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    // Saved state is read before the intent so a recreated screen reopens the same document.
    Bundle b = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    if (b != null) {
      dokumentId = b.getString("DokumentId");
      lokacijaId = b.getString("LokacijaId");
      mLokacijaDiskontId = b.getString("LokacijaDiskontId");
      cjenikId = b.getString("CjenikId");
      mergeCjenikId = b.getString("MergeCjenikId");
      vrstaTransakcije = VrstaTransakcijeEnum.fromCode(b.getString("VrstaTransakcije"));
      readOnly = b.getBoolean("ReadOnly");
      themeId = b.getInt("ThemeId", R.style.Theme_Turqouise);
    }

    if (dokumentId != null)
      dokument = DocFunctions.openDocument(dokumentId);

    // Without a stored document the activity finishes at once.
    if (dokument == null) {
      finish();
      return;
    }

    lokacijaId = dokument.lokacijaId;
    cjenikId = dokument.cjenikId;
    vrstaTransakcije = dokument.vrstaTransakcije;
    // A finished document (status above 0) is always read-only.
    readOnly = readOnly || dokument.status > 0;

    addAllTabs();

    if (savedInstanceState != null) {
      getActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
    } else {
      getActionBar().setSelectedNavigationItem(0);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    outState.putString("DokumentId", dokumentId);
    outState.putString("LokacijaId", lokacijaId);
    outState.putString("LokacijaDiskontId", mLokacijaDiskontId);
    outState.putString("CjenikId", cjenikId);
    outState.putString("MergeCjenikId", mergeCjenikId);
    outState.putString("VrstaTransakcije", vrstaTransakcije.name());
    outState.putBoolean("ReadOnly", readOnly);
    outState.putInt("ThemeId", themeId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void removedStavka(ArrayList<String> sifre) {
    // The document fragment closes this screen when no stavke are left.
    DocumentFragment f = getDocumentFragment();
    if (f != null) {
      f.removeStavke(sifre);
    }
  }

  @Override
  public void changedStavka(ArrayList<String> sifre) {
    DocumentFragment f = getDocumentFragment();
    if (f != null) {
      f.changedStavke();
    }
  }

  @Override
  public void onSumChanged() {
    // The list may report before the document tab has its view.
    DocumentFragment f = getDocumentFragment();
    if (f != null && f.getView() != null) {
      f.changedStavke();
    }
  }

  @Override
  public void clearSearch(boolean clear) {

  }

  @Override
  public Bundle getArticleData() {
    return getDokumentBundle();
  }

  @Override
  public void setArticleData(Bundle b) {

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    String naziv = ConfigHelper.getVrstaTransakcijeNaziv(this, vrstaTransakcije);
    // Each action opens a yes/no dialog, and the matching listener acts only on the positive
    // button.
    switch (item.getItemId()) {
    case (android.R.id.home):
      finish();
      break;
    case MENU_DELETE:
      showDialog(getString(R.string.document_delete_message) + " " + naziv + "?", dialogDeleteClickListener);
      break;
    case MENU_SEND:
      // Finishing needs at least one stavka, a payment method where one is mandatory and enough
      // stock for storage types. Otherwise a toast is shown and no dialog opens.
      DocumentFragment f = getDocumentFragment();
      if (dokument.stavke == null || dokument.stavke.size() <= 0) {
        Toast.makeText(this, R.string.document_no_stavka_message, Toast.LENGTH_LONG).show();
      } else if (f != null && !f.checkNacinPlacanja()) {
        Toast.makeText(this, R.string.document_payment_method_message, Toast.LENGTH_LONG).show();
      } else if (f != null && !f.checkStorageLimit()) {
        Toast.makeText(this, R.string.document_storage_limit_message, Toast.LENGTH_LONG).show();
      } else {
        showDialog(getString(R.string.document_send_message) + " " + naziv + "?", dialogSendClickListener);
      }
      break;
    case MENU_CANCEL:
      showDialog(getString(R.string.document_cancel_message) + " " + naziv + "?", dialogCancelClickListener);
      break;
    case MENU_COPY:
      showDialog(getString(R.string.document_copy_message) + " " + naziv + "?", dialogCopyClickListener);
      break;
    case MENU_PRINT:
      printDokument();
      break;
    default:
      result = super.onOptionsItemSelected(item);
      break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Editable documents offer delete and finish. Finished ones offer cancel while they are
    // neither cancelled nor a cancellation themselves and the transaction allows it, and copy.
    if (!readOnly) {
      menu.add(0, MENU_DELETE, MENU_DELETE, getString(R.string.document_delete)).setShowAsAction(
          MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      menu.add(0, MENU_SEND, MENU_SEND, getString(R.string.submit)).setShowAsAction(
          MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    } else {
      if (dokument.storno == 0 && !dokument.getStorno()
          && ConfigHelper.getStornoForTransakcije(vrstaTransakcije, dokument.putnikId))
        menu.add(0, MENU_CANCEL, MENU_CANCEL, getString(R.string.document_cancel)).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      menu.add(0, MENU_COPY, MENU_COPY, getString(R.string.document_copy)).setShowAsAction(
          MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      if (ConfigHelper.hasPrintingDocuments())
        menu.add(0, MENU_PRINT, MENU_PRINT, getString(R.string.print)).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
    return super.onCreateOptionsMenu(menu);
  }

  private void addAllTabs() {

    ActionBar bar = getActionBar();

    mViewPager = (ViewPager) findViewById(R.id.pager);

    // The tabs render into the pager, so the single-fragment container is hidden.
    findViewById(R.id.fragmentContainer).setVisibility(View.GONE);

    mTabsAdapter = new TabsAdapter(this, mViewPager);
    mTabsAdapter.addTab(bar.newTab().setText(navigationArray[0]),
        DocumentFragment.class, getDokumentBundle());

    mTabsAdapter.addListTab(bar.newTab().setText(navigationArray[1]),
        ArticleListFragment.class, getDokumentBundle());
  }

  /**
   * The same bundle serves both tabs. Status is 2 when read-only and 1 when editable.
   */
  private Bundle getDokumentBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("DokumentId", dokumentId);
    bundle.putString("LokacijaId", lokacijaId);
    bundle.putString("LokacijaDiskontId", mLokacijaDiskontId);
    bundle.putString("CjenikId", cjenikId);
    bundle.putString("MergeCjenikId", mergeCjenikId);
    bundle.putString("VrstaTransakcije", vrstaTransakcije.name());
    bundle.putBoolean("ReadOnly", readOnly);
    bundle.putInt("ThemeId", themeId);
    bundle.putInt("Status", readOnly ? 2 : 1);
    return bundle;
  }

  private DocumentFragment getDocumentFragment() {
    // Tab 0 is always the document fragment, because addAllTabs adds it first.
    return mTabsAdapter == null ? null : (DocumentFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
  }

  private void showDialog(String message, DialogInterface.OnClickListener listener) {
    new AlertDialog.Builder(this).setIcon(R.drawable.client_notes_green)
        .setTitle(ConfigHelper.getVrstaTransakcijeNaziv(this, vrstaTransakcije))
        .setMessage(message)
        .setPositiveButton(getString(R.string.yes), listener)
        .setNegativeButton(getString(R.string.no), listener)
        .show();
  }

  private final DialogInterface.OnClickListener dialogDeleteClickListener =
      new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE)
        deleteDokument();
    }
  };

  private final DialogInterface.OnClickListener dialogSendClickListener =
      new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE)
        sendDokument();
    }
  };

  private final DialogInterface.OnClickListener dialogCopyClickListener =
      new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE)
        copyDokument();
    }
  };

  private final DialogInterface.OnClickListener dialogCancelClickListener =
      new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE)
        cancelDokument();
    }
  };

  /**
   * Saving with status 1 through the document fragment numbers the document, computes the ZKI
   * for fiscal types and reduces stock for storage types. The write sync uploads it.
   */
  private void sendDokument() {
    DocumentFragment f = getDocumentFragment();
    if (f != null) {
      f.saveDokument(1);
    }
    StartServerWriteService();
    exitToVisitActivity();
  }

  private void deleteDokument() {
    // The fragment is flagged after the delete and before finish(). Its onPause save then skips
    // writing the deleted document back.
    DocFunctions.deleteDokument(dokumentId);
    DocumentFragment f = getDocumentFragment();
    if (f != null) {
      f.documentDeleted(true);
    }
    exitToVisitActivity();
  }

  private void copyDokument() {
    DocumentFragment f = getDocumentFragment();
    Dokument nd = f != null ? f.copyDokument() : null;

    if (nd != null) {
      // Opens the main screen with the stack above it cleared. It leads through the visit screen
      // and the article list to this screen for the copy.
      Intent intent = new Intent("com.brabetix.android.MAIN");
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Bundle b = new Bundle();
      b.putBoolean("CopyDocument", true);
      b.putString("DokumentId", nd.id);
      b.putString("LokacijaId", nd.lokacijaId);
      b.putString("LokacijaDiskontId", mLokacijaDiskontId);
      b.putString("CjenikId", nd.cjenikId);
      b.putString("MergeCjenikId", mergeCjenikId);
      b.putString("VrstaTransakcije", nd.vrstaTransakcije.name());
      intent.putExtras(b);
      startActivity(intent);
      finish();
    }
  }

  private void cancelDokument() {
    // The original is marked cancelled; the fragment saves it (the same cached instance) together
    // with the cancelling document and starts the write sync.
    DocumentFragment f = getDocumentFragment();
    if (f != null) {
      dokument.storno = 1;
      f.cancelDokument();
    }
    invalidateOptionsMenu();
  }

  /**
   * Prints the finished document; when Bluetooth is off or no printer is chosen yet, the request
   * started here returns to onActivityResult, which prints again.
   */
  private void printDokument() {
    String deviceMac;
    try {
      deviceMac = BluetoothPrint.getDeviceMacOrStartActivityForResult(this);
    } catch (BluetoothException e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      return;
    }
    if (deviceMac != null)
      new IspisDokumenta(this, dokument).execute(deviceMac);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == BluetoothPrint.REQUEST_DEVICE || requestCode == BluetoothPrint.REQUEST_ENABLE_BT)
        && resultCode == RESULT_OK)
      printDokument();
  }

  private void StartServerWriteService() {
    ServiceStarter s = new ServiceStarter(this);
    s.startWriteSync();
  }

  private void exitToVisitActivity() {
    Intent intent = new Intent(this, NavigationVisitActivity.class);
    intent.putExtra("LokacijaId", lokacijaId);
    // CLEAR_TOP together with SINGLE_TOP returns to the existing visit screen and drops the
    // article list and this screen above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

} //end of class
