package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fortysevendeg.ninecardslauncher.activities.AppDrawerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsInstalledAppsSortedUnderTheirLettersThreeToARow() throws Exception {
        for (String label : new String[]{"Beta", "alpha", "Gamma", "Atlas", "apex", "Arc"}) {
            Host.installApp("com.example." + label.toLowerCase(), label);
        }
        AppDrawerActivity activity = Host.start(AppDrawerActivity.class, new Intent());
        ListView list = (ListView) activity.getWindow().getDecorView().findViewWithTag("app_drawer_list");
        // The list shows once the apps are loaded and sorted in the background
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Host.rest(200);
        }
        // A section row holds its letter; an item row holds three cells, the unused ones invisible
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> texts = new ArrayList<String>();
            Host.texts(row, texts);
            rows.add(row.getChildCount() + " " + texts);
        }
        // (the launcher itself, under L, is below the screen's end)
        assertEquals(Arrays.asList("1 [A]", "3 [alpha, apex, Arc]", "3 [Atlas]", "1 [B]", "3 [Beta]", "1 [G]",
                "3 [Gamma]"), rows.subList(0, 7));

        // A tap on a cell answers with that app's title
        ViewGroup betaRow = (ViewGroup) list.getChildAt(4);
        betaRow.getChildAt(0).performClick();
        assertEquals("Beta", ShadowToast.getTextOfLatestToast());
    }
}
