package com.fortysevendeg.ninecardslauncher.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;

import ly.apps.api.adapters.BindableView;
import ly.apps.api.adapters.HolderLayout;

import roboguice.inject.InjectView;

/**
 * Rows inflate from the item layout and section headers from the section layout; the tag below
 * resolves a view inside the item layout.
 */
@HolderLayout(layout = "app_drawer_item_view", layoutSection = "app_drawer_section_view")
public class AppDrawerItemView implements BindableView<LauncherItem> {

    @InjectView(tag = "item_term")
    TextView term;

    private String theme;
    private String componentId;

    /**
     * Does nothing; theme and componentId stay null.
     */
    @Override
    public void onPostCreate(Context context, String componentId, String theme) {

    }

    @Override
    public void bindView(LauncherItem object, int position, View view, ViewGroup parent) {

    }

    @Override
    public void bindSectionView(String section, int position, View view, ViewGroup parent) {

    }
}
