/*
 * Adapts a list of GroupItem entries to a list view in which each row holds up to `columns` items
 * side by side, while a section header takes a full row of its own. getFirstPositionItem maps row
 * positions back to data indexes, and getCount, getView and the view-type methods depend on that
 * mapping agreeing with the row count. Views are inflated from the layouts named by the holder
 * type's HolderLayout annotation, and each cell gets a fresh holder whose InjectView fields are
 * filled by reflection. Each cell's data index is stored as a view tag, so a click hands the
 * matching GroupItem to the listener.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.fortysevendeg.ninecardslauncher.R;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ly.apps.api.adapters.BindableView;
import ly.apps.api.adapters.GroupItem;
import ly.apps.api.adapters.HolderLayout;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.inject.RoboInjector;

public class MultiColumnsListAdapter<Holder extends BindableView<Result>, Result> extends BaseAdapter {

    private Context context;

    private int layoutId;

    private int layoutSectionId;

    private int columns;

    private LayoutInflater inflater;

    private Class<Holder> holderType;

    private boolean supportSections = false;

    /**
     * Flat list of items and section markers. It is null until setData, setGroupData or addData
     * runs, and the size and item accessors treat null as empty.
     */
    protected List<GroupItem<Result>> data;

    private MultiColumnListAdapterListener listener;

    @Inject
    protected ContextUtils contextUtils;

    /**
     * Holds data indexes as Integer objects, so remove(Object) removes by value rather than by
     * position. That is why the methods box their argument.
     */
    private List<Integer> itemsSelected = new ArrayList<Integer>();

    protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<ViewMembersInjector>();

    private int resBackgroundDefault;
    private int resBackgroundSelected;
    /**
     * Stays false until addSelected is first called, so cells keep the backgrounds from their
     * layouts until selection is used.
     */
    boolean refreshBackgroundSelected = false;

    /**
     * columns starts at 0, so setColumns must be called with at least 1 before the list queries
     * the adapter. getCount divides by it when sections are off.
     */
    public MultiColumnsListAdapter(Context context, Class<Holder> holderType, MultiColumnListAdapterListener itemClickListener) {
        // Fills contextUtils before the theme lookups below use it.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.context = context;
        this.listener = itemClickListener;
        resBackgroundDefault = contextUtils.getDrawableResourceFromTheme("background_list_default");
        resBackgroundSelected = contextUtils.getDrawableResourceFromTheme("background_list_selected");
        if (!holderType.isAnnotationPresent(HolderLayout.class)) {
            throw new IllegalArgumentException(String.format("%s is required in al Holder Types", HolderLayout.class.getName()));
        }
        HolderLayout holderLayoutAnnotation = holderType.getAnnotation(HolderLayout.class);
        // getIdentifier returns 0 for a missing name. setGroupData rejects a section layout id of
        // 0.
        layoutId = context.getResources().getIdentifier(holderLayoutAnnotation.layout(), "layout", context.getPackageName());
        layoutSectionId = context.getResources().getIdentifier(holderLayoutAnnotation.layoutSection(), "layout", context.getPackageName());
        this.holderType = holderType;
        inflater = LayoutInflater.from(context);
        prepareFields(holderType);
    }

    public void addSelected(int i) {
        refreshBackgroundSelected = true;
        if (!itemsSelected.contains(new Integer(i))) {
            itemsSelected.add(new Integer(i));
            notifyDataSetChanged();
        }
    }

    public void removeSelected(int i) {
        if (itemsSelected.contains(new Integer(i))) {
            itemsSelected.remove(new Integer(i));
            notifyDataSetChanged();
        }
    }

    public void clearSelected() {
        itemsSelected.clear();
        notifyDataSetChanged();
    }

    public List<Integer> getItemsSelected() {
        return itemsSelected;
    }

    public int getSizeSelected() {
        return itemsSelected.size();
    }

    public boolean containItemSelected(int i) {
        return itemsSelected.contains(new Integer(i));
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Needs a no-argument constructor the adapter can reach. Reflection failures are rethrown
     * unchecked.
     */
    protected Holder createNewViewHolder() {
        try {
            return holderType.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Without sections, row n starts at n × columns; for example, row 2 with 3 columns starts at
     * index 6. With sections, the method replays the rows: a section takes one row, and an item
     * row takes up to `columns` consecutive items, stopping early at a section or the end. For
     * data [S, a, b, c, d, S, e] and 3 columns, rows start at 0, 1, 4, 5 and 6.
     */
    private int getFirstPositionItem(int position) {
        if (columns != 1) {
            if (!supportSections) {
                return position * columns;
            } else {
                int numCol = 0;
                int dataSize = data.size();
                for (int index = 0; index < position; index++) {
                    if (data.get(numCol).isSection()) {
                        numCol++;
                    } else {
                        int until = numCol + columns;
                        for (int i = numCol; i < until; i++) {
                            if (i < dataSize && !data.get(i).isSection()) {
                                numCol++;
                            } else {
                                break;
                            }
                        }
                    }
                }
                return numCol;
            }
        } else {
            return position;
        }
    }

    protected View createSectionView(ViewGroup parent) {
        View view = inflater.inflate(layoutSectionId, parent, false);
        Holder h = createNewViewHolder();
        h.onPostCreate(context, null, null);
        view.setTag(h);
        injectViews(view, h);
        return view;
    }

    /**
     * Builds one LinearLayout per row with `columns` equally weighted cells. Every cell but the
     * last gets a right margin, so gaps appear only between cells.
     */
    protected View createGroupView(final ViewGroup parent) {
        View view;
        if (columns <= 1) {
            view = createNewView(parent);
        } else {
            LinearLayout linearLayout = new LinearLayout(context);
            view = linearLayout;
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            params.rightMargin = (int) contextUtils.getContext().getResources().getDimension(R.dimen.margin_cards);
            LinearLayout.LayoutParams paramsLastItem = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsLastItem.weight = 1.0f;
            for (int i = 0; i < columns; i++) {
                if (i >= columns - 1) {
                    linearLayout.addView(createNewView(parent), paramsLastItem);
                } else {
                    linearLayout.addView(createNewView(parent), params);
                }
            }
        }
        return view;
    }

    private View createNewView(final ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        Holder h = createNewViewHolder();
        h.onPostCreate(context, null, null);
        view.setTag(h);
        injectViews(view, h);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the data index bound to this cell. It reports the matching GroupItem only
                // when the index is within the current data and a listener exists.
                int position = (Integer) v.getTag(contextUtils.getIdIdentifier("position"));
                if (position < data.size() && listener != null) {
                    listener.onClick(data.get(position));
                }
            }
        });
        return view;
    }

    private void selectedView(int position, View convertView) {
        // Backgrounds are touched only once selection has been used. After that, every bound cell
        // is set to either the selected or the default drawable, so recycled cells don't keep a
        // stale highlight.
        if (refreshBackgroundSelected) {
            if (containItemSelected(position)) {
                convertView.setBackgroundResource(resBackgroundSelected);
            } else {
                convertView.setBackgroundResource(resBackgroundDefault);
            }
        }
    }

    /**
     * In a multi-column row, the cells take consecutive indexes from the row start. Once a cell
     * lands on a section, it and every later cell in the row turn INVISIBLE, as do cells past the
     * end of the data. The row therefore keeps its column widths while showing fewer items.
     */
    private void bindGroupView(int position, View convertView, ViewGroup parent) {
        if (columns <= 1) {
            Holder h = (Holder) convertView.getTag();
            convertView.setTag(contextUtils.getIdIdentifier("position"), position);
            selectedView(position, convertView);
            h.bindView(getResultItem(position), position, convertView, parent);
        } else {
            ViewGroup linearLayout = (ViewGroup) convertView;
            boolean finishResults = false;
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View childView = linearLayout.getChildAt(i);
                int pos = position + i;
                childView.setTag(contextUtils.getIdIdentifier("position"), pos);
                Holder h = (Holder) childView.getTag();
                if (!finishResults && getItem(pos) != null && getItem(pos).isSection()) {
                    finishResults = true;
                }
                Result result = getResultItem(pos);
                if (finishResults || result == null) {
                    childView.setVisibility(View.INVISIBLE);
                } else {
                    childView.setVisibility(View.VISIBLE);
                    selectedView(pos, childView);
                    h.bindView(result, pos, convertView, parent);
                }
            }
        }
    }

    public int size() {
        return (data == null) ? 0 : data.size();
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        } else {
            if (columns == 1) {
                return data.size();
            } else {
                if (!supportSections) {
                    // Rounds up. For example, 7 items in 3 columns give 7 / 3 = 2 full rows plus 1
                    // for the remainder, so 3 rows.
                    int count = data.size() / columns;
                    if (data.size() % columns > 0) {
                        count += 1;
                    }
                    return count;
                } else {
                    // Mirrors getFirstPositionItem: each section is a row, and the next section or
                    // the end closes a partly filled item row. [S, a, b, c, d, S, e] with 3
                    // columns gives S | a b c | d | S | e, which is five rows.
                    int count = 0;
                    int aux = 0;
                    for(GroupItem<Result> item : data) {
                        if (item.isSection()) {
                            count++;
                            if (aux > 0) {
                                aux = 0;
                                count++;
                            }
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
            }
        }
    }

    @Override
    public GroupItem<Result> getItem(int position) {
        return (data != null && position < data.size()) ? data.get(position) : null;
    }

    public Result getResultItem(int position) {
        return (data != null && position < data.size()) ? data.get(position).getData() : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Sections and item rows use different layouts, so they need separate recycling pools.
        return supportSections ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The list framework requires this value to fall between 0 and getViewTypeCount() − 1.
        return getItem(getFirstPositionItem(position)).getType();
    }

    public boolean isSection(int position) {
        return getItem(getFirstPositionItem(position)).isSection();
    }

    public List<GroupItem<Result>> getData() {
        return data;
    }

    /**
     * Keeps the caller's list itself rather than a copy. It requires the holder's HolderLayout to
     * name a section layout that resolved.
     */
    public void setGroupData(List<GroupItem<Result>> result) {
        if (layoutSectionId == 0) {
            throw new IllegalArgumentException("layoutSection is required in HolderLayout");
        }
        this.supportSections = true;
        this.data = result;
        notifyDataSetChanged();
    }

    /**
     * Wraps each result in a GroupItem and reuses the existing list when there is one. Sections
     * are switched off.
     */
    public void setData(List<Result> result) {
        this.supportSections = false;
        if (data == null) {
            data = new ArrayList<GroupItem<Result>>();
        } else {
            data.clear();
        }
        for (Result item : result) {
            data.add(new GroupItem<Result>(item));
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts the new items at the front in their given order: adding [x, y] to [a, b] gives [x,
     * y, a, b]. The section mode stays as it was.
     */
    public void addData(List<Result> result) {
        if (data == null) {
            data = new ArrayList<GroupItem<Result>>();
        }
        int count = 0;
        for(Result item : result) {
            data.add(count, new GroupItem<Result>(item));
            count++;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int firstPositionItem = getFirstPositionItem(position);
        GroupItem<Result> item = getItem(firstPositionItem);
        // A recycled view is reused as is, so it must be the same kind as the item.
        // getItemViewType is what lets the list hand back the matching kind.
        if (convertView == null) {
            if (item.isSection()) {
                convertView = createSectionView(parent);
            } else {
                convertView = createGroupView(parent);
            }
        }
        if (item.isSection()) {
            Holder h = (Holder) convertView.getTag();
            convertView.setTag(contextUtils.getIdIdentifier("position"), firstPositionItem);
            h.bindSectionView(item.getNameSection(), firstPositionItem, convertView, parent);
        } else {
            bindGroupView(firstPositionItem, convertView, parent);
        }
        return convertView;
    }

    /**
     * View fields are filled first, then Guice injects the holder's non-view members, such as
     * ListItemAppView's ContextUtils.
     */
    public void injectViews(View v, Holder holder) {
        for(ViewMembersInjector injector: viewsForInjection)
            injector.reallyInjectMembers(holder, v);

        RoboInjector injector = RoboGuice.getInjector(context);
        injector.injectMembersWithoutViews(holder);
    }

    /**
     * Runs once per adapter. It collects only fields declared on the holder class itself, not
     * inherited ones.
     */
    private void prepareFields(Class classDef) {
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

        public ViewMembersInjector(final Field field, final InjectView annotation) {
            this.field = field;
            this.annotation = annotation;
        }

        /**
         * A negative annotation value means lookup by tag; otherwise the lookup is by id. A view
         * that isn't found leaves the field unchanged. A view of the wrong type raises an
         * IllegalArgumentException naming both types and the field.
         */
        public void reallyInjectMembers(Object o, View view) {
            View theView = null;
            try {
                if (annotation.value() < 0)
                    theView = view.findViewWithTag(annotation.tag());
                else
                    theView = view.findViewById(annotation.value());

                if (theView != null)
                    field.set(o, theView);

            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);

            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s",
                        theView != null ? theView.getClass() : "(null)", theView, field.getType(), field.getName()));
            }
        }
    }

    public interface MultiColumnListAdapterListener<Result> {

        public void onClick(GroupItem<Result> item);

    }

}
