/*
 * Checks that a client note stored locally for today appears in the home screen's diary feed, and
 * that tapping it opens the note's details screen with its author and text. After the login and
 * first read, the note is saved through the database handler. The home screen is then built, and
 * the test polls until the feed has at least one real row. It walks to the first row of the
 * client-note event type, clicks it, and builds the details screen from the intent the home screen
 * started.
 */
package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientNoteDetailsActivityTest {

    @Test
    public void aClientNoteInTodaysFeedOpensItsDetails() {
        AppRun.loginAndFirstRead();
        // Earlier today the rep wrote a note at Kafić Ban.
        Poruka note = new Poruka();
        note.id = "P-NOTE-1";
        note.type = Poruka.CLIENT;
        note.status = 1;
        note.lokacijaId = "L-0001";
        note.autor = "Ana Anić";
        note.tekst = "Kupac traži novi cjenik.";
        note.datumVrijeme = new Date();
        // Saved before the home screen is built, so the feed it loads already holds the note; the
        // date is now, which puts it in today's feed.
        Application.getDbHandler().savePoruka(null, note);

        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        final ListView rows = ((PullToRefreshListView) home.findViewById(R.id.listViewDiary)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Header and footer views count toward the adapter's total, so the wait ends only
                // once a real row is present: with one header and one footer, a count of 3 is
                // needed.
                return rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount();
            }
        });
        // Starts past the header views, since the first positions belong to them; rows of other
        // event types are then stepped over.
        int row = rows.getHeaderViewsCount();
        while (((DogadjajListView) rows.getItemAtPosition(row)).tip != DogadjajTypeEnum.porukaKlijent) {
            row++;
        }
        rows.performItemClick(null, row, rows.getItemIdAtPosition(row));

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ClientNoteDetailsActivity.class.getName(), open.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(ClientNoteDetailsActivity.class, open).setup().get();
        assertEquals("Ana Anić", ((TextView) details.findViewById(R.id.tv_message_author)).getText().toString());
        assertEquals("Kupac traži novi cjenik.", ((TextView) details.findViewById(R.id.tv_text_of_message)).getText().toString());
    }
}
