/*
 * Runs as a sticky background service that keeps small always-on-top overlay windows at a screen
 * edge or corner and turns a drag that starts on them into a quick launcher menu. On each start,
 * load() reads the stored position, size and menu type, measures the screen, and removes and
 * re-adds every overlay window through the WindowManager. A drag past the touch slop on the
 * detector strip enlarges that strip and builds either a vertical sidebar of collections or a
 * three-button panel. Each move highlights the icon under the finger, and on release the service
 * opens the launcher, the Google search app, a settings activity or a chosen collection. A second
 * strip at the bottom, built only when the device reports a permanent menu key, opens the launcher
 * after an upward drag. Broadcasts change these settings at run time, and an alarm re-armed every
 * two minutes restarts the service if its process goes away.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.Edit3ButtonsDetectorActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.components.BackgroundCollectionDrawable;
import com.fortysevendeg.ninecardslauncher.components.HomeTouchDetectorBackgroundView;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsEverywhereType;

import java.util.List;

/**
 * State is kept in plain fields that the touch listeners, the broadcast receiver and the lifecycle
 * callbacks all read and write on the main thread. Every overlay window belongs to this service
 * and goes through windowManager, and each one is removed before load() creates its replacement.
 */
public class TouchDetectorService extends Service {

    /**
     * Broadcast action with the optional extras awesomeWakeUp, awesomeWakeUpType,
     * homeLauncherWakeUp and hapticFeedback; each key that is present overrides its setting
     * without rebuilding any window.
     */
    public static final String INTENT_FILTER_TOUCH_DETECTOR_ACTIVE = "com.fortysevendeg.ninecardslauncher.touch_detector_active";

    /**
     * Broadcast action whose action extra is show or hide, used to preview a detector placement as
     * a red overlay.
     */
    public static final String INTENT_FILTER_ACTION_TOUCH_DETECTOR_POSITION = "com.fortysevendeg.ninecardslauncher.action_touch_detector_position";

    /**
     * Broadcast action that runs a full load(), tearing down and recreating every overlay window.
     */
    public static final String INTENT_FILTER_RELOAD = "com.fortysevendeg.ninecardslauncher.reload";

    /**
     * Semi-transparent black behind the sidebar; the same value is parsed again for the label text
     * shadows.
     */
    public static final String COLOR_ALPHA_BACKGROUND = "#aa000000";

    /**
     * Set as screenBrightness on the sidebar backdrop and the three-button window; a value between
     * 0 and 1 overrides the screen brightness while such a window is shown.
     */
    public static final float SCREEN_BRIGHTNESS = 0.7f;

    /**
     * Used as dimAmount on the same two windows, both of which set FLAG_DIM_BEHIND so the dim
     * takes effect.
     */
    public static final float DIM_AMOUNT = 0.7f;

    /**
     * Sentinel that detected3ButtonsViewSelected returns for the settings icon. It lies outside
     * the child index range, so select3ButtonsIcon stores it in iconSelected but animates nothing
     * for it.
     */
    public static final int ICON_SETTINGS = 100;

    /**
     * Button ids stored in ViewHolder3Buttons.collectionId in place of a collection id; any other
     * id is looked up as a collection.
     */
    public static final int ICON_9CARDS = 1001;

    public static final int ICON_GOOGLE = 1002;

    /**
     * Label sizes passed to TextView.setTextSize(float), which reads them as scaled pixels.
     */
    public static final int FONT_SIZE_3BUTTONS_TOOL_TIP = 22;

    private static final int FONT_SIZE_SIDEBAR_TOOL_TIP = 24;

    /**
     * touchState stays REST until a drag passes the slop, then stays SCROLLING until the gesture
     * ends; both touch listeners share it.
     */
    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Stored position codes: two sides that take a vertical offset, and two top corners along the
     * status bar. The corner codes switch launch detection to vertical drags, and the right-hand
     * codes put the sidebar on the right.
     */
    public static final int POSITION_LEFT_SIDE = 3;

    public static final int POSITION_RIGHT_SIDE = 2;

    public static final int POSITION_TOP_LEFT_CORNER = 1;

    public static final int POSITION_TOP_RIGHT_CORNER = 0;

    /**
     * Red preview of a detector placement, shown only through the position broadcast.
     */
    private ImageView touchDetectorPosition;

    /**
     * Edge or corner strip that receives the sidebar or three-button gesture; while a drag is in
     * progress its layout is swapped for the expanded params.
     */
    private ImageView touchDetector;

    /**
     * Bottom strip for the drag-up gesture; it stays null when no permanent menu key is reported,
     * so each use checks for null.
     */
    private ImageView touchDetectorHome;

    /**
     * Vertical column of collection rows; each child is a LinearLayout tagged with a
     * ViewHolderSidebar.
     */
    private LinearLayout iconsSideBar;

    /**
     * Dimmed backdrop window, exactly widthSideBarBackground wide, drawn at the same edge as the
     * sidebar.
     */
    private FrameLayout iconsSideBackground;

    /**
     * Centered column of the three button items, each tagged with a ViewHolder3Buttons.
     */
    private LinearLayout icons3Buttons;

    private ImageView setting3Buttons;

    /**
     * Background shown during the home drag; its active flag decides whether release opens the
     * launcher.
     */
    private HomeTouchDetectorBackgroundView homeTouchDetectorBackgroundView;

    private WindowManager windowManager;

    /**
     * True for the right side and the top right corner; it mirrors sidebar gravity, row order and
     * the direction the labels slide.
     */
    private boolean rightBar;

    /**
     * Whether the edge detector reacts. It is set from the menu type in load() and from
     * broadcasts, and it also toggles the detector's visibility.
     */
    private boolean awesomeWakeUp;

    private boolean homeLauncherWakeUp;

    /**
     * When true, the start of either gesture triggers a 10 ms vibration.
     */
    private boolean hapticFeedback;

    /**
     * True for the two corner positions, where the launch drag must be mostly vertical instead of
     * mostly horizontal.
     */
    private boolean verticalMovementForLaunch;

    /**
     * Pixel sizes read from dimension resources in load(); getDimension returns pixels for the
     * current density.
     */
    private float sizeSidebarIcon;

    private float size3ButtonsLayout;

    private float size3ButtonsIcon;

    private int radius;

    private int padding;

    private int margin3ButtonsIcons;

    /**
     * Status bar height as a float, used for sidebar hit tests and row capacity; heightStatusBar
     * holds the same resource truncated to int for window sizes.
     */
    private float statusBar;

    /**
     * Sidebar width: the icon, plus its left and right margins, plus the column's left and right
     * padding, which gives icon + 4 * padding.
     */
    private int widthSideBarBackground;

    private int height;

    private int width;

    private int heightStatusBar;

    private int durationDefault;

    /**
     * Index of the highlighted child, ICON_SETTINGS, or -1 for none; launchNineCards reads it on
     * release.
     */
    private int iconSelected = -1;

