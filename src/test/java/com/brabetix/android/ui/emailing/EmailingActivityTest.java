/*
 * Tests e-mailing a submitted form. submitFormAndEmail opens a form at client L-0001, fills one
 * answer and submits it through the menu and the send dialog's second button. It returns the
 * intent of the e-mailing screen that follows, and addTo and to add and read the recipients of the
 * completion field. The first test sends once before the form reaches the server and once after
 * the write service sets its status to 2, then checks the single stored e-mail and the remembered
 * recipients. The second test runs with an empty valid-recipients setting.
 */
package com.brabetix.android.ui.emailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.btprint.PrintRun;
import com.brabetix.android.common.Application;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.form.NavigationPollActivity;
import com.brabetix.android.ui.form.PollTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** E-mailing a submitted form to chosen contacts, through the stub server's SendEmail. */
@RunWith(RobolectricTestRunner.class)
public class EmailingActivityTest {

    /** Fills in and submits the visit form with "submit and e-mail"; the e-mail screen it opens. */
    static Intent submitFormAndEmail() {
        NavigationPollActivity a = PollTest.open(PollTest.pressFormButton("L-0001", "Anketa zadovoljstva")).get();
        ((EditText) PollTest.row(a, "Ime sugovornika").findViewById(R.id.answer)).setText("Ivana");
        // Menu item 1 submits; the dialog tagged tag_send then offers submit-and-e-mail as its
        // second button.
        shadowOf(a).clickMenuItem(1);
        // The main looper is idled after each step so the dialog is shown and the next activity
        // started before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("tag_send")).getDialog().findViewById(R.id.genericButton2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(EmailingActivity.class.getName(), mail.getComponent().getClassName());
        return mail;
    }

    static void addTo(EmailingActivity m, String address) {
        ((ContactsCompletionView) m.findViewById(R.id.ccv_email_complete)).addObject(new ClientEmail(address));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static java.util.List<Object> to(EmailingActivity m) {
        // The cast goes through the wildcard List<?> so the compiler accepts the unchecked cast;
        // the annotation silences its warning.
        return (java.util.List<Object>) (java.util.List<?>) ((ContactsCompletionView) m.findViewById(R.id.ccv_email_complete)).getObjects();
    }

    @Test
    public void submittedFormIsEmailedOnceOnTheServer() {
        AppRun.loginAndFirstRead();
        Intent intent = submitFormAndEmail();
        // EmailActivityId carries the submitted form's id, which is polled through getAnketaById
        // and later compared with the e-mail's activity id.
        final String id = intent.getStringExtra("EmailActivityId");

        // Still on its way to the server: the app's own check keeps the screen open.
        EmailingActivity m = Robolectric.buildActivity(EmailingActivity.class, intent).setup().get();
        addTo(m, "iva@kaficban.example");
        // Menu item 1 here is send; while the form has not reached the server, it only shows a
        // toast.
        shadowOf(m).clickMenuItem(1);
        assertEquals(m.getString(R.string.email_server_response_no_activity), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());

        // The write service the screen started is built and run by hand, with start id 1, so the
        // test decides when the form reaches the server.
        Robolectric.buildService(ServerWriteService.class, shadowOf(m).getNextStartedService()).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The form is read again on every poll, so the status the service writes is seen.
                return Application.getDbHandler().getAnketaById(id).status == 2;
            }
        });
        addTo(m, "sef@demo.example");
        shadowOf(m).clickMenuItem(1);
        // The second send closes the screen; the success toast comes later, so it is polled.
        assertTrue(m.isFinishing());
        final String success = m.getString(R.string.email_server_response_success);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return success.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        stubserver.StubServer.Email sent = AppRun.server.getEmails().get(0);
        assertEquals("SendEmail", sent.kind);
        // Recipients reach the server joined by commas, in the order they were added.
        assertEquals("iva@kaficban.example,sef@demo.example", sent.to);
        assertEquals("Anketa", sent.activityTable);
        assertEquals(id, sent.activityId);

        // The next e-mail of a form at this client starts with the same recipients.
        EmailingActivity again = Robolectric.buildActivity(EmailingActivity.class, intent).setup().get();
        // Built from the same intent, the new screen starts with both recipients already in the
        // field.
        assertEquals(2, to(again).size());
    }

    @Test
    public void withoutCustomRecipientsOnlyTheClientsAddressesStay() throws Exception {
        AppRun.loginAndFirstRead();
        // An empty valid-recipients setting is expected to block addresses typed in by hand.
        PrintRun.setConfig("keyValues", "CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\SendEmail\\ValidRecipients", "");
        // Recreated (e.g. on rotation), the screen keeps its form and client.
        ActivityController<EmailingActivity> screen = Robolectric.buildActivity(EmailingActivity.class, submitFormAndEmail()).setup();
        // recreate destroys the screen and builds a new instance; later steps use the recreated
        // activity from screen.get().
        screen.recreate();
        EmailingActivity m = screen.get();
        addTo(m, "netko@drugdje.example");
        assertEquals(m.getString(R.string.email_custom_mails_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(to(m).isEmpty());
        // The client's own address, whole (its top-level domain has seven letters), as the suggestion list offers it.
        ContactsCompletionView field = (ContactsCompletionView) m.findViewById(R.id.ccv_email_complete);
        assertEquals("iva@kaficban.example", ((ClientEmail) field.getAdapter().getItem(0)).getEmail());
        // Unlike the typed address, the adapter's own suggestion is accepted, leaving exactly one
        // recipient.
        field.addObject(field.getAdapter().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, to(m).size());
    }
}
