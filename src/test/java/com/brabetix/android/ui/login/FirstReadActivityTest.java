/*
 * Checks that logging in and the first read leave a generation above zero and at least one
 * location, listed with the arguments "", 100 and 0, in the local database.
 */
package com.brabetix.android.ui.login;

import static org.junit.Assert.assertTrue;

import com.brabetix.android.AppRun;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstReadActivityTest {

    @Test
    public void firstReadSyncsTheRepsDataAndOpensHome() {
        AppRun.loginAndFirstRead();
        assertTrue(BrabetixApplication.getGeneration(Application.getDbHandler()) > 0);
        assertTrue(Application.getDbHandler().getSimpleLokacijaArrayList("", 100, 0).size() > 0);
    }
}
