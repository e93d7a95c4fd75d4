/*
 * Edits the text of one Poruka record in a fragment. It loads an existing record when the
 * navigation bundle carries "PorukaId", and otherwise creates one on the first save. The
 * navigation bundle survives restarts by being copied into the saved state. saveMessages fills the
 * entity from that bundle, the activation and putnik dictionaries and the current editor text,
 * then stores it. Submit saves with status 1, starts write sync and closes the activity, while
 * pausing keeps a status 0 draft; empty text deletes the stored record instead.
 */
package com.brabetix.android.ui.message;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ViewHelper;

import java.util.Date;
import java.util.UUID;

public class MessageFragment extends Fragment {

    /**
     * Loaded in onCreate when a PorukaId is given, otherwise null until the first save creates it;
     * its status decides whether onPause still writes a draft.
     */
    Poruka mPoruka;
    /**
     * Carries the keys Title, PorukaId, LokacijaId, ConversationId, VezaniDogadjajTip and
     * VezanoDogadjajId, and saveMessages adds PorukaId for a new entity so later deletes and
     * restores address the same record.
     */
    Bundle navigationData = null;

    String mTitle;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_new, container, false);
        EditText msg = (EditText) v.findViewById(R.id.editText1);
        // Prefills the editor when reopening a stored record.
        if (mPoruka != null && mPoruka.tekst != null) {
            msg.setText(mPoruka.tekst);
        }

        // Focus is taken from whichever view holds it so the editor can claim it next.
        if (getActivity().getWindow().getCurrentFocus() != null) {
            getActivity().getWindow().getCurrentFocus().clearFocus();
        }
        msg.requestFocus();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments are read only on a fresh start; on restore the saved bundle wins, and it
        // includes any PorukaId written by an earlier save, so the draft is reloaded rather than
        // duplicated.
        if (savedInstanceState == null) { // if there is no state to restore
            Bundle args = getArguments();
            if (args != null) {
                navigationData = args;
            } else {
                navigationData = new Bundle();
            }
        } else {
            navigationData = (Bundle) savedInstanceState.clone();
        }

        if (navigationData.containsKey("Title")) {
            mTitle = navigationData.getString("Title");
        }
        if (navigationData.containsKey("PorukaId")) {
            mPoruka = Application.getDbHandler().getPorukaById(navigationData.getString("PorukaId"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (navigationData != null) {
            // Every navigation key is copied out so onCreate can rebuild the same state from
            // savedInstanceState.
            outState.putAll(navigationData);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Add the new menu item
        MenuItem item = menu.add(0, 0, 0, getString(R.string.submit)); // base menu
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Item id 0 is the submit entry added in onCreateOptionsMenu; with empty text the stored
        // record is deleted and the screen stays open.
        switch (item.getItemId()) {
            case 0:
                if (!deleteIfMessageEmpty()) {
                    saveMessages(1);
                    StartServerWriteService();
                    getActivity().finish(); // close window after queuing the message for sending
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPoruka == null || mPoruka.status == 0) { // save on pause only if entity is new/draft
            // After a submit the status is 1, so this check keeps the pause that follows finish()
            // from writing it back to 0.
            saveOrDelete(0);
        }
    }

    /**
     * Returns true when the editor text is null or empty, deleting the stored record if a PorukaId
     * is known; false tells the caller to save.
     */
    private boolean deleteIfMessageEmpty() {
        String msg = ViewHelper.getText(getView(), R.id.editText1);

        boolean ret;
        if (!StringUtil.isNullOrEmpty(msg)) {
            ret = false;
        } else {
            if (navigationData.containsKey("PorukaId")) {
                Application.getDbHandler().deletePoruka(Application.getDbHandler().getDatabase(),
                        navigationData.getString("PorukaId"));
            }
            ret = true;
        }
        return ret;
    }

    public void saveOrDelete(int status) {
        if (!deleteIfMessageEmpty()) {
            saveMessages(status);
        }
    }

    /**
     * Save message and return it
     */
    private Poruka saveMessages(int status) {
        // Both dictionary entries are dereferenced below without checks, so "activation" and
        // "putnik" must exist before any save.
        SpDbHelper dbHandler = Application.getDbHandler();

        JsonActivateObject act = (JsonActivateObject) dbHandler.getAppDictionary("activation");
        CPutnik putnik = (CPutnik) dbHandler.getAppDictionary("putnik");

        if (mPoruka == null) { // if new, init entity
            mPoruka = new Poruka();
            // The new id goes into navigationData so repeated saves update one record and
            // onSaveInstanceState persists it.
            mPoruka.id = UUID.randomUUID().toString();
            navigationData.putString("PorukaId", mPoruka.id);
        }

        mPoruka.autor = act.putnik;
        mPoruka.datumVrijeme = new Date();
        mPoruka.tekst = ViewHelper.getText(getView(), R.id.editText1);
        mPoruka.type = 1;
        mPoruka.status = status;
        mPoruka.gps = BrabetixApplication.getLocation();
        // A stored avatarUrl is kept when the putnik has none.
        if (!StringUtil.isNullOrEmpty(putnik.avatarUrl)) {
            mPoruka.avatarUrl = putnik.avatarUrl;
        }

        if (navigationData != null) {
            mPoruka.lokacijaId = navigationData.getString("LokacijaId");
            mPoruka.conversationId = navigationData.getString("ConversationId");
            // Enum.valueOf throws IllegalArgumentException when the string names no
            // DogadjajTypeEnum constant.
            if (navigationData.containsKey("VezaniDogadjajTip")) {
                mPoruka.vezaniDogadjajTip = DogadjajTypeEnum.valueOf(navigationData.getString("VezaniDogadjajTip"));
            }
            mPoruka.vezanoDogadjajId = navigationData.getString("VezanoDogadjajId");
        }

        dbHandler.savePoruka(null, mPoruka);

        return mPoruka;
    }

    private void StartServerWriteService() {
        ServiceStarter starter = new ServiceStarter(getActivity());
        starter.startWriteSync();
    }

    /**
     * After 100 ms, dispatches a synthetic ACTION_DOWN then ACTION_UP at (0,0) to the field,
     * simulating a tap; new Handler() binds to the calling thread's Looper, so it must be called
     * from a thread that has one.
     */
    public static void setKeyboardFocus(final EditText primaryTextField) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }

}
