/*
 * Hosts the app's main screen: a side drawer whose entries either swap one fragment into the
 * content frame, fill a two-tab pager whose strip sits in the action bar, or launch another
 * activity. onCreate gates entry on login status, builds the drawer list from configuration and
 * user type, and shows the first pending system message. A drawer click only records a position;
 * the switch itself runs in selectItem once the drawer has closed. While resumed, a local
 * broadcast receiver handles update broadcasts by storing the sync result, refreshing badges and
 * fragments, and raising message notifications.
 */
package com.brabetix.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapterSimple;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.Typefaces;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.CTvrtkaDefaults;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DialogFragmentBag;
import com.brabetix.android.helpers.NotificationHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.view.NotSwipableViewPager;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.interfaces.IHelpListener;
import com.brabetix.android.interfaces.IVisibility;
import com.brabetix.android.ui.card.WebFragment;
import com.brabetix.android.ui.client.ClientsFragment;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.dialog.DialogProxyUserPassFragment;
import com.brabetix.android.ui.dialog.SingleSelectionDialogFragment;
import com.brabetix.android.ui.form.FormEditorFragment;
import com.brabetix.android.ui.login.SplashActivity;
import com.brabetix.android.ui.message.MessageStreamFragment;
import com.brabetix.android.ui.message.NavigationMessageActivity;
import com.brabetix.android.ui.report.DailyReportFragment;
import com.brabetix.android.ui.report.SummaryReportFragment;
import com.brabetix.android.ui.route.RoutePlanFragment;
import com.brabetix.android.ui.storage.StorageListFragment;
import com.brabetix.android.ui.system.AccountFragment;
import com.brabetix.android.ui.system.SettingsFragment;
import com.brabetix.android.ui.system.SysCommandDisplay;
import com.brabetix.android.ui.util.TitleHelper;
import com.brabetix.android.ui.util.view.PagerSlidingTabStrip;
import com.brabetix.android.ui.util.view.TextViewLato;
import com.brabetix.android.ui.util.view.TextViewLatoLight;
import com.brabetix.android.ui.visit_plans.CalendarDay;
import com.brabetix.android.ui.visit_plans.CalendarManager;
import com.brabetix.android.ui.visit_plans.WeeklyClientsCalendarFragment;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as the callback target for three things: choices from the pricelist selection dialog, the
 * help callback that opens the drawer, and button clicks from the proxy credentials dialog.
 */
