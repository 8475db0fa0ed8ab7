package ly.apps.api.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holder of one list cell: created once per view, then bound to each item or section header the
 * recycled view shows.
 */
public interface BindableView<T> {

    void onPostCreate(Context context, String componentId, String theme);

    void bindView(T object, int position, View view, ViewGroup parent);

    void bindSectionView(String section, int position, View view, ViewGroup parent);

}
