/*
 * Lets the user review and edit a theme's name, description and author before publishing it. The
 * dialog fills three text views from the theme and from the author name given at construction. OK
 * copies the text now in those views back into the same theme object, stamps the config id, marks
 * it shared and hands it to the callback. Cancel leaves the theme untouched.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;

import roboguice.fragment.RoboDialogFragment;

public class PublishThemeDialogFragment extends RoboDialogFragment {

    private OnPublishTheme onPublishTheme;
    private UserConfigTheme userConfigTheme;
    private TextView title;
    private TextView description;
    private TextView author;
    /**
     * Passed to the theme only when OK is pressed; it is not shown in the dialog.
     */
    private String userConfigId;
    private String authorName;

    public PublishThemeDialogFragment() {
    }

    public PublishThemeDialogFragment(OnPublishTheme onPublishTheme, UserConfigTheme userConfigTheme, String userConfigId, String authorName) {
        this.onPublishTheme = onPublishTheme;
        this.userConfigTheme = userConfigTheme;
        this.userConfigId = userConfigId;
        this.authorName = authorName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the theme and callback passed at construction are gone, so the
        // dialog closes.
        if (userConfigTheme == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.publish_theme_dialog, null);
        author = (TextView)view.findViewById(R.id.publish_theme_author);
        author.setText(authorName);
        title = (TextView)view.findViewById(R.id.publish_theme_title);
        title.setText(userConfigTheme.getName());
        description = (TextView)view.findViewById(R.id.publish_theme_description);
        description.setText(userConfigTheme.getDescription());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.publishTheme)
                .setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The theme passed in is changed in place, so the caller's reference to it
                        // sees the edits as well.
                        userConfigTheme.setName(title.getText().toString());
                        userConfigTheme.setDescription(description.getText().toString());
                        userConfigTheme.setAuthor(author.getText().toString());
                        userConfigTheme.setUserConfigId(userConfigId);
                        // Set on every confirm, so the callback always receives a theme flagged as
                        // shared.
                        userConfigTheme.setShared(true);
                        onPublishTheme.onPublishTheme(userConfigTheme);
                    }
                }).setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    public interface OnPublishTheme {

        public void onPublishTheme(UserConfigTheme userConfigTheme);
    }
}
