/*
 * Robolectric tests of the touch-detector service, which puts overlay windows over the screen and
 * opens the launcher on a collection. Most tests start TouchDetectorService directly. They find
 * its overlay views in the shadow window manager by view class and window layout params, and drive
 * them with MotionEvents dispatched to the detector view. Collections are first made with
 * Host.collection so that the buttons and sidebar have rows. Results are read from view visibility
 * and from the activities and broadcasts the shadow application records. One test drives the
 * gallery of Edit3ButtonsDetectorActivity and checks what TouchDetectorPreferences stores.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.activities.Edit3ButtonsDetectorActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.components.HorizontalIconsGalleryView;
import com.fortysevendeg.ninecardslauncher.activities.NinePreferencesActivity;
import com.fortysevendeg.ninecardslauncher.fragments.NineCardEverywherePreferencesFragment;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorPreferences;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorService;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsEverywhereType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EverywhereTest {

    /**
     * Three buttons chosen: a swipe on the touch detector shows them, and releasing on the second
     * opens the launcher on its collection; a reload replaces the windows; "Nothing" on the
     * settings screen takes the detector off the screen.
     */
    @Test
    public void threeButtonsOpenTheCollectionOfTheButton() throws Exception {
        Context context = Host.context();
        // Holds the ids of collections made at positions 0, 1 and 2, which the buttons are set to
        // below.
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = Host.collection(i, "C" + i, "APPS", null, "social");
        }
        TouchDetectorPreferences preferences = new TouchDetectorPreferences(context);
        preferences.setEverywhereType(NineCardsEverywhereType.THREE_BUTTONS);
        // The first button is the app's own icon, the second is the collection at position 2, and
        // the third is the collection at position 1; releasing on the second button is therefore
        // expected to open position 2.
        preferences.setButtonFirst(TouchDetectorService.ICON_9CARDS);
        preferences.setButtonSecond(ids[2]);
        preferences.setButtonThird(ids[1]);
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would after startService.
        Robolectric.buildService(TouchDetectorService.class).create().startCommand(0, 1);
        Host.rest(1000);
        List<View> windows = windows();
        // The number of windows is kept so the check after the reload can show that windows were
        // replaced, not added.
        int count = windows.size();

        ImageView detector = detector(windows);
        LinearLayout buttons = null;
        for (View view : windows) {
            // Of the overlay LinearLayouts, the buttons window is the one whose window dims what
            // lies behind it (dimAmount above 0).
            if (view instanceof LinearLayout && ((WindowManager.LayoutParams) view.getLayoutParams()).dimAmount > 0) {
                buttons = (LinearLayout) view;
            }
        }
        // A press at (30, 5) followed by a move 100 px down opens the buttons; the gesture stays
        // open, so the later move and release continue it.
        swipeDown(detector, 30, 5);
        Host.rest(1000);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(3, buttons.getChildCount());
        // Each button is a group, and child 1 of the second group is the view whose centre is the
        // release point.
        View second = ((ViewGroup) buttons.getChildAt(1)).getChildAt(1);
        int[] location = new int[2];
        second.getLocationOnScreen(location);
        // The detector's window starts below the status bar
        float statusBar = context.getResources().getDimension(R.dimen.status_bar_height);
        // Aims at the view's centre; getWidth() / 2 is integer division, so odd widths round down.
        float x = location[0] + second.getWidth() / 2;
        // Screen coordinates are turned into the detector window's own coordinates by removing the
        // status bar height.
        float y = location[1] + second.getHeight() / 2 - statusBar;
        move(detector, MotionEvent.ACTION_MOVE, x, y);
        move(detector, MotionEvent.ACTION_UP, x, y);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(NineCardsLauncherActivity.class.getName(), started.getComponent().getClassName());
        // Position 2 is where ids[2], the second button's collection, was created.
        assertEquals(2, started.getIntExtra("__start_collection__", -1));
        // The first broadcast recorded by the shadow application is expected to be the
        // go-to-collection action.
        assertEquals("com.fortysevendeg.ninecardslauncher.go_to_collection", shadowOf((Application) context).getBroadcastIntents().get(0).getAction());

        // A reload replaces the windows
        context.sendBroadcast(new Intent(TouchDetectorService.INTENT_FILTER_RELOAD));
        // Gives the service time to tear down and rebuild its windows before they are counted
        // again.
        Host.rest(1000);
        assertEquals(count, windows().size());

        // "Nothing" on the settings screen
        Intent settings = new Intent(context, NinePreferencesActivity.class);
        // Opens the preferences activity straight on the everywhere fragment, without the headers
        // list.
        settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NineCardEverywherePreferencesFragment.class.getName());
        settings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        NinePreferencesActivity activity = Host.start(NinePreferencesActivity.class, settings);
        Host.rest(1000);
        // row() finds the preference row that shows the "no use" title; clicking it selects
        // "Nothing".
        row(activity.getWindow().getDecorView(), context.getString(R.string.preferencesEverywhereNoUseTitle)).performClick();
        Host.rest(1000);
        // The detector is looked up again because the earlier reference may belong to a window
        // that was removed.
        detector = detector(windows());
        assertEquals(View.GONE, detector.getVisibility());
        // The gesture is still dispatched to the hidden detector, and the test expects no activity
        // to be started.
        swipeDown(detector, 30, 5);
        move(detector, MotionEvent.ACTION_UP, 30, 105);
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    /**
     * The settings icon's screen: a drag on the second row, released near its last icon, snaps to
     * that collection, names it and stores it as the second button.
     */
    @Test
    public void aDraggedGalleryChoosesTheButtonsCollection() {
        // Three collections are made so that the gallery has the app's icon plus three collection
        // icons.
        Context context = Host.context();
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = Host.collection(i, "C" + i, "APPS", null, "social");
        }
        Edit3ButtonsDetectorActivity activity = Host.start(Edit3ButtonsDetectorActivity.class, new Intent());
        Host.rest(1000);
        // The activity's content holds one group of rows; row 1 belongs to the second button, with
        // its label as child 0 and its gallery as child 1.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) rows.getChildAt(1);
        TextView label = (TextView) row.getChildAt(0);
        HorizontalIconsGalleryView gallery = (HorizontalIconsGalleryView) row.getChildAt(1);
        // Before any drag, the second button's label is expected to read C0.
        assertEquals("C0", label.getText().toString());

        // The app's icon, then one for each collection: the last one is C2
        int last = gallery.getChildAt(0).getWidth() - gallery.getWidth() - 20;
        // last is the largest scroll less 20 px (content width minus visible width minus 20); for
        // example, content 600 and gallery 400 give last 180. The drag starts 10 px from the right
        // edge and moves left 20 px per step, which scrolls toward the end.
        float x = gallery.getWidth() - 10;
        move(gallery, MotionEvent.ACTION_DOWN, x, 10);
        while (gallery.getScrollX() < last) {
            x -= 20;
            move(gallery, MotionEvent.ACTION_MOVE, x, 10);
        }
        // A last 2 px move, then a release at the same point, ends the drag near the last icon,
        // which the gallery is expected to snap to.
        move(gallery, MotionEvent.ACTION_MOVE, x - 2, 10);
        move(gallery, MotionEvent.ACTION_UP, x - 2, 10);
        // Runs the main looper's posted work for one second so the snap and its label update take
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("C2", label.getText().toString());
        // Only the second button changes; the first keeps the app icon set when preferences are
        // first created.
        assertEquals(ids[2], new TouchDetectorPreferences(context).getButtonSecond(context));
        assertEquals(TouchDetectorService.ICON_9CARDS, new TouchDetectorPreferences(context).getButtonFirst());
    }

    /**
     * The sidebar (the default): a swipe on the detector shows the sidebar of collections beside
     * its dimmed background; releasing off the bar opens nothing, releasing on the second row opens
     * the launcher on that collection.
     */
    @Test
    public void sidebarOpensTheCollectionOfTheRow() {
        // Two collections give the sidebar two rows; no preferences are set, so the default
        // sidebar mode applies.
        Context context = Host.context();
        for (int i = 0; i < 2; i++) {
            Host.collection(i, "C" + i, "APPS", null, "social");
        }
        Robolectric.buildService(TouchDetectorService.class).create().startCommand(0, 1);
        Host.rest(1000);
        List<View> windows = windows();
        ImageView detector = detector(windows);
        View background = null;
        LinearLayout sidebar = null;
        for (View view : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // The dimmed background and the sidebar both use right-top gravity and are told apart
            // by view class; the detector, also right-top, is an ImageView.
            if (view instanceof FrameLayout && params.gravity == (Gravity.RIGHT | Gravity.TOP)) {
                background = view;
            } else if (view instanceof LinearLayout && params.gravity == (Gravity.RIGHT | Gravity.TOP)) {
                sidebar = (LinearLayout) view;
            }
        }
        // The sidebar stays hidden until a swipe on the detector.
        assertEquals(View.GONE, sidebar.getVisibility());
        swipeDown(detector, 30, 5);
        Host.rest(1000);
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(2, sidebar.getChildCount());
        float statusBar = context.getResources().getDimension(R.dimen.status_bar_height);
        View second = sidebar.getChildAt(1);
        int[] location = new int[2];
        second.getLocationOnScreen(location);
        // The release height is the second row's centre in the detector window's coordinates, with
        // the status bar height removed as in the buttons test.
        float y = location[1] + second.getHeight() / 2 - statusBar;
        // Off the bar's width nothing is chosen
        move(detector, MotionEvent.ACTION_MOVE, background.getWidth() + 10, y);
        move(detector, MotionEvent.ACTION_UP, background.getWidth() + 10, y);
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        assertEquals(View.GONE, sidebar.getVisibility());

        swipeDown(detector, 30, 5);
        Host.rest(1000);
        // The row and its location are read again after the sidebar reopens, in case the layout
        // changed.
        second = sidebar.getChildAt(1);
        second.getLocationOnScreen(location);
        y = location[1] + second.getHeight() / 2 - statusBar;
        // x of 10 lies inside the bar, so the release picks the row under y.
        move(detector, MotionEvent.ACTION_MOVE, 10, y);
        move(detector, MotionEvent.ACTION_UP, 10, y);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(NineCardsLauncherActivity.class.getName(), started.getComponent().getClassName());
        // Collection 1 is the one created at position 1, shown in the second row.
        assertEquals(1, started.getIntExtra("__start_collection__", -1));
        assertEquals(View.GONE, sidebar.getVisibility());
        assertEquals(View.GONE, background.getVisibility());
    }

    /**
     * The broadcasts the service reacts to: the settings' active flag hides and shows the
     * detector, the position dialog shows and hides its preview, and a headset plug is forwarded
     * as the app's own headset broadcast.
     */
    @Test
    public void broadcastsDriveTheDetectorAndForwardTheHeadset() {
        // Only the default service is started here, without collections, because only the
        // broadcast receivers are tested.
        Context context = Host.context();
        Robolectric.buildService(TouchDetectorService.class).create().startCommand(0, 1);
        Host.rest(1000);
        ImageView detector = detector(windows());
        // The position preview is the ImageView whose background is a solid red ColorDrawable.
        ImageView preview = null;
        for (View view : windows()) {
            if (view instanceof ImageView && view.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) view.getBackground()).getColor() == Color.RED) {
                preview = (ImageView) view;
            }
        }
        Intent active = new Intent(TouchDetectorService.INTENT_FILTER_TOUCH_DETECTOR_ACTIVE);
        // The awesomeWakeUp extra controls the detector: false hides it and true shows it again.
        active.putExtra("awesomeWakeUp", false);
        context.sendBroadcast(active);
        Host.rest(500);
        assertEquals(View.GONE, detector.getVisibility());
        active.putExtra("awesomeWakeUp", true);
        context.sendBroadcast(active);
        Host.rest(500);
        assertEquals(View.VISIBLE, detector.getVisibility());

        // The preview is hidden until a show action arrives.
        assertEquals(View.GONE, preview.getVisibility());
        Intent position = new Intent(TouchDetectorService.INTENT_FILTER_ACTION_TOUCH_DETECTOR_POSITION);
        position.putExtra("action", "show");
        // Showing on the left side gives right-to-left gravity of LEFT | TOP, the size extra
        // becomes the window height and verticalPosition becomes its y offset.
        position.putExtra("position", TouchDetectorService.POSITION_LEFT_SIDE);
        position.putExtra("size", 200);
        position.putExtra("verticalPosition", 300);
        context.sendBroadcast(position);
        Host.rest(500);
        assertEquals(View.VISIBLE, preview.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) preview.getLayoutParams();
        assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);
        assertEquals(200, params.height);
        assertEquals(300, params.y);
        position.putExtra("action", "hide");
        context.sendBroadcast(position);
        Host.rest(500);
        assertEquals(View.GONE, preview.getVisibility());

        // A plug with state 1 is expected to be sent on as the app's own broadcast, with its state
        // copied.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        plug.putExtra("state", 1);
        context.sendBroadcast(plug);
        Host.rest(500);
        Intent forwarded = null;
        // Every recorded broadcast is scanned and the last one with the app's action is kept.
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if ("com.fortysevendeg.ninecardslauncher.headser_plug".equals(intent.getAction())) {
                forwarded = intent;
            }
        }
        assertEquals(1, forwarded.getIntExtra("state", 0));
    }

    /**
     * Takes a copy of the views the shadow window manager holds at this moment, so windows added
     * later need another call.
     */
    private List<View> windows() {
        WindowManager windowManager = (WindowManager) Host.context().getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
    }

    /**
     * The touch detector: at the top right corner by default.
     */
    private ImageView detector(List<View> windows) {
        // Returns the first ImageView in a right-top window, or null when there is none.
        for (View view : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (view instanceof ImageView && params.gravity == (Gravity.RIGHT | Gravity.TOP)) {
                return (ImageView) view;
            }
        }
        return null;
    }

    /**
     * Searches depth first, children before their parent, so the deepest view with id root whose
     * texts include the title is returned; only groups can match.
     */
    private View row(View view, String title) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
            if (view.getId() == R.id.root) {
                List<String> texts = new ArrayList<String>();
                Host.texts(view, texts);
                if (texts.contains(title)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Leaves the gesture open, with no ACTION_UP, so that the caller's next move or release
     * continues it.
     */
    private void swipeDown(View detector, float x, float y) {
        move(detector, MotionEvent.ACTION_DOWN, x, y);
        move(detector, MotionEvent.ACTION_MOVE, x, y + 100);
    }

    /**
     * Down time and event time are both now and the meta state is 0; the event is recycled once
     * dispatch returns.
     */
    private void move(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
