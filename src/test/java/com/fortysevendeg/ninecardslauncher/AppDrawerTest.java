package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fortysevendeg.ninecardslauncher.activities.AppDrawerActivity;

import java.lang.reflect.Field;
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
        // Upper- and lower-case labels share a section and sort ignoring case, so alpha, apex, Arc
        // and Atlas all fall under A.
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
            // Each row is recorded as its child count followed by its texts.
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

    @Test
    public void keepsTheSectionOfTheFirstVisibleRowPinnedAtTheTop() throws Exception {
        // Rows: A 0, items 1-2, B 3, items 4-5, C 6, ... (four apps a letter, three to a row)
        for (String letter : new String[]{"A", "B", "C", "D", "E"}) {
            for (int i = 1; i <= 4; i++) {
                Host.installApp("com.example." + letter.toLowerCase() + i, letter + "pp" + i);
            }
        }
        AppDrawerActivity activity = Host.start(AppDrawerActivity.class, new Intent());
        ListView list = (ListView) activity.getWindow().getDecorView().findViewWithTag("app_drawer_list");
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Host.rest(200);
        }
        // At the top the first row is the A header itself: nothing is pinned over it
        assertFalse(pinnedShown(list));
        // The B header as its own row at the top: nothing pinned; these pixels are what it looks like
        Bitmap header = scrollAndDraw(list, 3, 0);
        assertFalse(pinnedShown(list));
        int height = list.getChildAt(0).getHeight();

        // Half of B's header scrolled away, then B's items at the top: B's header is drawn whole on top
        assertTrue(sameRows(scrollAndDraw(list, 3, -height / 2), 0, header, 0, height));
        assertTrue(sameRows(scrollAndDraw(list, 4, -5), 0, header, 0, height));
        assertTrue(sameRows(scrollAndDraw(list, 5, 0), 0, header, 0, height));
        // C's header arriving pushes it up: the top shows B's header's lower half
        int rowHeight = list.getChildAt(0).getHeight();
        // Row 5 ends at height / 2, so C's header starts halfway down the pinned area; with a 60
        // px header and 100 px rows, row 5 sits at -70 and C starts at 30.
        Bitmap pushed = scrollAndDraw(list, 5, height / 2 - rowHeight);
        assertTrue(sameRows(pushed, 0, header, height / 2, height - height / 2));
        // Past C's header: the pinned header is C's, no longer B's
        Bitmap pastC = scrollAndDraw(list, 7, -5);
        assertTrue(pinnedShown(list));
        assertFalse(sameRows(pastC, 0, header, 0, height));
        // The pinned C header must look the same as C's header drawn as its own top row.
        assertTrue(sameRows(pastC, 0, scrollAndDraw(list, 6, 0), 0, height));
        // Back at the top, the pin is cleared
        scrollAndDraw(list, 0, 0);
        assertFalse(pinnedShown(list));
    }

    /**
     * Fails at once if the list did not land on the requested row, so no drawing is taken at an
     * unexpected position.
     */
    private Bitmap scrollAndDraw(ListView list, int row, int top) {
        list.setSelectionFromTop(row, top);
        Host.rest(100);
        assertEquals(row, list.getFirstVisiblePosition());
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Compares rows pixel lines of a starting at topA with b starting at topB, across a's width;
     * both bitmaps must be at least that wide and tall.
     */
    private boolean sameRows(Bitmap a, int topA, Bitmap b, int topB, int rows) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, topA + y) != b.getPixel(x, topB + y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean pinnedShown(ListView list) throws Exception {
        // getDeclaredField finds only fields declared by the list's own runtime class, not
        // inherited ones.
        Field field = list.getClass().getDeclaredField("pinnedShown");
        field.setAccessible(true);
        return (Boolean) field.get(list);
    }
}
