/*
 * Robolectric tests of the client form. The first test checks that a new client opened from the
 * client list's add button is saved locally with its address and then uploaded with the device's
 * position. The second test checks that an edited client is refused with an empty name and is
 * saved and uploaded once a name is given. The helpers find a question's answer box, submit and
 * confirm, open the form, and poll the in-process server until a client has the expected name.
 * Each upload only happens after AppRun.runStartedServices runs the services the save started.
 */
package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.entity.QuestionItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientFormFragmentTest {

    /** The answer box of the form's question with that id. */
    public static EditText answer(Activity form, String id) {
        // Questions are found by the QuestionItem tag on each child view and matched by id. The
        // first match wins, and no match fails the test with an AssertionError.
        ViewGroup questions = (ViewGroup) form.findViewById(R.id.layoutQuestions);
        for (int i = 0; i < questions.getChildCount(); i++) {
            Object tag = questions.getChildAt(i).getTag();
            if (tag instanceof QuestionItem && id.equals(((QuestionItem) tag).id)) {
                return (EditText) ((QuestionItem) tag).layout.findViewById(R.id.answer);
            }
        }
        throw new AssertionError("no question " + id);
    }

    /** Presses "submit" and says yes to the save question. */
    static void submit(Activity form) {
        shadowOf(form).clickMenuItem(0);
        ClientRun.confirm(form.getFragmentManager(), "tag_save_client");
    }

    /**
     * Polls until the server holds the client with that exact name, which also covers a new client
     * that does not exist there yet. It then returns the server's copy.
     */
    static JSONObject waitOnServer(final String id, final String naziv) {
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JSONObject l = AppRun.server.getLokacija(id);
                return l != null && naziv.equals(l.optString("naziv"));
            }
        });
        return AppRun.server.getLokacija(id);
    }

    /** With the device at lat, lon: the new-client form opened by the client list's add button. */
    public static ActivityController<NavigationClientFormActivity> openNewClientForm(double lat, double lon) {
        // The position must be set before the list opens, so the form started from it records
        // these coordinates.
        ClientRun.placeDevice(lat, lon);
        ClientsFragment clients = ClientRun.openClients();
        clients.getView().findViewById(R.id.fabNewClient).performClick();
        Intent open = shadowOf(clients.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(NavigationClientFormActivity.class, open).setup();
    }

    @Test
    public void newClientIsSavedAndUploaded() {
        Activity form = openNewClientForm(45.8150, 15.9819).get();
        answer(form, "name").setText("Pekara Ilica");
        answer(form, "street").setText("Ilica 10");
        answer(form, "city").setText("Zagreb");
        submit(form);

        ArrayList<String> results = shadowOf(form).getResultIntent().getStringArrayListExtra("results");
        Lokacija saved = Lokacija.get(Application.getDbHandler(), results.get(0));
        assertEquals("Pekara Ilica", saved.naziv);
        // Traced from the answers: street "Ilica 10" and city "Zagreb" are stored joined as "Ilica
        // 10, Zagreb".
        assertEquals("Ilica 10, Zagreb", saved.adresa1);
        AppRun.runStartedServices();
        JSONObject onServer = waitOnServer(results.get(0), "Pekara Ilica");
        // The latitude given to the device reaches the server inside the contact object, compared
        // within 1e-6.
        assertEquals(45.8150, onServer.optJSONObject("kontakt").optDouble("gpsLatitude"), 1e-6);
    }

    @Test
    public void editedClientNeedsANameAndIsUploaded() {
        // Opens the visit screen of the seeded client at location L-0001 and switches to its info
        // tab.
        ClientInfoFragment info = ClientInfoFragmentTest.openInfo(VisitFragmentTest.openVisit().get());
        info.getView().findViewById(R.id.editClient).performClick();
        Intent open = shadowOf(info.getActivity()).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(NavigationClientFormActivity.class, open).setup().get();
        assertEquals("Kafić Ban", answer(form, "name").getText().toString());

        // An empty name is refused with the form's warning; the form stays open.
        answer(form, "name").setText("");
        submit(form);
        assertEquals(form.getString(R.string.poll_required_warning), ShadowToast.getTextOfLatestToast());
        // The refused submit leaves the form open, so the corrected name can be entered in the
        // same activity.
        assertFalse(form.isFinishing());

        answer(form, "name").setText("Kafić Ban Centar");
        submit(form);
        assertTrue(form.isFinishing());
        assertEquals("Kafić Ban Centar", Lokacija.get(Application.getDbHandler(), "L-0001").naziv);
        AppRun.runStartedServices();
        waitOnServer("L-0001", "Kafić Ban Centar");
    }
}
