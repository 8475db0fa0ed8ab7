/*
 * Lists every installed activity that answers ACTION_CREATE_SHORTCUT, sorted by label, and
 * launches the one the user taps through the host launcher activity. The view fields are bound by
 * RoboGuice from their layout tags, so onCreateView only inflates and all setup happens in
 * onViewCreated. There, each resolved activity becomes a ShortCutData holding its label, its icon
 * and an explicit intent aimed at that activity. The entries are sorted with ShortCutComparator
 * and loaded into the adapter. The title button opens the host's drawer.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListShortCutAdapter;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ListShortCutFragment
        extends RoboFragment {

    @InjectView(tag = "simple_content_title_button")
    private LinearLayout titleButton;

    @InjectView(tag = "simple_content_title")
    private TextView title;

    @InjectView(tag = "simple_content_icon")
    private ImageView icon;

    @InjectView(tag = "simple_content_spinner")
    private TextView spinner;

    @InjectView(tag = "list")
    private ListView listView;

    @InjectView(tag = "progressbar")
    private ProgressBar progressBar;

    @Inject
    ContextUtils contextUtils;

    @Inject
    AnalyticService analyticService;

    private ListShortCutAdapter listShortCutAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.Collections.Events.ShortCutsListShown.track(analyticService);
        listShortCutAdapter = new ListShortCutAdapter(getActivity());
        // The cast assumes the host is NineCardsLauncherActivity, as the row click below also
        // does.
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NineCardsLauncherActivity) getActivity()).openDrawer();
            }
        });
        title.setText(R.string.shortCut);
        icon.setImageResource(R.drawable.sliding_menu_icon_shortcut);
        spinner.setVisibility(View.GONE);
        // Replaces the tag-injected list reference with a lookup by id; the rest of the method
        // uses whichever view this returns.
        listView = (ListView) view.findViewById(R.id.list);
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The tapped row's prepared explicit intent goes to the launcher activity, which
            // launches it.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((NineCardsLauncherActivity)getActivity()).launchShortCutIntent(listShortCutAdapter.getItem(position).intent);
            }
        });
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        PackageManager packageManager = getActivity().getPackageManager();
        // Flags 0 returns every matching activity; if none match, the loop adds nothing and the
        // list is left empty.
        List<ResolveInfo> shortcuts = packageManager.queryIntentActivities(shortcutsIntent, 0);

        List<ListShortCutAdapter.ShortCutData> data = new ArrayList<ListShortCutAdapter.ShortCutData>();

        for (ResolveInfo s : shortcuts) {
            ListShortCutAdapter.ShortCutData shortCutData = new ListShortCutAdapter.ShortCutData();
            shortCutData.title = s.loadLabel(packageManager).toString();
            shortCutData.icon = s.loadIcon(packageManager);
            final ActivityInfo activity = s.activityInfo;
            // Built from the owning package and the activity class name, so the intent below
            // targets exactly this provider instead of any shortcut handler.
            ComponentName componentName = new ComponentName(activity.applicationInfo.packageName,
                    activity.name);
            // A fresh intent for each entry, so every row keeps its own component.
            final Intent i = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setComponent(componentName);
            shortCutData.intent = i;
            data.add(shortCutData);
        }
        // Sorts in place before loading, so the adapter receives the entries already ordered.
        Collections.sort(data, new ShortCutComparator(contextUtils));
        listShortCutAdapter.load(data);
        listView.setAdapter(listShortCutAdapter);
    }

    /**
     * Orders shortcut entries by their lowercased label after it passes through
     * contextUtils.getString.
     */
    public static final class ShortCutComparator implements Comparator<ListShortCutAdapter.ShortCutData> {

        private ContextUtils contextUtils;

        public ShortCutComparator(ContextUtils contextUtils) {
            this.contextUtils = contextUtils;
        }

        @Override
        public int compare(ListShortCutAdapter.ShortCutData lhs, ListShortCutAdapter.ShortCutData rhs) {
            // The string compared is what contextUtils.getString returns for the lowercased label,
            // not the label itself.
            String tLhs = contextUtils.getString(lhs.title.toLowerCase());
            String tRhs = contextUtils.getString(rhs.title.toLowerCase());
            int result = 0;
            // If either lookup returns null, the pair counts as equal. Because Collections.sort is
            // stable, those entries keep their relative query order.
            if (tLhs != null && tRhs != null) {
                // Plain String.compareTo: with lookups "apps" and "browser" the result is
                // negative, so apps sorts first.
                result = tLhs.compareTo(tRhs);
            }
            return result;
        }
    }


}
