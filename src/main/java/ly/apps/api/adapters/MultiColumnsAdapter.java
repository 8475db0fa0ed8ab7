/*
 * Builds a multi-column list adapter whose click listener exists before the adapter does and is
 * then handed a back-reference to it. On a click, the listener looks up the clicked item's index
 * in the adapter's data. It then sends that index as a PerformListItemRequest through the injected
 * module manager, in the component and fragment given at construction. Any failure comes back
 * unchecked.
 */
package ly.apps.api.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.fortysevendeg.ninecardslauncher.components.MultiColumnsListAdapter;
import com.google.inject.Inject;

import ly.apps.api.request.PerformListItemRequest;
import ly.apps.api.services.modules.ModuleManager;

import roboguice.RoboGuice;

/**
 * The launcher's MultiColumnsListAdapter of grouped items, whose click sends a
 * PerformListItemRequest, holding the item's index in the data, through the module manager in the
 * given component.
 */
public class MultiColumnsAdapter<H extends BindableView<T>, T> extends MultiColumnsListAdapter<H, T> {

    public MultiColumnsAdapter(Context context, Class<H> holderType, String componentId, Fragment fragment) {
        // The superclass constructor takes the listener, so the listener has to be built first and
        // passed down through the private constructor.
        this(context, holderType, new ItemRequests<T>(context, componentId, fragment));
    }

    private MultiColumnsAdapter(Context context, Class<H> holderType, ItemRequests<T> itemRequests) {
        super(context, holderType, itemRequests);
        // onClick reads this back-reference, so it has to be set before any click arrives.
        itemRequests.adapter = this;
    }

    private static class ItemRequests<T> implements MultiColumnListAdapterListener<T> {

        @Inject
        ModuleManager moduleManager;

        private Context context;

        private String componentId;

        private Fragment fragment;

        private MultiColumnsAdapter<?, T> adapter;

        ItemRequests(Context context, String componentId, Fragment fragment) {
            // Fills moduleManager from the context's injector; without this call the field stays
            // null.
            RoboGuice.getInjector(context).injectMembersWithoutViews(this);
            this.context = context;
            this.componentId = componentId;
            this.fragment = fragment;
        }

        @Override
        public void onClick(GroupItem<T> item) {
            PerformListItemRequest request = new PerformListItemRequest();
            // indexOf compares with equals, so an item missing from the data gives -1, and equal
            // duplicates all give the first one's index.
            request.setPosition(adapter.getData().indexOf(item));
            try {
                // No view is passed with the request, only the context, component and fragment.
                moduleManager.invoke(context, componentId, request, fragment, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