    private int touchState = TOUCH_STATE_REST;

    /**
     * Paging touch slop in pixels; a drag must move farther than this before a gesture starts.
     */
    private int touchSlop;

    /**
     * Down position of the current gesture, shared by both touch listeners.
     */
    private float lastMotionX, lastMotionY;

    /**
     * Which menu the edge gesture shows; with NONE, load() hides the detector through
     * setAwesomeWakeUp.
     */
    private NineCardsEverywhereType typeMenu = NineCardsEverywhereType.SIDEBAR;

    private TouchDetectorPreferences touchDetectorPreferences;

    private WindowManager.LayoutParams paramsTouchDetectorHome;

    /**
     * Handles the settings, reload, position-preview and headset broadcasts; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiverSettings = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (INTENT_FILTER_TOUCH_DETECTOR_ACTIVE.equals(action)) {
                // Preferences are re-read first, so later detector layouts use the saved position,
                // size and offset.
                touchDetectorPreferences.reload(getBaseContext());
                // Each extra is applied only when present, so a sender can change one setting and
                // leave the others as they are.
                if (intent.getExtras().containsKey("awesomeWakeUp")) {
                    setAwesomeWakeUp(intent.getBooleanExtra("awesomeWakeUp", true));
                }
                if (intent.getExtras().containsKey("awesomeWakeUpType")) {
                    // Only typeMenu changes here and no window is rebuilt; the next show() builds
                    // the menu for the new type.
                    typeMenu = NineCardsEverywhereType
                            .convert(intent.getStringExtra("awesomeWakeUpType"));
                    Log.d("9CardsEverywhere", typeMenu.name()
                            + " loaded in TouchDetector Service (Broadcast - " + action + ")");
                }
                if (intent.getExtras().containsKey("homeLauncherWakeUp")) {
                    setHomeLauncherWakeUp(intent.getBooleanExtra("homeLauncherWakeUp", true));
                }
                if (intent.getExtras().containsKey("hapticFeedback")) {
                    hapticFeedback = intent.getBooleanExtra("hapticFeedback", true);
                }
            } else if (INTENT_FILTER_RELOAD.equals(action)) {
                load();
            } else if (INTENT_FILTER_ACTION_TOUCH_DETECTOR_POSITION.equals(action)) {
                if (intent.getExtras().containsKey("action")) {
                    String actionTouchPosition = intent.getStringExtra("action");
                    // A show request needs all three extras; if any one is missing, the request is
                    // ignored.
                    if (actionTouchPosition.equals("show")) {
                        if (intent.getExtras().containsKey("position") && intent
                                .getExtras().containsKey("size") && intent.getExtras()
                                .containsKey("verticalPosition")) {
                            showTouchDetectorPosition(intent.getIntExtra("position", 0),
                                    intent.getIntExtra("size", 0),
                                    intent.getIntExtra("verticalPosition", 0));
                        }
                    } else if (actionTouchPosition.equals("hide")) {
                        hideTouchDetectorPosition();
                    }
                }
            } else if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                // Headset plug events are passed on under an app-specific action, carrying the
                // same state extra, or 0 when it is absent.
                Intent intentHeadset = new Intent("com.fortysevendeg.ninecardslauncher.headser_plug");
                intentHeadset.putExtra("state", intent.getIntExtra("state", 0));
                sendBroadcast(intentHeadset);
            }
        }
    };

    /**
     * Edge gesture state machine. DOWN records the start point. MOVE either starts the gesture
     * once past the slop or, while scrolling, highlights the icon under the finger. UP launches
     * the highlighted target. Returning true for every event keeps the gesture stream coming to
     * this view, even while the feature is off.
     */
    private OnTouchListener onTouchListenerSideBar = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (awesomeWakeUp) {
                final int action = MotionEventCompat.getActionMasked(event);
                final float x = event.getX();
                final float y = event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        lastMotionX = x;
                        lastMotionY = y;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        if (touchState == TOUCH_STATE_SCROLLING) {
                            // Moves inside the status bar band are ignored, and the current
                            // highlight stays as it is.
                            if (y > statusBar) {
                                // For the sidebar, a finger at or left of x = 0, or past the
                                // sidebar width, clears the highlight; with a 208 px sidebar, x =
                                // 250 selects -1.
                                if (typeMenu.equals(NineCardsEverywhereType.SIDEBAR)
                                        && (x <= 0 || x > widthSideBarBackground)) {
                                    selectIcon(-1);
                                } else {
                                    // The status bar height is added to y before it is compared
                                    // with the on-screen rectangles from getLocationOnScreen; x is
                                    // used unchanged.
                                    selectIcon(detectedViewSelected((int) x, (int) (statusBar + y)));
                                }
                            }
                        } else if (isStartingMovement(x, y)) {
                            if (hapticFeedback) {
                                Vibrator vibrator = (Vibrator) getSystemService("vibrator");
                                vibrator.vibrate(10);
                            }
                            // Cleared before show(), so a highlight left over from an earlier
                            // gesture cannot be launched.
                            iconSelected = -1;
                            show();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A target is launched only if the drag had started; a plain tap just
                        // resets.
                        if (touchState == TOUCH_STATE_SCROLLING) {
                            launchNineCards();
                        }
                        reset();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        reset();
                        break;

                    // Any other masked action, such as a second pointer going down, also ends the
                    // gesture.
                    default:
                        reset();
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Bottom strip gesture. Only a mostly vertical drag past the slop shows the background view,
     * and the launcher opens if the finger is released while that view is active.
     */
    private OnTouchListener onTouchListenerHome = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (homeLauncherWakeUp) {
                final int action = MotionEventCompat.getActionMasked(event);
                final float x = event.getX();
                final float y = event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        lastMotionX = x;
                        lastMotionY = y;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        if (touchState == TOUCH_STATE_SCROLLING) {
                            // The threshold is half the screen width minus the icon padding. y is
                            // measured from the thin strip's top, so upward drags give negative
                            // values, hence Math.abs. With width 1080 and icon padding 40, h =
                            // 500, and the view turns active once the finger is more than 500 px
                            // away.
                            int h = width / 2 - homeTouchDetectorBackgroundView.getIconPadding();
                            homeTouchDetectorBackgroundView.setActive(Math.abs(y) > h);
                        } else if (isStartingYMovement(x, y)) {
                            if (hapticFeedback) {
                                Vibrator vibrator = (Vibrator) getSystemService("vibrator");
                                vibrator.vibrate(10);
                            }
                            homeTouchDetectorBackgroundView.setVisibility(View.VISIBLE);
                            // Starts inactive, so a release right after the slop is crossed
                            // launches nothing.
                            homeTouchDetectorBackgroundView.setActive(false);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (touchState == TOUCH_STATE_SCROLLING && homeTouchDetectorBackgroundView
                                .isActive()) {
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // non-activity context such as this service.
                            Intent intent9Cards = new Intent(getApplicationContext(),
                                    NineCardsLauncherActivity.class);
                            intent9Cards.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent9Cards);
                        }
                        // Reset is done inline rather than through reset(), because this gesture
                        // uses neither the sidebar nor the button menu.
                        touchState = TOUCH_STATE_REST;
                        homeTouchDetectorBackgroundView.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        touchState = TOUCH_STATE_REST;
                        homeTouchDetectorBackgroundView.setVisibility(View.GONE);
                        break;

                    default:
                        touchState = TOUCH_STATE_REST;
                        homeTouchDetectorBackgroundView.setVisibility(View.GONE);
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Start test for the home strip. It returns true once vertical travel exceeds touchSlop and is
     * larger than horizontal travel, and on success it also sets SCROLLING. With a slop of 16, dx
     * 5 and dy 20 start the gesture; dx 25 and dy 20 do not.
     */
    private boolean isStartingYMovement(float x, float y) {
        final int xDiff = (int) Math.abs(x - lastMotionX);
        final int yDiff = (int) Math.abs(y - lastMotionY);

        final boolean ySlopped = yDiff > touchSlop;
        final boolean handled = ySlopped && yDiff > xDiff;
        if (handled) {
            touchState = TOUCH_STATE_SCROLLING;
        }
        return handled;
    }

    /**
     * Start test for the edge strip. Corner positions need a mostly vertical drag and side
     * positions a mostly horizontal one, in each case past touchSlop. On success it sets SCROLLING
     * and enlarges the detector window, so later MOVE events keep arriving across the menu area.
     * With a slop of 16 on a side, dx 20 and dy 5 start the gesture; dx 20 and dy 25 do not.
     */
    private boolean isStartingMovement(float x, float y) {
        final int xDiff = (int) Math.abs(x - lastMotionX);
        final int yDiff = (int) Math.abs(y - lastMotionY);

        final boolean xMoved = xDiff > touchSlop;
        final boolean yMoved = yDiff > touchSlop;

        boolean handled = (verticalMovementForLaunch && yMoved && yDiff > xDiff)
                || (!verticalMovementForLaunch && xMoved && xDiff > yDiff);
        if (handled) {
            touchState = TOUCH_STATE_SCROLLING;
            // The expanded size depends on typeMenu: the sidebar's column for SIDEBAR, or the
            // whole screen for THREE_BUTTONS.
            windowManager.updateViewLayout(touchDetector, getParamsTouchDetectorExpanded());
        }
        return handled;
    }

    /**
     * Stores the flag and, if the detector window exists, shows or hides it to match; it can be
     * called before load(), while the view is still null.
     */
    public void setAwesomeWakeUp(boolean awesomeWakeUp) {
        this.awesomeWakeUp = awesomeWakeUp;
        if (touchDetector != null) {
            touchDetector.setVisibility(awesomeWakeUp ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same pattern for the home strip, which stays null when it was never created.
     */
    public void setHomeLauncherWakeUp(boolean homeLauncherWakeUp) {
        this.homeLauncherWakeUp = homeLauncherWakeUp;
        if (touchDetectorHome != null) {
            touchDetectorHome.setVisibility(homeLauncherWakeUp ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binding is not offered; returning null gives bindService callers no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("TouchDetectorService", "onBind ->  intent : " + (intent != null
                ? intent.getAction() : null));
        return null;
    }

    /**
     * Runs on every startService call, including the alarm restarts, and rebuilds all windows
     * through load() each time. START_STICKY asks the system to recreate the service after it is
     * killed, which can deliver a null intent, hence the null checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TouchDetectorService", "onStartCommand ->  intent : " + (intent != null
                ? intent.getAction() : null) + " | flags -> " + flags + " startId -> " + startId);
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED",
                false)) {
            Log.d("TouchDetectorService", "onStartCommand after ALARM_RESTART_SERVICE_DIED");
        }
        // A fresh preferences object is made on each start, and typeMenu is reset to the stored
        // value, replacing any value received by broadcast.
        touchDetectorPreferences = new TouchDetectorPreferences(getBaseContext());
        typeMenu = touchDetectorPreferences.getEverywhereType();
        Log.d("9CardsEverywhere",
                typeMenu.name() + " loaded in TouchDetector Service (onStartCommand)");
        load();
        return START_STICKY;
    }

    /**
     * Keeps a restart alarm pending on API 19 and above. The handler sets a one-shot alarm five
     * minutes ahead and repeats every two minutes. The PendingIntent is equal each time, so each
     * set replaces the earlier alarm, and the alarm keeps being pushed back while the process
     * lives. If the process dies, the last alarm starts the service within five minutes with
     * ALARM_RESTART_SERVICE_DIED set.
     */
    private void ensureServiceStaysRunning() {
        if (Build.VERSION.SDK_INT >= 19) {
            final Intent restartIntent = new Intent(this, TouchDetectorService.class);
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            final AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Created on the main thread during onCreate, so its messages run on the main looper.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    PendingIntent pintent = PendingIntent
                            .getService(getApplicationContext(), 0, restartIntent, 0);
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock
                            .elapsedRealtime() + 1000 * 60 * 5, pintent);
                    sendEmptyMessageDelayed(0, 1000 * 60 * 2);
                }
            };
            // A delay of zero arms the first alarm at once.
            handler.sendEmptyMessageDelayed(0, 0);
        }
    }

    @Override
    public void onCreate() {
        Log.d("TouchDetectorService", "onCreate");
        // The slop and the receiver are set up once per service instance; the windows are built
        // later, in onStartCommand through load().
        final ViewConfiguration configuration = ViewConfiguration.get(getBaseContext());
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

        IntentFilter filter = new IntentFilter();
        filter = new IntentFilter();
        filter.addAction(INTENT_FILTER_TOUCH_DETECTOR_ACTIVE);
        filter.addAction(INTENT_FILTER_ACTION_TOUCH_DETECTOR_POSITION);
        filter.addAction(INTENT_FILTER_RELOAD);
        filter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(broadcastReceiverSettings, filter);
        ensureServiceStaysRunning();
        AppUtils.startCrashlytics(this);
        super.onCreate();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("TouchDetectorService", "onTrimMemory ->  level : " + level);
        // Any trim level drops the menu's child views; show() rebuilds them on the next gesture.
        destroyMenu();
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        Log.d("TouchDetectorService", "onDestroy");
        super.onDestroy();
        // Each window that was created is removed. The home views are null when the home strip was
        // never built.
        unregisterReceiver(broadcastReceiverSettings);

        if (iconsSideBackground != null) {
            windowManager.removeView(iconsSideBackground);
        }
        if (touchDetectorPosition != null) {
            windowManager.removeView(touchDetectorPosition);
        }
        if (touchDetector != null) {
            windowManager.removeView(touchDetector);
        }
        if (iconsSideBar != null) {
            windowManager.removeView(iconsSideBar);
        }
        if (touchDetectorHome != null) {
            windowManager.removeView(touchDetectorHome);
        }
        if (homeTouchDetectorBackgroundView != null) {
            windowManager.removeView(homeTouchDetectorBackgroundView);
        }
        if (icons3Buttons != null) {
            windowManager.removeView(icons3Buttons);
        }
        if (setting3Buttons != null) {
            windowManager.removeView(setting3Buttons);
        }
    }

    /**
     * Looks up a drawable id by name in this package. getIdentifier returns 0 when no such
     * resource exists, and callers treat that as missing through their res > 0 checks.
     */
    public int getDrawableResource(String resourceName) {
        return getResources().getIdentifier(resourceName, "drawable", getPackageName());
    }

    /**
     * Starts the service from any context; a SecurityException is logged to Crashlytics instead of
     * being thrown.
     */
    public static void launchIfIsNecessary(Context context) {
        Log.d("TouchDetectorService", "launchIfIsNecessary context -> " + context);
        try {
            context.startService(new Intent(context.getApplicationContext(),
                    TouchDetectorService.class));
        } catch (SecurityException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Rebuilds all overlay state from scratch. It re-reads preferences, derives the orientation
     * flags, measures the display and reads the dimensions. It then removes the existing windows
     * and adds every window again, each hidden except the detector strips.
     */
    private void load() {
        touchDetectorPreferences.reload(getBaseContext());

        int position = touchDetectorPreferences.getPosition();
        // POSITION_TOP_RIGHT_CORNER (0) gives vertical launch and a right bar; POSITION_LEFT_SIDE
        // (3) gives horizontal launch and a left bar.
        verticalMovementForLaunch = position == POSITION_TOP_LEFT_CORNER
                || position == POSITION_TOP_RIGHT_CORNER;
        rightBar = position == POSITION_RIGHT_SIDE || position == POSITION_TOP_RIGHT_CORNER;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display.getSize exists from API 13; older devices use getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        sizeSidebarIcon = getResources().getDimension(R.dimen.size_sidebar_icon);
        size3ButtonsLayout = getResources().getDimension(R.dimen.size_3buttons_layout);
        size3ButtonsIcon = getResources().getDimension(R.dimen.size_3buttons_icon);
        statusBar = getResources().getDimension(R.dimen.status_bar_height);
        durationDefault = getResources().getInteger(R.integer.duration_default);
        // Half the card corner radius, truncated to int, for the sidebar icon backgrounds.
        radius = (int) (getResources().getDimension(R.dimen.radius_card) / 2);
        padding = (int) getResources().getDimension(R.dimen.margin_default);
        margin3ButtonsIcons = (int) getResources().getDimension(R.dimen.margin_3buttons_icon);
        heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);

        //Remove current Views
        if (iconsSideBackground != null) {
            // Immediate removal detaches each old window synchronously, before its replacement is
            // added below.
            windowManager.removeViewImmediate(iconsSideBackground);
        }
        if (touchDetectorPosition != null) {
            windowManager.removeViewImmediate(touchDetectorPosition);
        }
        if (touchDetector != null) {
            windowManager.removeViewImmediate(touchDetector);
        }
        if (iconsSideBar != null) {
            windowManager.removeViewImmediate(iconsSideBar);
        }
        if (touchDetectorHome != null) {
            windowManager.removeViewImmediate(touchDetectorHome);
        }
        if (homeTouchDetectorBackgroundView != null) {
            windowManager.removeViewImmediate(homeTouchDetectorBackgroundView);
        }
        if (icons3Buttons != null) {
            windowManager.removeViewImmediate(icons3Buttons);
        }
        if (setting3Buttons != null) {
            windowManager.removeViewImmediate(setting3Buttons);
        }

        // An icon of 144 px and padding of 16 px give 144 + 64 = 208 px.
        widthSideBarBackground = (int) (sizeSidebarIcon + padding * 4);
        // TYPE_SYSTEM_ERROR windows sit above ordinary app windows. FLAG_DIM_BEHIND dims what lies
        // behind by DIM_AMOUNT while the backdrop is visible.
        WindowManager.LayoutParams paramsBackground = new WindowManager.LayoutParams(
                widthSideBarBackground, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        if (rightBar) {
            paramsBackground.gravity = Gravity.RIGHT | Gravity.TOP;
        } else {
            paramsBackground.gravity = Gravity.LEFT | Gravity.TOP;
        }
        paramsBackground.dimAmount = DIM_AMOUNT;
        paramsBackground.screenBrightness = SCREEN_BRIGHTNESS;

        iconsSideBackground = new FrameLayout(getBaseContext());
        iconsSideBackground.setVisibility(View.GONE);
        iconsSideBackground.setBackgroundColor(Color.parseColor(COLOR_ALPHA_BACKGROUND));
        windowManager.addView(iconsSideBackground, paramsBackground);

        iconsSideBar = new LinearLayout(getBaseContext());
        iconsSideBar.setPadding(padding, 0, padding, 0);
        iconsSideBar.setOrientation(LinearLayout.VERTICAL);
        iconsSideBar.setVisibility(View.GONE);
        // Full screen, with rows pushed against the chosen edge by the gravity below.
        WindowManager.LayoutParams paramsIconsSidebar = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.TRANSLUCENT);
        if (rightBar) {
            paramsIconsSidebar.gravity = Gravity.RIGHT | Gravity.TOP;
        } else {
            paramsIconsSidebar.gravity = Gravity.LEFT | Gravity.TOP;
        }
        windowManager.addView(iconsSideBar, paramsIconsSidebar);

        icons3Buttons = new LinearLayout(getBaseContext());
        icons3Buttons.setOrientation(LinearLayout.VERTICAL);
        icons3Buttons.setVisibility(View.GONE);
        // Wraps its three items and sits centered on screen.
        WindowManager.LayoutParams paramsIcons3Buttons = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
        paramsIcons3Buttons.dimAmount = DIM_AMOUNT;
        paramsIcons3Buttons.screenBrightness = SCREEN_BRIGHTNESS;
        paramsIcons3Buttons.gravity = Gravity.CENTER;
        windowManager.addView(icons3Buttons, paramsIcons3Buttons);

        setting3Buttons = new ImageView(getBaseContext());
        setting3Buttons.setVisibility(View.GONE);
        setting3Buttons.setPadding(padding, padding, padding, padding);
        setting3Buttons.setImageResource(R.drawable.light_icon_options_everywhere);
        WindowManager.LayoutParams paramsSettings3Buttons = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                0, PixelFormat.TRANSLUCENT);
        // The settings icon sits in the bottom-right corner, apart from the centered buttons;
        // detected3ButtonsViewSelected tests it after the buttons.
        paramsSettings3Buttons.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        windowManager.addView(setting3Buttons, paramsSettings3Buttons);

        // TouchDetectorPosition
        touchDetectorPosition = new ImageView(getBaseContext());
        // Hidden until the position broadcast asks for a preview.
        touchDetectorPosition.setVisibility(View.GONE);
        touchDetectorPosition.setBackgroundColor(Color.RED);
        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let touches outside this window pass to the
        // windows behind it.
        WindowManager.LayoutParams paramsTouchDetectorPosition = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        windowManager.addView(touchDetectorPosition, paramsTouchDetectorPosition);

        // TouchDetector
        touchDetector = new ImageView(getBaseContext());
        // Added at the stored placement; setAwesomeWakeUp, near the end of this method, sets its
        // visibility.
        touchDetector.setOnTouchListener(onTouchListenerSideBar);
        windowManager.addView(touchDetector, getParamsTouchDetectorPreferences());

        // hasPermanentMenuKey is only queried from API 14; on older versions the value stays
        // false.
        boolean hasPermanentMenuKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasPermanentMenuKey = ViewConfiguration.get(getBaseContext())
                    .hasPermanentMenuKey();
        }
        boolean hasHomeIntegration = !hasPermanentMenuKey;

        // The home strip and its background are created only when hasPermanentMenuKey is true.
        if (!hasHomeIntegration) {
            // TouchDetector Home
            touchDetectorHome = new ImageView(getBaseContext());
            // Half the status bar height tall and full width, pinned to the bottom of the screen.
            touchDetectorHome.setOnTouchListener(onTouchListenerHome);
            this.paramsTouchDetectorHome = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, heightStatusBar / 2,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            this.paramsTouchDetectorHome.gravity = Gravity.BOTTOM;
            windowManager.addView(touchDetectorHome, paramsTouchDetectorHome);

            // TouchDetector Home Background
            homeTouchDetectorBackgroundView = new HomeTouchDetectorBackgroundView(getBaseContext());
            homeTouchDetectorBackgroundView.setVisibility(View.GONE);
            // As wide as the screen and as tall as the width plus the icon padding, pinned to the
            // bottom.
            WindowManager.LayoutParams paramsTouchDetectorBackground = new WindowManager.LayoutParams(
                    width, width + homeTouchDetectorBackgroundView.getIconPadding(),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.TRANSLUCENT);
            paramsTouchDetectorBackground.gravity = Gravity.BOTTOM;
            windowManager.addView(homeTouchDetectorBackgroundView, paramsTouchDetectorBackground);
        }

        // Preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The edge detector is enabled for every menu type except NONE. The home strip and haptics
        // come from the default shared preferences and default to true.
        setAwesomeWakeUp(!typeMenu.equals(NineCardsEverywhereType.NONE));
        setHomeLauncherWakeUp(preferences.getBoolean("homeLauncherWakeUp", true));
        hapticFeedback = preferences.getBoolean("hapticFeedback", true);
    }

    /**
     * Builds the child views for the current type; for any other type nothing is built.
     */
    private void createMenu() {
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            createSidebar();
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            createMenu3Buttons();
        }
    }

    /**
     * Clears only the children of the container that matches typeMenu; the container window itself
     * stays attached.
     */
    private void destroyMenu() {
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            if (iconsSideBar != null) {
                iconsSideBar.removeAllViews();
            }
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            if (icons3Buttons != null) {
                icons3Buttons.removeAllViews();
            }
        }
    }

    /**
     * Returns a child index, ICON_SETTINGS, or -1 when nothing is hit or the type has no menu.
     */
    private int detectedViewSelected(int x, int y) {
        int out = -1;
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            out = detectedSidebarViewSelected(x, y);
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            out = detected3ButtonsViewSelected(x, y);
        }
        return out;
    }

    private void selectIcon(int position) {
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            selectSidebarIcon(position);
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            select3ButtonsIcon(position);
        }
    }