public class HomeDrawerActivity extends Activity implements
        SingleSelectionDialogFragment.IDialogSelection, IHelpListener, IDialogFragmentListener {

    /**
     * Local broadcast action that is received only between onResume and onPause; the sender's
     * Result int extra is copied into the sync_status preference.
     */
    public static final String ACTION_UPDATE = "com.brabetix.android.UPDATE";
    public static final int UPDATE_SUCCESS = 0;
    public static final int UPDATE_FAILED = 1;
    public static final int UPDATE_RESET_MASTER = 2;
    public static final int UPDATE_DEACTIVATE = 3;

    /**
     * Boolean extra set by openDeepLinkClient on the intent for NavigationVisitActivity.
     */
    public static final String OPEN_FORM = "openform";

    /**
     * Fragment tags also serve as drawer item identities: selectItem dispatches on them, and
     * findFragmentByTag uses them to reuse an existing fragment.
     */
    private static final String TAG_TODAY = "tag_today";
    private static final String TAG_ASSORTMENT = "tag_assortment";
    private static final String TAG_ACCOUNT = "tag_account";
    private static final String TAG_SYSTEM = "tag_system";
    private static final String TAG_STORAGE = "tag_storage";
    private static final String TAG_FORM_EDITOR = "tag_form_editor";
    private static final String TAG_CLIENTS = "tag_clients";
    private static final String TAG_PLAN = "tag_plan";
    private static final String TAG_MESSAGES = "tag_messages";
    private static final String TAG_PRICELIST = "tag_pricelist";
    private static final String TAG_HISTORY = "tag_history";
    private static final String TAG_HELP = "tag_help";
    /**
     * Fragment tag of the proxy credentials dialog; onDialogPositiveClick checks it to recognise
     * clicks from that dialog.
     */
    private static final String TAG_PROXY = "proxy_dialog";
    /**
     * Preference key holding the string form of the last day on which the clients tab setup
     * checked today's schedule.
     */
    public static final String TODAY_SCHEDULED = "today_scheduled";
    private static SimpleDateFormat sdf = null;
    /**
     * Fragment states stored per tag through setFragmentSavedState. The map is created lazily, so
     * it stays null until the first store. selectItem applies a stored state only when it has to
     * instantiate a fragment anew.
     */
    private Map<String, Fragment.SavedState> savedStateMap;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer entries in display order; one list position indexes both this list and the ListView
     * rows.
     */
    private ArrayList<Drawer> drawers;
    private CharSequence mTitle;
    private IVisibility mVisibilityListener = null;

    /**
     * Style id last applied by setCustomTheme and saved as ThemeId. It starts at 0, so the first
     * setCustomTheme call with a real style id always applies that style.
     */
    private int currentTheme = 0;

    /**
     * Position the user picked. previousDrawerPosition holds the one selectItem last showed, and
     * onDrawerClosed switches only when the two differ; the starting value of -1 keeps the first
     * comparison unequal.
     */
    private int currentDrawerPosition = 0;
    private int previousDrawerPosition = -1;
    /**
     * Static one-shot request: when it is set, the next onResume clears it and selects drawer
     * position 3.
     */
    public static boolean selectFormEditor = false;

    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Dialogs waiting to be dismissed or shown; hideDialogs and showDialogs drain these lists and
     * clear them afterwards.
     */
    ArrayList<DialogFragment> dialogsToHide;
    ArrayList<DialogFragmentBag> dialogsToShow;
    BroadcastReceiver mReceiver;

    /**
     * Pricelists last loaded by choosePricelist; their indexes match the dialog's item array.
     */
    private ArrayList<BasicListView> cjenici = null;


    /**
     * Pager used by the clients-with-visit-plans, history and messages entries. The add...Tabs
     * methods create it and its adapter lazily and then reuse them, and selectItem removes all
     * tabs before the next entry takes over.
     */
    private NotSwipableViewPager mViewPager;
    private TabsAdapterSimple mTabsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that inflated views
        // use it. On recreation, the style saved in onSaveInstanceState is restored.
        if (savedInstanceState == null) {
            setTheme(R.style.Theme_Red);
        } else {
            setTheme(savedInstanceState.getInt("ThemeId", R.style.Theme_Red));
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_drawer);

        // These lists are created before the login checks because onPostResume and onPause iterate
        // them.
        dialogsToHide = new ArrayList<DialogFragment>();
        dialogsToShow = new ArrayList<DialogFragmentBag>();

        // Fresh start: status 0 redirects to the splash screen and status 2 to the blocked screen,
        // each returning early; any other value continues below.
        if (savedInstanceState == null) {
            switch (CommonFunctions.checkLoginStatus(this)) {
                case 0:
                    redirectToSplash();
                    return;
                case 2:
                    redirectToBlocked();
                    return;
            }
        } else {
            // Recreation: statuses 0 and 2 simply finish. So does a database generation of zero or
            // below, so restoring continues only when the generation is positive.
            switch (CommonFunctions.checkLoginStatus(this)) {
                case 0:
                case 2:
                    finish();
                    return;
                default:

                    long gen = BrabetixApplication.getGeneration(Application.getDbHandler());
                    if (gen <= 0) {
                        finish();
                        return;
                    }

                    break;
            }
        }

        CommonFunctions.setLanguage(getBaseContext());

        // Drawer positions are fixed here from the current configuration and user type; see
        // createDrawers.
        drawers = createDrawers();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setAdapter(new DrawerArrayAdapter(this, R.layout.drawer_list_item, drawers));

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        ViewHelper.setActionbarTitleFont(this, Typefaces.get(this, "fonts/lato_light.ttf"), 22);

        // The toggle drives the drawer indicator. Its close callback is where a pending pick is
        // applied, so a click takes effect only once the drawer has finished closing.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            public void onDrawerClosed(View view) {
                // Switches only when the picked position differs from the one last shown; closing
                // the drawer without a new pick does nothing.
                if (previousDrawerPosition != currentDrawerPosition) {
                    selectItem(currentDrawerPosition);
                }
            }

            public void onDrawerOpened(View drawerView) {
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // A stored flag requests the message screen. It is cleared before the launch so the next
        // create does not open that screen again.
        boolean openMessages = NotificationHelper.readMessagePreferences(this);

        if (openMessages) {
            NotificationHelper.writeMessagePreferences(this, false);
            Intent i = new Intent(this, NavigationMessageActivity.class);
            try {
                startActivity(i);
            } catch (Exception ex) {
                Application.getExceptionHandler().handle(ex);
            }
        }

        SpDbHelper dbHelper = Application.getDbHandler();
        // Walks the unread system commands in order and marks each one read. At the first
        // DisplayMessage it shows that command's text and stops, so later commands stay unread.
        // Example: [other, DisplayMessage, DisplayMessage] marks the first two read, shows the
        // second and leaves the third.
        ArrayList<SysCommand> items = new ArrayList<SysCommand>();
        items = dbHelper.getUnreadSysCommandsList();

        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).commandType.equals("DisplayMessage")) {
                    dbHelper.setSysCommandRead(items.get(i).idSysCommand);

                    Intent intent = new Intent(this, SysCommandDisplay.class);
                    Bundle extra = new Bundle();
                    extra.putString("FullText", items.get(i).fullText);
                    intent.putExtras(extra);

                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        Application.getExceptionHandler().handle(ex);
                    }
                    break;
                } else {
                    dbHelper.setSysCommandRead(items.get(i).idSysCommand);
                }
            }
        }

        // Restores the row saved in onSaveInstanceState and otherwise starts on position 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected")) {
            currentDrawerPosition = savedInstanceState.getInt("selected");
            selectItem(currentDrawerPosition);
        } else {
            selectItem(0);
        }

        // The launch extras can carry a deep link into a location's form.
        Bundle extra = getIntent().getExtras();
        openDeepLinkClient(extra);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Location tracking and the receiver are set up on every resume. The receiver is
        // unregistered in onPause, while location finding stops only in onDestroy.
        BrabetixApplication.connectFusedProvider(this);
        BrabetixApplication.findLocation();
        setUpBrodcastReceivers();
        hideKeyboard();
        updateWarningBar();

        // Consumes the static request once. Position 3 is a fixed index into drawers; for example,
        // with a non-paid user and no products, storage or route plan, it is the form editor
        // entry.
        if (selectFormEditor) {
            selectFormEditor = !selectFormEditor;
            currentDrawerPosition = 3;
            selectItem(currentDrawerPosition);
        }
    }

    /**
     * Shows the proxy credentials dialog when a proxy is configured and a network is available.
     * updateWarningBar calls this whenever setCommWarning reports true, and onDialogPositiveClick
     * handles the dialog's OK.
     */
    public void checkIfProxyActive() {
        if (CommonFunctions.isProxyActive() && CommonFunctions.isNetworkAvailable(getApplication())) {

            DialogProxyUserPassFragment df = DialogProxyUserPassFragment.newInstance(R.style.Theme_Gray);
            df.setTitleText("Proxy settings");

            df.setCancelButtonText(getString(R.string.cancel))
                    .setOkButtonText(getString(R.string.submit))
                    .show(getFragmentManager(), TAG_PROXY);
        }
    }

    private void openDeepLinkClient(Bundle extra) {
        // Both lokacijaId and formediting must be present. formrowid is passed on as it is, so if
        // it is absent the template id extra is null.
        if (extra != null && extra.containsKey("lokacijaId") && extra.containsKey("formediting")) {


            Intent i = new Intent(this, NavigationVisitActivity.class);
            i.putExtra(OPEN_FORM, true);
            i.putExtra("LokacijaId", extra.getString("lokacijaId"));
            i.putExtra("AnketaTemplateId", extra.getString("formrowid"));
            startActivity(i);

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Dialog transactions run here, after the activity's state has been restored, because
        // committing them after state is saved throws. Pending dismissals go before pending shows.
        hideDialogs();
        showDialogs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so update broadcasts are handled only while the
        // activity is in the foreground.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);

        if (mVisibilityListener != null) {
            mVisibilityListener.visibilityChange(false);
        }
        hideDialogs();
    }

    @Override
    protected void onDestroy() {
        BrabetixApplication.stopFindingLocation();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on any position other than 0 returns to position 0 and consumes the key; only on
        // position 0 does the key reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mDrawerList.getCheckedItemPosition() != 0) {
                currentDrawerPosition = 0;
                selectItem(currentDrawerPosition);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // At position 0, the fused location provider is disconnected before the default back
        // handling leaves the activity.
        if (mDrawerList.getCheckedItemPosition() != 0) {
            currentDrawerPosition = 0;
            selectItem(currentDrawerPosition);
        } else {
            BrabetixApplication.disconnectFusedProvider();
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();

        // The extras are checked in a fixed order and only the first matching flag is acted on;
        // each flag must be both present and true.
        if (extra != null && extra.containsKey("CopyDocument") && extra.getBoolean("CopyDocument")) {
            Intent i = new Intent(this, NavigationVisitActivity.class);
            i.putExtras(extra);
            try {
                startActivity(i);
            } catch (Exception ex) {
                Application.getExceptionHandler().handle(ex);
            }
        } else if (extra != null && extra.containsKey("CopyPricescan") && extra.getBoolean("CopyPricescan")) {
            Intent i = new Intent(this, NavigationVisitActivity.class);
            i.putExtras(extra);
            try {
                startActivity(i);
            } catch (Exception ex) {
                Application.getExceptionHandler().handle(ex);
            }
        } else if (extra != null && extra.containsKey("OpenMessagess") && extra.getBoolean("OpenMessagess")) {
            NotificationHelper.writeMessagePreferences(this, false);
            Intent i = new Intent(this, NavigationMessageActivity.class);
            i.putExtras(extra);
            try {
                startActivity(i);
            } catch (Exception ex) {
                Application.getExceptionHandler().handle(ex);
            }
        } else if (extra != null && extra.containsKey("OpenSysCommand") && extra.getBoolean("OpenSysCommand")) {
            SpDbHelper dbHelper = Application.getDbHandler();
            // Marks the command read by its int id converted to a string, then displays it with
            // the same extras.
            dbHelper.setSysCommandRead(String.valueOf(extra.getInt("IdSysCommand")));
            Intent i = new Intent(this, SysCommandDisplay.class);
            i.putExtras(extra);
            try {
                startActivity(i);
            } catch (Exception ex) {
                Application.getExceptionHandler().handle(ex);
            }
        } else if (extra != null && extra.containsKey("Reset") && extra.getBoolean("Reset")) {
            // Makes the reset intent the current one, then redirects to the splash screen and
            // finishes.
            setIntent(intent);
            redirectToSplash();
        }
        // The deep-link check runs for every new intent, after whichever branch above matched.
        openDeepLinkClient(extra);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // Menu groups 0 to 2 are hidden while the drawer is open.
        menu.setGroupVisible(0, !drawerOpen);
        menu.setGroupVisible(1, !drawerOpen);
        menu.setGroupVisible(2, !drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        // The home button opens or closes the drawer directly instead of passing the event to the
        // drawer toggle.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the checked row only when there is one; getCheckedItemPosition returns a negative
        // value when nothing is checked.
        if (mDrawerList != null && mDrawerList.getCheckedItemPosition() >= 0) {
            outState.putInt("selected", mDrawerList.getCheckedItemPosition());
        }
        outState.putInt("ThemeId", currentTheme);
        super.onSaveInstanceState(outState);
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so the window
        // is told to keep the soft keyboard hidden instead.
        if (this.getCurrentFocus() == null) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void selectItem(int position) {
        // Recorded first so that onDrawerClosed sees this position as already shown.
        previousDrawerPosition = position;
        hideKeyboard();
        Drawer item = drawers.get(position);

        // The assortment entry leaves the content unchanged; it opens a pricelist choice, the
        // article portfolio or a toast.
        if (item.tag.equals(TAG_ASSORTMENT)) choosePricelist();

        else if (item.tag.equals(TAG_HELP)) {
            Uri uri = Uri.parse("https://support.example/forums/mobile-app-tips-tricks");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Application.getExceptionHandler().handle(ex);
            }

        } else if (item.tag.equals(TAG_CLIENTS) && ConfigHelper.hasVisitPlans()) {
            // Tabs from the previous pager entry are removed, so the add...Tabs call below starts
            // from an empty adapter and adds its own pair.
            if (mTabsAdapter != null && mTabsAdapter.getCount() > 0) {
                mTabsAdapter.removeAllItems();
                mViewPager.removeAllViews();
            }
            setCustomTheme(item.themeId);
            // The fragment in the content frame is removed; the pager and the content frame share
            // the screen, and only one of them is made visible below.
            if (getFragmentManager().findFragmentById(R.id.content_frame) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content_frame)).commit();
            }
            addClientAndVisitPlansTabs();
            mDrawerList.setItemChecked(position, true);
            setTitle(item.title);
            // The pager is shown and the content frame hidden 100 ms later on the main thread. An
            // offscreen limit of 2 keeps both tab pages alive.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.pager, View.VISIBLE);
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.content_frame, View.GONE);
                    mViewPager.setOffscreenPageLimit(2);
                }
            }, 100);
        } else if (item.tag.equals(TAG_HISTORY)) {
            if (mTabsAdapter != null && mTabsAdapter.getCount() > 0) {
                mTabsAdapter.removeAllItems();
                mViewPager.removeAllViews();
            }
            setCustomTheme(item.themeId);
            if (getFragmentManager().findFragmentById(R.id.content_frame) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content_frame)).commit();
            }
            addHistoryAndReportTabs();
            mDrawerList.setItemChecked(position, true);
            setTitle(item.title);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.pager, View.VISIBLE);
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.content_frame, View.GONE);
                }
            }, 100);
        } else if (item.tag.equals(TAG_MESSAGES)) {
            if (mTabsAdapter != null && mTabsAdapter.getCount() > 0) {
                mTabsAdapter.removeAllItems();
                mViewPager.removeAllViews();
            }
            setCustomTheme(item.themeId);
            if (getFragmentManager().findFragmentById(R.id.content_frame) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content_frame)).commit();
            }
            addMessageTabs();
            mDrawerList.setItemChecked(position, true);
            setTitle(item.title);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.pager, View.VISIBLE);
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.content_frame, View.GONE);
                }
            }, 100);
        } else {
            // Generic branch: a single fragment goes in the content frame, reused by tag when the
            // FragmentManager still holds it.
            setCustomTheme(item.themeId);
            if (mTabsAdapter != null && mTabsAdapter.getCount() > 0) {
                mTabsAdapter.removeAllItems();
                mViewPager.removeAllViews();
            }

            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(item.tag);
            Fragment oldFragment = fragmentManager.findFragmentById(R.id.content_frame);

            if (fragment == null) {
                // A fresh instance receives any state stored under its tag through
                // setFragmentSavedState.
                fragment = Fragment.instantiate(this, item.fragmentClass.getName());
                if (savedStateMap != null) {
                    Fragment.SavedState state = savedStateMap.get(item.tag);
                    fragment.setInitialSavedState(state);
                }
            }

            // When the tagged fragment is already the one in the frame, no transaction is made and
            // the checked row stays as it is.
            if (fragment != oldFragment) {


                // Comparing by identity holds because every Drawer tag is one of the TAG
                // constants. The clients fragment hides the title and enables the custom view,
                // while other fragments show the title and drop the custom view.
                if (item.tag == TAG_CLIENTS) {
                    getActionBar().setDisplayShowTitleEnabled(false);
                    getActionBar().setDisplayShowCustomEnabled(true);
                } else {
                    getActionBar().setDisplayShowTitleEnabled(true);
                    getActionBar().setDisplayShowCustomEnabled(false);
                    getActionBar().setCustomView(null);
                }

                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, item.tag)
                        .commit();

                mDrawerList.setItemChecked(position, true);
            }

            setTitle(item.title);
            // Shows the content frame and hides the pager 100 ms later. Until then both stay
            // hidden for entries with a fragment class, because the click listener hid them.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.pager, View.GONE);
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.content_frame, View.VISIBLE);
                }
            }, 100);
        }


        // Closing here also covers selections made without the drawer, such as back navigation;
        // onDrawerClosed then finds previousDrawerPosition already equal and does nothing.
        mDrawerLayout.closeDrawer(mDrawerList);

        updateWarningBar();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the title in mTitle as well as showing it in the action bar.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's open state after restoration.
        mDrawerToggle.syncState();
        if (mVisibilityListener != null) {
            mVisibilityListener.visibilityChange(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private ArrayList<Drawer> createDrawers() {
        // The order here defines drawer positions, and several entries are conditional, so one
        // position can mean different entries for different users. Entries with a null fragment
        // class are handled by tag in selectItem. Example: a paid user with visit plans, a
        // non-empty pricelist list, no storage and no route plan gets Today, Clients, Messages,
        // History, Assortment, Account and System at positions 0 to 6.
        ArrayList<Drawer> items = new ArrayList<Drawer>();

        items.add(new Drawer(getString(R.string.drawer_menu_main),
                TAG_TODAY, TodayFragment.class, R.drawable.icon_today, 0, R.style.Theme_Red));

        // With visit plans, the clients entry has no fragment class and is shown through tabs;
        // without them it is a plain ClientsFragment.
        if (ConfigHelper.hasVisitPlans()) {
            items.add(new Drawer(getString(R.string.drawer_menu_clients),
                    TAG_CLIENTS, null, R.drawable.icon_client, 0, R.style.Theme_Turqouise));
        } else {
            items.add(new Drawer(getString(R.string.drawer_menu_clients),
                    TAG_CLIENTS, ClientsFragment.class, R.drawable.icon_client, 0, R.style.Theme_Turqouise));
        }




        if (CommonFunctions.isPaidUser()) {
            items.add(new Drawer(getString(R.string.drawer_menu_messages),
                    TAG_MESSAGES, null, R.drawable.icon_message, 0, R.style.Theme_Blue));
        }

        items.add(new Drawer(getString(R.string.drawer_menu_history), TAG_HISTORY, null,
                R.drawable.icon_history, 0, R.style.Theme_Orange));

        // The assortment entry appears only if at least one pricelist loads at this moment;
        // choosePricelist reloads the list on each selection.
        if (ConfigHelper.isProductsAvailable()) {
            ArrayList<BasicListView> listaCjenika = getListaCjenika();
            if (listaCjenika != null && listaCjenika.size() > 0) {
                items.add(new Drawer(getString(R.string.drawer_menu_assortment),
                        TAG_ASSORTMENT, null, R.drawable.icon_assortment, 0, R.style.Theme_Gray));
            }
        }

        if (ConfigHelper.hasStorage()) {
            items.add(new Drawer(getString(R.string.drawer_menu_storage),
                    TAG_STORAGE, StorageListFragment.class,
                    R.drawable.icon_storage, 0, R.style.Theme_Gray));
        }

        if (ConfigHelper.hasPlanObilaska()) {
            items.add(new Drawer(getString(R.string.drawer_menu_plan),
                    TAG_PLAN, RoutePlanFragment.class, R.drawable.icon_routing, 0, R.style.Theme_Gray));
        }





        // The form editor is offered only to non-paid users, the reverse of the messages entry.
        if (!CommonFunctions.isPaidUser()) {
            items.add(new Drawer(getString(R.string.navigation_form_editor),
                    TAG_FORM_EDITOR,
                    FormEditorFragment.class,
                    R.drawable.icon_edit_form, 0, R.style.Theme_Gray));
        }

        items.add(new Drawer(getString(R.string.drawer_menu_account),
                TAG_ACCOUNT,
                AccountFragment.class,
                R.drawable.icon_account, 0, R.style.Theme_Gray));

        items.add(new Drawer(getString(R.string.drawer_menu_system),
                TAG_SYSTEM,
                SettingsFragment.class,
                R.drawable.icon_system, 0, R.style.Theme_Gray));

        return items;
    }

    private void redirectToSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        // CLEAR_TOP clears any activities above an existing splash instance. A failed start is not
        // reported, and this activity finishes either way.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(i);
        } catch (Exception ex) {
        }
        finish();

    }

    private void redirectToBlocked() {
        // Started by action string; a failure goes to the exception handler, and the activity
        // still finishes.
        Intent i = new Intent("com.brabetix.android.BLOCKED");
        try {
            startActivity(i);
        } catch (Exception ex) {
            Application.getExceptionHandler().handle(ex);
        }
        finish();
    }


    private void showMessageNotification(ArrayList<Poruka> messages) {
        NotificationHelper.showMessageNotification(messages, this);
    }

    private void updateWarningBar() {
        // Positions 0 to 3 show the communication warning and later positions hide the bar. A true
        // result from setCommWarning is what triggers the proxy dialog check.
        if (currentDrawerPosition < 4) {

            if (TitleHelper.setCommWarning(findViewById(R.id.warningBar), this)) {
                checkIfProxyActive();
            }
        } else {
            ViewHelper.setVisibility(this, R.id.warningBar, View.GONE);
        }
    }

    private void updateRefresh() {
        // Runs on each update broadcast. It refreshes the warning bar, then the today and message
        // fragments if they are attached, and finally raises a notification only for messages
        // whose type is 0.
        updateWarningBar();

        FragmentManager fragmentManager = getFragmentManager();
        TodayFragment todayFragment = (TodayFragment) fragmentManager.findFragmentByTag(TAG_TODAY);
        if (todayFragment != null) {
            todayFragment.refreshStream();
        }

        MessageStreamFragment messageFragment = (MessageStreamFragment) fragmentManager.findFragmentByTag(TAG_MESSAGES);
        if (messageFragment != null) {
            messageFragment.refresh();
        }

        ArrayList<Poruka> messages = Application.getDbHandler().getPorukaArrayListAll(true);

        Iterator<Poruka> iter = messages.iterator();

        while (iter.hasNext()) {
            Poruka message = iter.next();

            if (message.type != 0) {
                iter.remove();
            }
        }

        if (messages.size() > 0) {
            showMessageNotification(messages);
        }
    }

    private void setUpBrodcastReceivers() {
        // A new receiver is created on each resume; the field keeps the instance that onPause must
        // unregister.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ACTION_UPDATE)) {
                    Bundle bundle = intent.getExtras();
                    // The result is stored only when extras exist; the drawer rows and the
                    // fragments are refreshed either way.
                    if (bundle != null) {
                        SharedPreferences settings = getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("sync_status", bundle.getInt("Result"));
                        editor.commit();
                    }
                    ((DrawerArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

                    updateRefresh();
                }
            }
        };

        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    private void showDialogs() {
        // Each queued dialog is shown under its tag, and the queue is then cleared so no dialog is
        // shown twice.
        for (DialogFragmentBag bag : dialogsToShow) {
            bag.dialog.show(getFragmentManager(), bag.tag);
        }
        dialogsToShow.clear();
    }

    private void hideDialogs() {
        for (DialogFragment f : dialogsToHide) {
            f.dismiss();
        }
        dialogsToHide.clear();
    }

    private ArrayList<BasicListView> getListaCjenika() {
        SpDbHelper dbHandler = Application.getDbHandler();
        // Returns null when there is no database handler or no tvrtkaDefaults entry; otherwise it
        // returns the pricelists for that default cjenikId and the argument 1.
        ArrayList<BasicListView> result = null;

        if (dbHandler != null) {

            CTvrtkaDefaults tDefaults = CTvrtkaDefaults.class.cast(dbHandler.getAppDictionary("tvrtkaDefaults"));

            if (tDefaults != null) {
                result = dbHandler.getCjenikList(tDefaults.cjenikId, Integer.valueOf(1));
            }
        }
        return result;
    }

    private void choosePricelist() {

        // More than one pricelist opens a selection dialog whose pick comes back through
        // selectedItem; exactly one opens the order screen directly; none shows a toast. Example:
        // two lists give a two-row dialog, while one list goes straight to openOrder with
        // items[0].
        cjenici = getListaCjenika();
        SingleSelectionDialogFragment.ListItem[] items = new SingleSelectionDialogFragment.ListItem[cjenici.size()];

        for (int i = 0; i < cjenici.size(); i++) {
            items[i] = new SingleSelectionDialogFragment.ListItem();
            items[i].name = cjenici.get(i).naziv;
            items[i].id = cjenici.get(i).id;
        }

        if (cjenici.size() > 1) {
            SingleSelectionDialogFragment.newInstance(R.style.Theme_Gray)
                    .setTitleText(getString(R.string.visit_pricelist))
                    .setList(items).setColorId(R.color.gray)
                    .show(getFragmentManager(), TAG_PRICELIST);
        } else if (cjenici.size() > 0) {
            openOrder(items[0]);
        } else if (cjenici.size() <= 0) {
            Toast.makeText(this, R.string.visit_no_pricelist_message, Toast.LENGTH_SHORT).show();
        }

    }

    private void openOrder(SingleSelectionDialogFragment.ListItem item) {
        // The article portfolio screen is started by action string, with the chosen pricelist id
        // as CjenikId.
        Intent i = new Intent("com.brabetix.android.ARTICLE_PORTFOLIO_TAB");
        Bundle bundle = new Bundle();
        bundle.putString("CjenikId", item.id);
        i.putExtras(bundle);
        try {
            startActivity(i);
        } catch (Exception ex) {
            Application.getExceptionHandler().handle(ex);
        }
    }

    private void setCustomTheme(int themeId) {
        // Skipped when the style is already current. setTheme after setContentView affects only
        // views inflated later, so the action bar background is recoloured by hand; unknown style
        // ids fall back to gray.
        if (themeId != currentTheme) {
            currentTheme = themeId;
            setTheme(themeId);

            ActionBar actionBar = getActionBar();

            if (themeId == R.style.Theme_Red) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
            } else if (themeId == R.style.Theme_Turqouise) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.turqouise)));
            } else if (themeId == R.style.Theme_Blue) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
            } else if (themeId == R.style.Theme_Orange) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange)));
            } else if (themeId == R.style.Theme_Gray) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray)));
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray)));
            }
        }
    }

    private void addHistoryAndReportTabs() {

        // The tab strip is built anew on each call and installed below as the action bar's custom
        // view, in place of the title.
        PagerSlidingTabStrip mTabsStrip = new PagerSlidingTabStrip(this);
        mTabsStrip.setTextColorResource(R.color.white);
        mTabsStrip.setIndicatorColorResource(R.color.white);
        mTabsStrip.setDividerColorResource(R.color.white);
        mTabsStrip.setAllCaps(false);
        mTabsStrip.setTextSize((int) ViewHelper.getPixelFromSp(20, this));
        mTabsStrip.setTabPaddingLeftRight((int) ViewHelper.getPixelFromDP(10, this));
        mTabsStrip.setTypeface(Typefaces.get(this, "fonts/lato_light.ttf"), 0);


        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) ViewHelper.getPixelFromDP(48, this));
        mTabsStrip.setLayoutParams(param);

        if (mViewPager == null) {
            mViewPager = (NotSwipableViewPager) findViewById(R.id.pager);
        }

        // The adapter is created once and reused. Tabs are added only when it is empty, and
        // selectItem empties it before each tab entry.
        if (mTabsAdapter == null) {
            mTabsAdapter = new TabsAdapterSimple(getFragmentManager(), mViewPager, this);
        }

        if (mTabsAdapter.getCount() == 0) {
            mTabsAdapter.addTab(DailyReportFragment.class, null, getString(R.string.drawer_menu_history));
            mTabsAdapter.addTab(SummaryReportFragment.class, null, getString(R.string.report_fragment_name));
        }

        mViewPager.setAdapter(mTabsAdapter);
        // Paging is off for the history and clients tabs and on only for the message tabs.
        mViewPager.setPagingEnabled(false);
        // Page change listeners left by an earlier tab set are cleared before the new strip is
        // attached.
        mViewPager.clearOnPageChangeListeners();
        mTabsStrip.setViewPager(mViewPager);
        ((DrawerArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(mTabsStrip);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    private void addClientAndVisitPlansTabs() {

        PagerSlidingTabStrip mTabsStrip = new PagerSlidingTabStrip(this);
        mTabsStrip.setTextColorResource(R.color.white);
        mTabsStrip.setIndicatorColorResource(R.color.white);
        mTabsStrip.setDividerColorResource(R.color.white);
        mTabsStrip.setAllCaps(false);
        mTabsStrip.setTextSize((int) ViewHelper.getPixelFromSp(20, this));
        mTabsStrip.setTabPaddingLeftRight((int) ViewHelper.getPixelFromDP(10, this));
        mTabsStrip.setTypeface(Typefaces.get(this, "fonts/lato_light.ttf"), 0);


        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) ViewHelper.getPixelFromDP(48, this));
        mTabsStrip.setLayoutParams(param);

        if (mViewPager == null) {
            mViewPager = (NotSwipableViewPager) findViewById(R.id.pager);
        }

        if (mTabsAdapter == null) {
            mTabsAdapter = new TabsAdapterSimple(getFragmentManager(), mViewPager, this);
        }

        if (mTabsAdapter.getCount() == 0) {
            mTabsAdapter.addTab(ClientsFragment.class, null, getString(R.string.home_drawer_clients_title));
            mTabsAdapter.addTab(WeeklyClientsCalendarFragment.class, null, getString(R.string.home_drawer_visit_plans_title));
        }

        mViewPager.setAdapter(mTabsAdapter);
        mViewPager.setPagingEnabled(false);
        mViewPager.clearOnPageChangeListeners();
        mTabsStrip.setViewPager(mViewPager);
        ((DrawerArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

        // On the first entry of the day, jump to the visit plans tab if anything is scheduled today
        if (!hasEnteredScheduleTab()) {
            if (hasScheduledEntriesForToday()) {
                mViewPager.setCurrentItem(2);
            }
            // Stored whether or not anything is scheduled, so the check runs once per day as
            // compared by hasEnteredScheduleTab.
            saveScheduledDayForToday();
        }

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(mTabsStrip);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    private void addMessageTabs() {

        PagerSlidingTabStrip mTabsStrip = new PagerSlidingTabStrip(this);
        mTabsStrip.setTextColorResource(R.color.white);
        mTabsStrip.setIndicatorColorResource(R.color.white);
        mTabsStrip.setDividerColorResource(R.color.white);
        mTabsStrip.setAllCaps(false);
        mTabsStrip.setTextSize((int) ViewHelper.getPixelFromSp(20, this));
        mTabsStrip.setTabPaddingLeftRight((int) ViewHelper.getPixelFromDP(10, this));
        mTabsStrip.setTypeface(Typefaces.get(this, "fonts/lato_light.ttf"), 0);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) ViewHelper.getPixelFromDP(48, this));
        mTabsStrip.setLayoutParams(param);

        if (mViewPager == null) {
            mViewPager = (NotSwipableViewPager) findViewById(R.id.pager);
        }

        if (mTabsAdapter == null) {
            mTabsAdapter = new TabsAdapterSimple(getFragmentManager(), mViewPager, this);
        }

        // Missing putnik data is logged but does not stop the tabs; a null putnik gives a null URL
        // for the billboard tab.
        CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");

        if (putnik == null || StringUtil.isNullOrEmpty(putnik.karticaArtiklaUrl) || StringUtil.isNullOrEmpty(putnik.id)) {
            CommonFunctions.splunkLogPutnik(putnik);
        }

        Bundle bundle = new Bundle();
        bundle.putString("URL", putnik != null ? putnik.oglasnaPlocaUrl : null);
        // Back carries the action of the intent that started this activity.
        bundle.putString("Back", getIntent().getAction());
        bundle.putString("Title", getString(R.string.office_billboard));

        // The bundle reaches the web tab only when the tabs are first added to an empty adapter.
        if (mTabsAdapter.getCount() == 0) {
            mTabsAdapter.addTab(MessageStreamFragment.class, null, getString(R.string.office_message));
            mTabsAdapter.addTab(WebFragment.class, bundle, getString(R.string.office_billboard));
        }

        mViewPager.setAdapter(mTabsAdapter);
        mViewPager.setPagingEnabled(true);
        mViewPager.clearOnPageChangeListeners();
        mTabsStrip.setViewPager(mViewPager);
        ((DrawerArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(mTabsStrip);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * The listener is told true after onPostCreate and false in onPause.
     */
    public void setVisibilityListener(IVisibility listener) {
        mVisibilityListener = listener;
    }

    public IVisibility getVisibilityListener() {
        return mVisibilityListener;
    }

    @Override
    public void selectedItem(DialogFragment dialog, SingleSelectionDialogFragment.ListItem item) {

        // Only picks from the pricelist dialog open an order.
        if (TAG_PRICELIST.equals(dialog.getTag())) {
            openOrder(item);
        }
    }

    @Override
    public void canceledSelection() {
    }

    /**
     * Stored states are read back by selectItem when it creates a new fragment for that tag.
     */
    public void setFragmentSavedState(String key, Fragment.SavedState state) {

        if (savedStateMap == null) {
            savedStateMap = new HashMap<String, Fragment.SavedState>();
        }

        savedStateMap.put(key, state);
    }

    public Fragment.SavedState getFragmentSavedState(String key) {
        return savedStateMap == null ? null : savedStateMap.get(key);
    }

    @Override
    public void helpClicked() {
        mDrawerLayout.openDrawer(mDrawerList);
    }

    public boolean hasScheduledEntriesForToday() {
        CalendarManager calendarManager = new CalendarManager();

        // Asks the calendar for the one-day range from today to today and reads that range's first
        // day.
        ArrayList<CalendarDay> cdList = calendarManager.getCalendarDays(DateTimeUtil.getDate(null), DateTimeUtil.getDate(null));

        return cdList.get(0).hasScheduledVisits();
    }

    public boolean hasEnteredScheduleTab() {
        SharedPreferences settings = getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
        String today = settings.getString(TODAY_SCHEDULED, "");


        // An absent key reads as an empty string, which never equals a formatted date, so the
        // first call on a new day returns false.
        return getToday().getTime().toString().equals(today);
    }

    public boolean saveScheduledDayForToday() {
        SharedPreferences settings = getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TODAY_SCHEDULED, getToday().getTime().toString());
        return editor.commit();
    }

    public Calendar getToday() {
        // Clears the time-of-day fields, including both HOUR and HOUR_OF_DAY, so that repeated
        // calls on one day give the same instant; the string comparison in hasEnteredScheduleTab
        // depends on this.
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        final String proxyUser;
        final String proxyPass;

        // Handles only the proxy dialog's OK. The credentials are saved to the user data and
        // installed as the process-wide default Authenticator, which java.net asks for every later
        // authentication request, proxy requests included.
        if (TAG_PROXY.equals(dialog.getTag())) {
            proxyUser = ((DialogProxyUserPassFragment) dialog).getEditTextUsername().getText().toString();
            proxyPass = ((DialogProxyUserPassFragment) dialog).getEditTextPassword().getText().toString();

            UserData userData = CommonFunctions.getUserData();
            userData.proxyUser = proxyUser;
            userData.proxyPass = proxyPass;
            CommonFunctions.saveUserData(userData);

            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
                }
            });
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * One drawer row: the title shown through toString, the tag used for dispatch and fragment
     * lookup, an optional fragment class, an icon, a size group and a theme style.
     */
    private class Drawer {
        String title;
        String tag;
        Class<?> fragmentClass;
        Integer resIcon;
        int group;
        int themeId;

        public Drawer(String title, String tag, Class<?> fragmentClass, Integer resIcon, int group,
                      int themeId) {
            this.title = title;
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.resIcon = resIcon;
            this.group = group;
            this.themeId = themeId;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Rows are bound through a ViewHolder stored in the view's tag, so recycled views skip the
     * findViewById lookups.
     */
    private class DrawerArrayAdapter extends ArrayAdapter<Drawer> {

        ArrayList<Drawer> data;
        private LayoutInflater mInflater;

        public DrawerArrayAdapter(Context context, int textViewResourceId,
                                  ArrayList<Drawer> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            data = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);

                holder = new ViewHolder();
                holder.title = (TextViewLatoLight) convertView.findViewById(R.id.text1);
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                holder.number = (TextViewLato) convertView.findViewById(R.id.text2);
                holder.spacer = convertView.findViewById(R.id.spacer);

                holder.convertView = convertView;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Drawer item = data.get(position);
            holder.title.setText(item.toString());

            // A null icon hides the image and shows the spacer view in its place.
            if (item.resIcon != null) {
                holder.spacer.setVisibility(View.GONE);
                holder.icon.setImageResource(item.resIcon);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.spacer.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.GONE);
            }

            // The messages row reads the unread count from the database on every bind and hides
            // the badge at zero. Other rows always hide it, because a recycled view may still
            // carry an earlier badge.
            if (item.tag.equals(TAG_MESSAGES)) {

                int count = Application.getDbHandler().getPorukaUnreadCount();

                if (count > 0) {
                    holder.number.setVisibility(View.VISIBLE);
                    holder.number.setText(String.valueOf(count));
                } else {
                    holder.number.setVisibility(View.GONE);
                }
            } else {
                holder.number.setVisibility(View.GONE);
            }

            ViewGroup.LayoutParams param = convertView.getLayoutParams();

            // Group 0 rows get the large font and row height, and other groups get the medium
            // ones; the height is set only when the view already has layout params.
            if (item.group == 0) {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.font_size_light_xlarge));

                if (param != null) {
                    param.height = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_drawer_height);
                    convertView.setLayoutParams(param);
                }
            } else {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.font_size_light_medium));

                if (param != null) {
                    param.height = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_drawer_height2);
                    convertView.setLayoutParams(param);
                }
            }

            // Each theme maps to a text color selector and a background drawable for the checked
            // state; Orange uses the yellow drawables, and unknown themes fall back to gray.
            if (item.themeId == R.style.Theme_Red) {
                holder.title.setTextColor(getResources().getColorStateList(R.drawable.text_selection_color_red));
                holder.convertView.setBackgroundResource(R.drawable.bkg_selection_color_red);
            } else if (item.themeId == R.style.Theme_Turqouise) {
                holder.title.setTextColor(getResources().getColorStateList(R.drawable.text_selection_color_turqouise));
                holder.convertView.setBackgroundResource(R.drawable.bkg_selection_color_turqouise);
            } else if (item.themeId == R.style.Theme_Blue) {
                holder.title.setTextColor(getResources().getColorStateList(R.drawable.text_selection_color_blue));
                holder.convertView.setBackgroundResource(R.drawable.bkg_selection_color_blue);
            } else if (item.themeId == R.style.Theme_Orange) {
                holder.title.setTextColor(getResources().getColorStateList(R.drawable.text_selection_color_yellow));
                holder.convertView.setBackgroundResource(R.drawable.bkg_selection_color_yellow);
            } else if (item.themeId == R.style.Theme_Gray) {
                holder.title.setTextColor(getResources().getColorStateList(R.drawable.text_selection_color_gray));
                holder.convertView.setBackgroundResource(R.drawable.bkg_selection_color_gray);
            } else {
                holder.title.setTextColor(getResources().getColorStateList(R.drawable.text_selection_color_gray));
                holder.convertView.setBackgroundResource(R.drawable.bkg_selection_color_gray);
            }

            return convertView;
        }

        private class ViewHolder {
            TextViewLatoLight title;
            TextViewLato number;
            ImageView icon;
            View spacer;
            View convertView;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A click only records the position; selectItem runs from onDrawerClosed once the
            // drawer has shut.
            if (position != currentDrawerPosition) {
                Drawer item = drawers.get(position);
                // Entries with a fragment class hide both containers until selectItem's delayed
                // swap. Entries without one keep the old row checked, and selectItem checks the
                // new row itself when it shows tabs.
                if (item.fragmentClass != null) {
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.pager, View.GONE);
                    ViewHelper.setVisibility(HomeDrawerActivity.this, R.id.content_frame, View.GONE);
                } else {
                    mDrawerList.setItemChecked(currentDrawerPosition, true);
                }

                currentDrawerPosition = position;
            }

            // Closing the drawer fires onDrawerClosed, which applies the pending position.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }
}
