/*
 * Shows a bottom-sliding picker listing every other installed app that accepts plain-text shares,
 * then hands the launching intent's extras to the chosen app. onCreate reads the title, message
 * and tag from the extras, falling back to a default title, and creates the adapter. onPostCreate,
 * which runs after the content view exists, pads the grid and fills the header. It then queries
 * the package manager and loads the sorted share targets into the adapter. Picking a grid cell
 * starts that target's intent and closes the picker.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.adapters.ShareAdapter;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.SystemBarTintManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.ShareItem;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class ShareTextActivity extends RoboFragmentActivity {

    /**
     * Extra keys the caller uses to fill the header; each is optional and read only when present
     * in the launch bundle.
     */
    public static final String SHARE_TITLE = "__share_title__";

    public static final String SHARE_MESSAGE = "__share_message__";

    public static final String SHARE_TAG = "__share_tag__";

    private int heightStatusBar;

    private int heightNavigationBar;

    private int heightTopBar;

    private int paddingDefault;

    private String textTitle;

    private String textMessage;

    private String textTag;

    private ShareAdapter shareAdapter;

    private Bundle extras;

    @Inject
    LauncherManager launcherManager;

    @InjectView(tag = "title_content")
    private LinearLayout titleContent;

    @InjectView(tag = "title")
    private TextView title;

    @InjectView(tag = "message")
    private TextView message;

    @InjectView(tag = "tag")
    private TextView tag;

    @InjectView(tag = "grid")
    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.startCrashlytics(this);
        heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);
        heightNavigationBar = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        heightTopBar = (int) getResources().getDimension(R.dimen.height_top_bar);
        paddingDefault = (int) getResources().getDimension(R.dimen.padding_default);

        // Kept as a field because the whole bundle, including these header keys, is later copied
        // into every share intent.
        extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            if (extras.containsKey(SHARE_TITLE)) textTitle = extras.getString(SHARE_TITLE);
            if (extras.containsKey(SHARE_MESSAGE)) textMessage = extras.getString(SHARE_MESSAGE);
            if (extras.containsKey(SHARE_TAG)) textTag = extras.getString(SHARE_TAG);
        }
        // A missing or empty title falls back to the generic share string, so the title view is
        // never blank.
        if (TextUtils.isEmpty(textTitle)) textTitle = getString(R.string.share);

        // Slides this screen in from the bottom while the previous screen holds still; onPause
        // plays the matching slide-out.
        overridePendingTransition(R.anim.fragment_slide_bottom_enter, R.anim.hold);
        setContentView(R.layout.share_text_activity);
        shareAdapter = new ShareAdapter(this);
    }

    /**
     * Only called on API 19 and above: tints the status bar black and pushes the title block down
     * by the status bar height so it is not drawn under the bar.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void adjustViewsSystemUIForKitKat() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(Color.BLACK);
        ((LinearLayout.LayoutParams) titleContent.getLayoutParams()).topMargin = heightStatusBar;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.hold, R.anim.fragment_slide_bottom_exit);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The grid's bottom padding grows by the navigation bar height when a translucent soft
        // navigation bar overlaps the content, so the last row stays reachable.
        int paddingBottomGrid = paddingDefault;
        if (AppUtils.hasSoftNavigationTranslucent(this)) {
            paddingBottomGrid += heightNavigationBar;
        }
        grid.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingBottomGrid);
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            adjustViewsSystemUIForKitKat();
        }

        title.setText(textTitle);

        // Message and tag views are hidden entirely when their text is empty, so the header
        // collapses instead of showing blank lines.
        if (TextUtils.isEmpty(textMessage)) {
            message.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.VISIBLE);
            message.setText(textMessage);
        }

        if (TextUtils.isEmpty(textTag)) {
            tag.setVisibility(View.GONE);
        } else {
            tag.setVisibility(View.VISIBLE);
            tag.setText(textTag);
        }
        grid.setAdapter(shareAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter position maps directly to the sorted list loaded below; the picker
                // finishes right after launching so back does not return to it.
                startActivity(shareAdapter.getItem(position).getIntent());
                finish();
            }
        });
        PackageManager pm = getPackageManager();
        List<ShareItem> shareItems = new ArrayList<ShareItem>();

        Intent searchShareIntent = new Intent(Intent.ACTION_SEND);
        searchShareIntent.setType("text/plain");

        // Finds every activity that can receive an ACTION_SEND with type text/plain; a null or
        // empty result leaves the grid empty.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(searchShareIntent, 0);
        if (resInfo != null && !resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Entries from this app's own package are skipped so the picker never offers
                // itself.
                if (!getPackageName().equals(packageName)) {
                    ShareItem item = new ShareItem();
                    item.setName(String.valueOf(resolveInfo.loadLabel(pm)));
                    item.setBitmap(launcherManager.getBestBitmapForApp(packageName, resolveInfo.activityInfo.icon));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The full launch bundle is forwarded unchanged to the target.
                    if (extras != null) {
                        shareIntent.putExtras(extras);
                    }
                    // Pinning the package makes the intent go straight to that app instead of
                    // opening the system chooser.
                    shareIntent.setPackage(packageName);
                    item.setIntent(shareIntent);
                    shareItems.add(item);
                }
            }
        }
        // Sorted before loading so the grid order matches what click positions resolve to.
        ShareItem.sort(shareItems);
        shareAdapter.load(shareItems);
    }
}