    /**
     * createMenu always rebuilds, so each gesture shows the current collections and button
     * settings.
     */
    private void show() {
        createMenu();
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            showSidebar();
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            show3Buttons();
        }
    }

    private void reset() {
        // destroyMenu runs first, so the per-type reset then restores visibility and detector size
        // over an empty container.
        destroyMenu();
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            resetSidebar();
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            reset3Buttons();
        }
    }

    private void launchNineCards() {
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            launchNineCardsFromSidebar();
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            launchNineCardsFrom3Buttons();
        }
    }

    /**********************/
    /* 9Cards Everywhere 3Buttons */
    /**********************/

    private void createMenu3Buttons() {
        // Re-reads preferences and adds three items in order, so child indexes 0, 1 and 2 are the
        // first, second and third buttons.
        touchDetectorPreferences.reload(getBaseContext());
        icons3Buttons.removeAllViews();
        int buttonId = touchDetectorPreferences.getButtonFirst();
        create3ButtonsItem(buttonId);
        buttonId = touchDetectorPreferences.getButtonSecond(getBaseContext());
        create3ButtonsItem(buttonId);
        buttonId = touchDetectorPreferences.getButtonThird(getBaseContext());
        create3ButtonsItem(buttonId);
    }

    /**
     * Resolves an icon and label for a button id. The two fixed ids use fixed resources, any other
     * id loads the collection, and a missing collection falls back to the launcher icon and the
     * app name.
     */
    private void create3ButtonsItem(int collectionId) {
        String attrIcon = null;
        String name = null;
        int resIcon;
        if (collectionId == ICON_9CARDS) {
            resIcon = R.drawable.light_icon_9cards;
            name = getString(R.string.appName);
        } else if (collectionId == ICON_GOOGLE) {
            resIcon = R.drawable.light_icon_google_now;
            name = getString(R.string.googleSearch);
        } else {
            final CollectionEntity collection = CollectionEntity
                    .get(getContentResolver(), collectionId);
            if (collection != null) {
                attrIcon = Icons.getCollectionAttr(collection.getIcon());
                // resIcon is 0 when no light_ drawable exists for the attribute; that case falls
                // back to the free collection icon below.
                resIcon = getDrawableResource("light_" + attrIcon);
                name = collection.getName();
            } else {
                resIcon = R.drawable.light_icon_9cards;
                name = getString(R.string.appName);
            }
        }

        // The label sits above the icon. It starts INVISIBLE rather than GONE, so it keeps its
        // space and the items do not shift when it appears.
        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayout.bottomMargin = margin3ButtonsIcons;
        LinearLayout linearLayout = new LinearLayout(getBaseContext());
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewHolder3Buttons viewHolder = new ViewHolder3Buttons();
        viewHolder.collectionId = collectionId;
        LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams((int) size3ButtonsIcon,
                (int) size3ButtonsIcon);
        paramsIcon.setMargins(padding, padding, padding, padding);
        viewHolder.icon = new ImageView(getBaseContext());
        viewHolder.icon.setScaleType(ScaleType.CENTER_INSIDE);
        viewHolder.icon.setBackgroundResource(R.drawable.light_background_icon_3buttons);
        Drawable drawable;
        if (resIcon > 0) {
            // mutate gives this item its own drawable state, so setAlpha does not change other
            // users of the same resource.
            drawable = getResources().getDrawable(resIcon).getCurrent().mutate();
        } else {
            drawable = getResources().getDrawable(R.drawable.light_icon_collection_free)
                    .getCurrent().mutate();
        }
        // 204 out of 255 is 80% opacity.
        drawable.setAlpha(204);
        viewHolder.icon.setImageDrawable(drawable);

        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.text = new TextView(getBaseContext());
        viewHolder.text.setLines(1);
        viewHolder.text.setPadding(0, 0, 0, padding);
        viewHolder.text.setText(name);
        viewHolder.text.setTextSize(FONT_SIZE_3BUTTONS_TOOL_TIP);
        viewHolder.text.setTypeface(null, Typeface.BOLD);
        viewHolder.text.setShadowLayer(1, 1, 1, Color.parseColor("#aa000000"));
        viewHolder.text.setVisibility(View.INVISIBLE);
        linearLayout.addView(viewHolder.text, paramsText);
        linearLayout.addView(viewHolder.icon, paramsIcon);
        // The tag is how hit testing, highlighting and launching find this item's views and id.
        linearLayout.setTag(viewHolder);

        icons3Buttons.addView(linearLayout, paramsLayout);
    }

    /**
     * Hit-tests screen coordinates against each button icon's on-screen rectangle: getDrawingRect
     * gives local bounds, shifted by the offset from getLocationOnScreen. Buttons are tested
     * before the settings icon, and with no hit the result is -1.
     */
    private int detected3ButtonsViewSelected(int x, int y) {
        Rect outRect = new Rect();
        int[] location = new int[2];

        for (int i = 0; i < icons3Buttons.getChildCount(); i++) {
            ViewHolder3Buttons viewHolder3Buttons = (ViewHolder3Buttons) icons3Buttons.getChildAt(
                    i).getTag();
            viewHolder3Buttons.icon.getDrawingRect(outRect);
            viewHolder3Buttons.icon.getLocationOnScreen(location);
            outRect.offset(location[0], location[1]);
            if (outRect.contains(x, y)) {
                return i;
            }
        }

        setting3Buttons.getDrawingRect(outRect);
        setting3Buttons.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        if (outRect.contains(x, y)) {
            return ICON_SETTINGS;
        }
        return -1;
    }

    /**
     * Animates a change of highlight. The new icon scales to 1.1 while its label slides up from
     * 100 px below and fades in. The previous icon returns to scale 1, and its label slides down
     * and fades out, turning INVISIBLE when that animation ends. Indexes outside the child range,
     * such as -1 or ICON_SETTINGS, are stored but not animated.
     */
    private void select3ButtonsIcon(int position) {
        if (iconSelected != position) {
            Log.d("9Cards", "active: " + position);
            int old = iconSelected;
            iconSelected = position;

            if (iconSelected >= 0 && iconSelected < icons3Buttons.getChildCount()) {
                final ViewHolder3Buttons currentViewHolder = (ViewHolder3Buttons) icons3Buttons
                        .getChildAt(iconSelected).getTag();
                currentViewHolder.icon.animate().setDuration(durationDefault / 2)
                        .setListener(new AnimatorListenerNineAdapter(currentViewHolder.icon))
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .scaleX(1.1f).scaleY(1.1f).start();

                currentViewHolder.text.setTranslationY(100);
                currentViewHolder.text.setAlpha(0);
                currentViewHolder.text.setVisibility(View.VISIBLE);
                currentViewHolder.text.animate().setDuration(durationDefault / 2)
                        .setListener(new AnimatorListenerNineAdapter(currentViewHolder.text))
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(0).alpha(1).start();

            }

            if (old >= 0 && old < icons3Buttons.getChildCount()) {
                final ViewHolder3Buttons currentViewHolder = (ViewHolder3Buttons) icons3Buttons
                        .getChildAt(old).getTag();
                currentViewHolder.icon.animate().setDuration(durationDefault / 2)
                        .setListener(new AnimatorListenerNineAdapter(currentViewHolder.icon))
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .scaleX(1f).scaleY(1f).start();

                currentViewHolder.text.animate().setDuration(durationDefault / 2)
                        .setListener(new AnimatorListenerNineAdapter(currentViewHolder.text) {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                currentViewHolder.text.setVisibility(View.INVISIBLE);
                            }
                        })
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(100).alpha(0).start();

            }
        }
    }

    private void show3Buttons() {
        setting3Buttons.setVisibility(View.VISIBLE);
        icons3Buttons.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to rest, hides both windows, sets scale 1 on each item layout, and shrinks the
     * detector back to its stored placement.
     */
    private void reset3Buttons() {
        touchState = TOUCH_STATE_REST;
        icons3Buttons.setVisibility(View.GONE);
        setting3Buttons.setVisibility(View.GONE);
        for (int i = 0; i < icons3Buttons.getChildCount(); i++) {
            View view = icons3Buttons.getChildAt(i);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
        windowManager.updateViewLayout(touchDetector, getParamsTouchDetectorPreferences());
    }

    /**
     * ICON_SETTINGS opens the button editor; a child index opens the launcher, the Google search
     * app or a collection; -1 does nothing.
     */
    private void launchNineCardsFrom3Buttons() {
        if (iconSelected == ICON_SETTINGS) {
            Intent intent = new Intent(this, Edit3ButtonsDetectorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } else if (iconSelected >= 0) {
            ViewHolder3Buttons viewHolder = (ViewHolder3Buttons) icons3Buttons.getChildAt(
                    iconSelected).getTag();
            int collectionId = viewHolder.collectionId;
            if (collectionId == ICON_9CARDS) {
                Intent intent = new Intent(this, NineCardsLauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            } else if (collectionId == ICON_GOOGLE) {
                Intent intentOpenApp = getPackageManager()
                        .getLaunchIntentForPackage("com.google.android.googlequicksearchbox");
                // Nothing is launched when the package has no launch intent, for example when it
                // is not installed.
                if (intentOpenApp != null) {
                    intentOpenApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intentOpenApp);
                }
            } else {
                // Converts a collection id into its index in the position-ordered list, defaulting
                // to 0 when the id is not found. With ids 7, 3 and 9 in position order, id 9 gives
                // index 2.
                int collectionPosition = 0;
                List<CollectionEntity> collections = CollectionEntity
                        .list(getContentResolver(), "", "position asc");
                int count = collections.size();
                for (int i = 0; i < count; i++) {
                    CollectionEntity collection = collections.get(i);
                    if (collection.getId() == collectionId) {
                        collectionPosition = i;
                        break;
                    }
                }
                // The index is sent both in a broadcast and as an activity extra, under the same
                // key.
                Intent intentBroadcast = new Intent("com.fortysevendeg.ninecardslauncher.go_to_collection");
                intentBroadcast.putExtra("__start_collection__", collectionPosition);
                sendBroadcast(intentBroadcast);
                Intent intent = new Intent(this, NineCardsLauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Force a particular collection
                intent.putExtra("__start_collection__", collectionPosition);
                getApplicationContext().startActivity(intent);
            }
        }
    }

    /**********************/
    /* 9Cards Everywhere Sidebar */
    /**********************/

    private void createSidebar() {
        // Rebuilds the sidebar. It finds the first collection of a moment type that AppUtils
        // reports as current, using the wifi name and stored geo info, and puts it first. It then
        // adds the other collections in position order until the column is full.
        iconsSideBar.removeAllViews();
        ThemeEntity theme = ThemeEntity.getCurrentTheme(getContentResolver());
        List<GeoInfoEntity> geoInfoEntities = GeoInfoEntity
                .list(getContentResolver(), "", "");
        String currentWifi = AppUtils.getCurrentSSID(getBaseContext());
        List<CollectionEntity> collections = CollectionEntity
                .list(getContentResolver(), "", "position asc");
        int currentMoment = -1;
        int count = collections.size();
        for (int i = 0; i < count; i++) {
            CollectionEntity collection = collections.get(i);
            String currentMomentCollection = null;
            if (collection.getType().equals(CollectionType.HOME_MORNING.name())) {
                currentMomentCollection = "home_morning";
            } else if (collection.getType().equals(CollectionType.HOME_NIGHT.name())) {
                currentMomentCollection = "home_night";
            } else if (collection.getType().equals(CollectionType.WORK.name())) {
                currentMomentCollection = "work";
            } else if (collection.getType().equals(CollectionType.TRANSIT.name())) {
                currentMomentCollection = "transit";
            }
            if (currentMomentCollection != null && AppUtils
                    .isMomentNow(currentMomentCollection, currentWifi, geoInfoEntities)) {
                currentMoment = i;
                break;
            }
        }

        // Number of rows that fit below the status bar, each row being an icon plus its top and
        // bottom margins. With height 1920, status bar 75, icon 144 and padding 16: (1920 - 75) /
        // 176 = 10.48, so 10.
        int max = (int) ((height - statusBar) / (sizeSidebarIcon + (padding * 2)));
        if (currentMoment != -1) {
            CollectionEntity collection = collections.get(currentMoment);
            createSidebarItem(currentMoment, theme, collection);
            // The moment row takes up one slot.
            max--;
        }
        for (int i = 0; i < count && i < max; i++) {
            if (i == currentMoment) {
                // Skipping the moment index raises the bound by one, so the loop still adds max
                // other rows. With max 10 and the moment at index 2, it is added first and max
                // drops to 9; then indexes 0, 1 and 3 to 9 are added, for 10 rows in total.
                max++;
            } else {
                CollectionEntity collection = collections.get(i);
                createSidebarItem(i, theme, collection);
            }
        }
    }

    /**
     * Builds one row with the icon beside a hidden label. position is the collection's index in
     * the ordered list, which can differ from the row index because the moment row is placed
     * first.
     */
    private void createSidebarItem(int position, ThemeEntity theme, CollectionEntity collection) {
        LinearLayout linearLayout = new LinearLayout(getBaseContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        if (rightBar) {
            linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        paramsText.setMargins(padding, padding, padding, padding);
        ViewHolderSidebar viewHolder = new ViewHolderSidebar();
        viewHolder.position = position;
        viewHolder.text = new TextView(getBaseContext());
        viewHolder.text.setGravity(Gravity.CENTER_VERTICAL);
        viewHolder.text.setPadding(padding, padding, padding * 4, padding);
        viewHolder.text.setText(collection.getName());
        viewHolder.text.setTextSize(FONT_SIZE_SIDEBAR_TOOL_TIP);
        viewHolder.text.setTypeface(null, Typeface.BOLD);
        viewHolder.text.setShadowLayer(1, 1, 1, Color.parseColor("#aa000000"));
        viewHolder.text.setVisibility(View.GONE);

        LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams((int) sizeSidebarIcon,
                (int) sizeSidebarIcon);
        paramsIcon.setMargins(padding, padding, padding, padding);
        viewHolder.icon = new ImageView(getBaseContext());
        viewHolder.icon.setAdjustViewBounds(true);
        viewHolder.icon.setPadding(padding, padding, padding, padding);
        // Rounded background tinted with the collection's theme color and the theme's collection
        // alpha.
        viewHolder.icon.setBackgroundDrawable(
                new BackgroundCollectionDrawable(radius,
                        theme.getColors(collection.getThemedColorIndex()),
                        theme.getCollectionsAlpha()));
        int res = getDrawableResource(
                "light_" + Icons.getCollectionAttr(collection.getIcon()));
        Drawable drawable;
        if (res > 0) {
            drawable = getResources().getDrawable(res).getCurrent().mutate();
        } else {
            drawable = getResources().getDrawable(R.drawable.light_icon_collection_free)
                    .getCurrent().mutate();
        }
        drawable.setAlpha(204);
        viewHolder.icon.setImageDrawable(drawable);

        linearLayout.setTag(viewHolder);

        // On the right the label comes first, so the icon sits at the screen edge; on the left the
        // icon comes first.
        if (rightBar) {
            linearLayout.addView(viewHolder.text, paramsText);
            linearLayout.addView(viewHolder.icon, paramsIcon);
        } else {
            linearLayout.addView(viewHolder.icon, paramsIcon);
            linearLayout.addView(viewHolder.text, paramsText);
        }

        iconsSideBar.addView(linearLayout);
    }

    /**
     * Returns the index of the first row whose on-screen rectangle contains the point, or -1.
     * Whole rows are tested, labels included, but the caller already clears the highlight beyond
     * the sidebar width.
     */
    private int detectedSidebarViewSelected(int x, int y) {
        Rect outRect = new Rect();
        int[] location = new int[2];
        for (int i = 0; i < iconsSideBar.getChildCount(); i++) {
            View view = iconsSideBar.getChildAt(i);
            view.getDrawingRect(outRect);
            view.getLocationOnScreen(location);
            outRect.offset(location[0], location[1]);
            if (outRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    private void selectSidebarIcon(int position) {
        // Positions at or past the child count are ignored; -1 passes and only clears the old
        // highlight.
        if (iconSelected != position && position < iconsSideBar.getChildCount()) {
            Log.d("9Cards", "active: " + position);
            int old = iconSelected;
            iconSelected = position;
            if (iconSelected >= 0 && iconSelected < iconsSideBar.getChildCount()) {
                ViewHolderSidebar currentViewHolder = (ViewHolderSidebar) iconsSideBar
                        .getChildAt(iconSelected).getTag();
                currentViewHolder.text.setVisibility(View.VISIBLE);
                // The label starts 100 px toward the bar's screen edge and slides in while fading
                // in over durationDefault.
                currentViewHolder.text.setTranslationX(rightBar ? 100 : -100);
                currentViewHolder.text.setAlpha(0);
                currentViewHolder.text.animate().setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(currentViewHolder.text))
                        .translationX(0).alpha(1).start();
            }
            if (old >= 0 && old < iconsSideBar.getChildCount()) {
                final ViewHolderSidebar oldViewHolder = (ViewHolderSidebar) iconsSideBar
                        .getChildAt(old).getTag();
                oldViewHolder.text.animate().setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(oldViewHolder.text) {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Set to GONE when the fade-out ends, so the row collapses back to
                                // just its icon.
                                oldViewHolder.text.setVisibility(View.GONE);
                            }
                        })
                        .translationX(rightBar ? 100 : -100).alpha(0).start();
            }
        }
    }

    private void showSidebar() {
        // Rows are built only if none exist; show() has normally just built them.
        if (iconsSideBar.getChildCount() <= 0) {
            createSidebar();
        }
        iconsSideBar.setVisibility(View.VISIBLE);
        iconsSideBackground.setVisibility(View.VISIBLE);
    }

    private void resetSidebar() {
        touchState = TOUCH_STATE_REST;
        iconsSideBar.setVisibility(View.GONE);
        iconsSideBackground.setVisibility(View.GONE);
        // Restores the detector to its small stored placement so it no longer covers the sidebar
        // area.
        windowManager.updateViewLayout(touchDetector, getParamsTouchDetectorPreferences());
        for (int i = 0; i < iconsSideBar.getChildCount(); i++) {
            ViewHolderSidebar viewHolder = (ViewHolderSidebar) iconsSideBar.getChildAt(i).getTag();
            viewHolder.text.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the launcher on the highlighted row's collection index, sending it both in a broadcast
     * and as an activity extra. Any exception while reading the row is logged to Crashlytics, and
     * the launch is dropped.
     */
    private void launchNineCardsFromSidebar() {
        if (iconSelected >= 0 && iconsSideBar != null &&
                iconsSideBar.getChildCount() >= iconSelected) {
            try {
                ViewHolderSidebar viewHolder = (ViewHolderSidebar) iconsSideBar
                        .getChildAt(iconSelected).getTag();
                int collectionPosition = viewHolder.position;
                Intent intentBroadcast = new Intent("com.fortysevendeg.ninecardslauncher.go_to_collection");
                intentBroadcast.putExtra("__start_collection__", collectionPosition);
                sendBroadcast(intentBroadcast);
                Intent intent = new Intent(this, NineCardsLauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("__start_collection__", collectionPosition);
                getApplicationContext().startActivity(intent);
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**********************/
    /* Base methods */
    /**********************/

    private WindowManager.LayoutParams getParamsTouchDetectorExpanded() {
        // Expanded size for the gesture in progress; null when typeMenu is neither SIDEBAR nor
        // THREE_BUTTONS.
        WindowManager.LayoutParams params = null;
        if (this.typeMenu.equals(NineCardsEverywhereType.SIDEBAR)) {
            params = getParamsTouchDetectorSideBarExpanded();
        } else if (this.typeMenu.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            params = getParamsTouchDetector3ButtonsExpanded();
        }
        return params;
    }

    /**
     * Same width and edge as the sidebar backdrop, full height and with no flags, so it covers the
     * sidebar for the rest of the drag.
     */
    private WindowManager.LayoutParams getParamsTouchDetectorSideBarExpanded() {
        WindowManager.LayoutParams paramsExpanded = new WindowManager.LayoutParams(
                widthSideBarBackground, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.TRANSLUCENT);
        if (rightBar) {
            paramsExpanded.gravity = Gravity.RIGHT | Gravity.TOP;
        } else {
            paramsExpanded.gravity = Gravity.LEFT | Gravity.TOP;
        }
        return paramsExpanded;
    }

    private WindowManager.LayoutParams getParamsTouchDetector3ButtonsExpanded() {
        // Full screen, so the finger can reach the centered buttons and the bottom-right settings
        // icon.
        WindowManager.LayoutParams paramsExpanded = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.TRANSLUCENT);
        return paramsExpanded;
    }

    /**
     * Placement built from the stored position, size and vertical offset.
     */
    private WindowManager.LayoutParams getParamsTouchDetectorPreferences() {
        return getParamsTouchDetector(touchDetectorPreferences.getPosition(),
                touchDetectorPreferences.getSize(), touchDetectorPreferences.getVerticalPosition());
    }

    /**
     * Builds the small detector window for a position code. Corners are size wide and three
     * quarters of the status bar tall, along the top. Sides are three quarters of the status bar
     * wide and size tall, moved down by verticalPosition. A 75 px status bar gives a thickness of
     * 56 px. Any other code returns null.
     */
    private WindowManager.LayoutParams getParamsTouchDetector(int position, int size,
            int verticalPosition) {
        WindowManager.LayoutParams params = null;
        if (position == POSITION_TOP_RIGHT_CORNER) {
            params = new WindowManager.LayoutParams(size, (int) (heightStatusBar * 0.75f),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
        } else if (position == POSITION_TOP_LEFT_CORNER) {
            params = new WindowManager.LayoutParams(size, (int) (heightStatusBar * 0.75f),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
        } else if (position == POSITION_LEFT_SIDE) {
            params = new WindowManager.LayoutParams((int) (heightStatusBar * 0.75f), size,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.y = verticalPosition;
        } else if (position == POSITION_RIGHT_SIDE) {
            params = new WindowManager.LayoutParams((int) (heightStatusBar * 0.75f), size,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.y = verticalPosition;
        }
        return params;
    }

    /**
     * Shows the red preview at the given placement; the preview window must already exist from
     * load().
     */
    private void showTouchDetectorPosition(int position, int size, int verticalPosition) {
        touchDetectorPosition.setVisibility(View.VISIBLE);
        windowManager.updateViewLayout(touchDetectorPosition,
                getParamsTouchDetector(position, size, verticalPosition));
    }

    private void hideTouchDetectorPosition() {
        touchDetectorPosition.setVisibility(View.GONE);
    }

    /**
     * Per-row data for the sidebar: the label to animate, the icon, and the collection's index in
     * the ordered list.
     */
    class ViewHolderSidebar {

        TextView text;

        ImageView icon;

        int position;
    }

    /**
     * Per-item data for the three-button panel: label, icon, and the button id, which is
     * ICON_9CARDS, ICON_GOOGLE or a collection id.
     */
    class ViewHolder3Buttons {

        TextView text;

        ImageView icon;

        int collectionId;
    }
}
