package ly.apps.api.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ly.apps.api.request.PerformListItemRequest;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.modules.ModuleManager;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.inject.RoboInjector;

/**
 * Lays grouped items out as rows of several columns; each section header takes a whole row and a
 * partial row of items ends before it. A click on an item sends a PerformListItemRequest, holding
 * the item's index in the data, through the module manager in the given component.
 */
public class MultiColumnsAdapter<H extends BindableView<T>, T> extends BaseAdapter {

    private Context context;

    private String componentId;

    private Fragment fragment;

    private int layoutId;

    private int layoutSectionId;

    private int columns = 1;

    private LayoutInflater inflater;

    private Class<H> holderType;

    protected List<GroupItem<T>> data;

    @Inject
    protected ContextUtils contextUtils;

    @Inject
    protected ModuleManager moduleManager;

    protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<ViewMembersInjector>();

    public MultiColumnsAdapter(Context context, Class<H> holderType, String componentId, Fragment fragment) {
        // Non-view members only; view fields are injected per cell through viewsForInjection.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.context = context;
        this.componentId = componentId;
        this.fragment = fragment;
        if (!holderType.isAnnotationPresent(HolderLayout.class)) {
            throw new IllegalArgumentException(String.format("%s is required in all Holder Types", HolderLayout.class.getName()));
        }
        HolderLayout holderLayoutAnnotation = holderType.getAnnotation(HolderLayout.class);
        layoutId = context.getResources().getIdentifier(holderLayoutAnnotation.layout(), "layout", context.getPackageName());
        layoutSectionId = context.getResources().getIdentifier(holderLayoutAnnotation.layoutSection(), "layout", context.getPackageName());
        this.holderType = holderType;
        inflater = LayoutInflater.from(context);
        prepareFields(holderType);
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    private H createNewViewHolder() {
        try {
            return holderType.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a list row to the index in data of its first entry: a section takes one entry, an item
     * row up to columns entries, stopping at the next section. E.g. columns 3, data [S, a, b, S, c]:
     * row 0 is 0, row 1 is 1, row 2 is 3.
     */
    private int getFirstPositionItem(int position) {
        int index = 0;
        int dataSize = data.size();
        for (int row = 0; row < position; row++) {
            if (data.get(index).isSection()) {
                index++;
            } else {
                int until = index + columns;
                for (int i = index; i < until && i < dataSize && !data.get(i).isSection(); i++) {
                    index++;
                }
            }
        }
        return index;
    }

    private View createSectionView(ViewGroup parent) {
        View view = inflater.inflate(layoutSectionId, parent, false);
        H h = createNewViewHolder();
        h.onPostCreate(context, componentId, null);
        view.setTag(h);
        injectViews(view, h);
        return view;
    }

    private View createGroupView(ViewGroup parent) {
        // A row is a horizontal LinearLayout of equal-weight cells; all but the last get a right
        // margin so the gaps fall only between cells.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        params.rightMargin = (int) contextUtils.getDimensionResource("margin_cards");
        LinearLayout.LayoutParams paramsLastItem = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        paramsLastItem.weight = 1.0f;
        for (int i = 0; i < columns; i++) {
            linearLayout.addView(createNewView(parent), i == columns - 1 ? paramsLastItem : params);
        }
        return linearLayout;
    }

    private View createNewView(ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        H h = createNewViewHolder();
        h.onPostCreate(context, componentId, null);
        view.setTag(h);
        injectViews(view, h);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data index is stored under a position tag at bind time, so the click
                // reflects the recycled view's current item.
                PerformListItemRequest request = new PerformListItemRequest();
                request.setPosition((Integer) v.getTag(contextUtils.getIdIdentifier("position")));
                try {
                    moduleManager.invoke(context, componentId, request, fragment, v);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return view;
    }

    private void bindGroupView(int position, View convertView, ViewGroup parent) {
        ViewGroup linearLayout = (ViewGroup) convertView;
        boolean finishResults = false;
        // Cells after a section header or past the end of data are made invisible rather than
        // gone so the remaining cells keep their width.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View childView = linearLayout.getChildAt(i);
            int pos = position + i;
            childView.setTag(contextUtils.getIdIdentifier("position"), pos);
            GroupItem<T> item = getItem(pos);
            if (item == null || item.isSection()) {
                finishResults = true;
            }
            if (finishResults) {
                childView.setVisibility(View.INVISIBLE);
            } else {
                childView.setVisibility(View.VISIBLE);
                H h = (H) childView.getTag();
                h.bindView(item.getData(), pos, childView, parent);
            }
        }
    }

    /**
     * Row count matches getFirstPositionItem's walk: each header is a row and a partial item row
     * is closed before it, e.g. 7 items in 3 columns give 3 rows.
     */
    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        }
        int count = 0;
        int aux = 0;
        for (GroupItem<T> item : data) {
            if (item.isSection()) {
                if (aux > 0) {
                    aux = 0;
                    count++;
                }
                count++;
            } else {
                aux++;
                if (aux >= columns) {
                    aux = 0;
                    count++;
                }
            }
        }
        if (aux > 0) {
            count++;
        }
        return count;
    }

    /**
     * Takes an index in the data, not a row; null past the end.
     */
    @Override
    public GroupItem<T> getItem(int position) {
        return (data != null && position < data.size()) ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(getFirstPositionItem(position)).getType();
    }

    public void setGroupData(List<GroupItem<T>> result) {
        // Grouped data needs a section layout; the annotation name must resolve to a real layout.
        if (layoutSectionId == 0) {
            throw new IllegalArgumentException("layoutSection is required in HolderLayout");
        }
        this.data = result;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int firstPositionItem = getFirstPositionItem(position);
        GroupItem<T> item = getItem(firstPositionItem);
        // View types separate headers from item rows, so a recycled view always matches the item
        // kind.
        if (convertView == null) {
            convertView = item.isSection() ? createSectionView(parent) : createGroupView(parent);
        }
        if (item.isSection()) {
            H h = (H) convertView.getTag();
            h.bindSectionView(item.getNameSection(), firstPositionItem, convertView, parent);
        } else {
            bindGroupView(firstPositionItem, convertView, parent);
        }
        return convertView;
    }

    private void injectViews(View v, H holder) {
        for (ViewMembersInjector injector : viewsForInjection) {
            injector.reallyInjectMembers(holder, v);
        }
        RoboInjector injector = RoboGuice.getInjector(context);
        injector.injectMembersWithoutViews(holder);
    }

    private void prepareFields(Class<?> classDef) {
        for (Field field : classDef.getDeclaredFields()) {
            if (field.isAnnotationPresent(InjectView.class)) {
                field.setAccessible(true);
                viewsForInjection.add(new ViewMembersInjector(field, field.getAnnotation(InjectView.class)));
            }
        }
    }

    class ViewMembersInjector {
        protected Field field;
        protected InjectView annotation;

        public ViewMembersInjector(Field field, InjectView annotation) {
            this.field = field;
            this.annotation = annotation;
        }

        /**
         * A negative id in the annotation means the view is looked up by tag; a missing view
         * leaves the field untouched.
         */
        public void reallyInjectMembers(Object o, View view) {
            View theView = annotation.value() < 0 ? view.findViewWithTag(annotation.tag()) : view.findViewById(annotation.value());
            try {
                if (theView != null) {
                    field.set(o, theView);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s",
                        theView.getClass(), theView, field.getType(), field.getName()));
            }
        }
    }

}
