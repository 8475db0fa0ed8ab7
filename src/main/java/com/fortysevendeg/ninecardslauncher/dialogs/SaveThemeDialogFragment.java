/*
 * Collects a title, a description and, when publishing, an author for saving the current theme,
 * and shows up to three preview images. The constructor chosen sets the mode. With only a callback
 * it saves; with a config id and author name it publishes, showing the editable author field and a
 * publish title. onCreateDialog records an analytics event, loads two screenshots from files and
 * the theme's wallpaper from a drawable name or a file, then builds the form. OK passes the
 * entered values to the callback.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboDialogFragment;

public class SaveThemeDialogFragment extends RoboDialogFragment {

    @Inject
    LauncherManager launcherManager;

    @Inject
    AnalyticService analyticService;

    @Inject
    ContextUtils contextUtils;

    private OnSaveTheme onSaveTheme;
    private TextView title;
    private TextView description;
    private TextView author;
    private String userConfigId;
    private String authorName;
    /**
     * Previews skip both memory and disk caching, show a transparent placeholder while loading,
     * and decode in RGB_565 with power-of-two subsampling to keep the bitmaps small.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisc(false)
            .showImageOnLoading(android.R.color.transparent)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    /**
     * False unless the three-argument constructor is used; it picks the dialog title, whether the
     * author field shows, and which author value reaches the callback.
     */
    private boolean publish = false;

    public SaveThemeDialogFragment() {
    }

    /**
     * Save mode: userConfigId and authorName stay null and reach the callback as null.
     */
    public SaveThemeDialogFragment(OnSaveTheme onSaveTheme) {
        this.onSaveTheme = onSaveTheme;
    }

    public SaveThemeDialogFragment(OnSaveTheme onSaveTheme, String userConfigId, String authorName) {
        this.onSaveTheme = onSaveTheme;
        this.publish = true;
        this.userConfigId = userConfigId;
        this.authorName = authorName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the callback and publish values passed at construction are
        // gone, so the dialog closes.
        if (onSaveTheme == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Tracked only after the recreation check, so a dialog closed on recreation is not
        // counted.
        Analytics.Themes.Events.SaveDialogShown.track(analyticService);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.save_theme_dialog, null);
        // Screenshot slots 0 and 1 are each loaded only if their file exists; otherwise the image
        // view keeps whatever the layout gives it.
        File screenShoot1 = new File(AppUtils.getPathScreenShoot(getActivity(), 0));
        if (screenShoot1.exists()) {
            ImageLoader.getInstance()
                    .displayImage(String.format("file://%s", AppUtils.getPathScreenShoot(getActivity(), 0)),
                            (ImageView) view.findViewById(R.id.save_theme_screen_shoot1),
                            displayImageOptions);
        }
        File screenShoot2 = new File(AppUtils.getPathScreenShoot(getActivity(), 1));
        if (screenShoot2.exists()) {
            ImageLoader.getInstance()
                    .displayImage(String.format("file://%s", AppUtils.getPathScreenShoot(getActivity(), 1)),
                            (ImageView) view.findViewById(R.id.save_theme_screen_shoot2),
                            displayImageOptions);
        }
        ImageView screenshoot3 = (ImageView) view.findViewById(R.id.save_theme_screen_shoot3);
        ThemeEntity theme = launcherManager.getTheme();
        if (theme != null && !TextUtils.isEmpty(theme.getLocalWallpaper())) {
            String wallpaper = theme.getLocalWallpaper();
            if (!TextUtils.isEmpty(wallpaper)) {
                if (wallpaper.startsWith("drawable://")) {
                    screenshoot3.setImageResource(contextUtils.getDrawableResource(wallpaper.replace("drawable://", "")));
                } else {
                    File file = new File(wallpaper);
                    if (file != null && file.exists()) {
                        ImageLoader.getInstance().displayImage(AppUtils.getPathContentUri(wallpaper), screenshoot3, displayImageOptions);
                    }
                }

            }

        }
        title = (TextView) view.findViewById(R.id.save_theme_title);
        description = (TextView) view.findViewById(R.id.save_theme_description);
        author = (TextView) view.findViewById(R.id.save_theme_author);
        // The author field is shown and prefilled only when publishing; in save mode it is hidden
        // and its text is not read.
        if (publish) {
            author.setVisibility(View.VISIBLE);
            author.setText(authorName);
        } else {
            author.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(publish ? R.string.publishTheme : R.string.saveTheme)
                .setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback receives the typed title and description, the publish flag,
                        // the config id given at construction and, when publishing, the typed
                        // author; then the dialog is dismissed.
                        onSaveTheme.onSaveTheme(title.getText().toString(), description.getText().toString(), publish, userConfigId,
                                publish ? author.getText().toString() : authorName);
                        dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        return builder.create();
    }

    public interface OnSaveTheme {

        public void onSaveTheme(String title, String description, boolean publish, String userConfigId, String authorName);
    }
}
