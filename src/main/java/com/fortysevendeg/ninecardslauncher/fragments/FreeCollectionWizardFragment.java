/*
 * Shows a form that either creates a free collection or edits an existing one, chosen by whether a
 * position argument was passed. onCreateView reads that position. onViewCreated fills the name and
 * icon spinner from the collection at that position when editing. Confirm checks for a non-empty
 * icon and trimmed name, then passes them to the hosting activity's update or create method.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.IconsAdapter;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;

import ly.apps.api.analytics.AnalyticService;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class FreeCollectionWizardFragment extends RoboFragment {

    /**
     * Argument key carrying the index of the collection to edit.
     */
    public static final String POSITION_EDIT_COLLECTION = "__position_edit_collection__";

    /**
     * A value of -1 means create mode. Any value of zero or more selects edit mode for the
     * collection at that index in launcherManager.
     */
    private int positionEditCollection = -1;

    @InjectView(tag = "simple_content_icon")
    private ImageView icon;

    @InjectView(tag = "simple_content_title")
    TextView title;

    @InjectView(tag = "simple_content_title_button")
    private LinearLayout titleButton;

    @InjectView(tag = "items_content")
    LinearLayout itemsContent;

    @InjectView(tag = "edit_text_name")
    EditText name;

    @InjectView(tag = "button_confirm")
    Button buttonConfirm;

    @InjectView(tag = "spinner_icon")
    Spinner spinnerIcon;

    @Inject
    AnalyticService analyticService;

    private IconsAdapter iconsAdapter;

    @Inject
    LauncherManager launcherManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(POSITION_EDIT_COLLECTION)) {
                positionEditCollection = extras.getInt(POSITION_EDIT_COLLECTION);
            }
        }

        View view = inflater.inflate(R.layout.simple_free_collection_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Analytics.Themes.Events.FreeWizardShown.track(analyticService);

        // With a translucent soft navigation bar, the confirm button is raised by the bar's height
        // so it stays visible.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            ((LinearLayout.LayoutParams) buttonConfirm.getLayoutParams())
                    .bottomMargin = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        }

        // The header icon is the same in both modes.
        icon.setImageResource(R.drawable.sliding_menu_icon_add_collection);

        iconsAdapter = new IconsAdapter(getActivity());
        spinnerIcon.setAdapter(iconsAdapter);

        if (positionEditCollection >= 0) {
            title.setText(R.string.edit);
            // In edit mode the collection is looked up by index. The spinner moves to its icon
            // only when the adapter returns a position of zero or more; otherwise it keeps its
            // default selection.
            Collection collection = launcherManager.getCollection(positionEditCollection);
            name.setText(collection.getName());
            int pos = iconsAdapter.getPositionIcon(collection.getIcon());
            if (pos >= 0) {
                spinnerIcon.setSelection(pos);
            }
        }

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner item is read as a String. An empty icon or a whitespace-only name
                // shows a toast and keeps the form open.
                String icon = (String) spinnerIcon.getSelectedItem();
                if (TextUtils.isEmpty(icon)
                        || TextUtils.isEmpty(name.getText().toString().trim())) {
                    Toast.makeText(getActivity(), R.string.fieldFormEmpty, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Both modes pass the trimmed name.
                    if (positionEditCollection >= 0) {
                        ((NineCardsLauncherActivity) getActivity()).closeAndUpdateCollection(positionEditCollection, name.getText().toString().trim(), icon);
                    } else {
                        ((NineCardsLauncherActivity) getActivity()).closeAndCreateCollection(
                                CollectionType.FREE, name.getText().toString().trim(), icon);
                    }
                }
            }
        });
    }
}
