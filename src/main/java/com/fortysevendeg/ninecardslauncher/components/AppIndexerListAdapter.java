/*
 * Backs a list that can show its items several per row, optionally split into full-width section
 * header rows, and supports fast scrolling by letter. Items are wrapped in GroupItem objects in a
 * flat data list; list rows are computed from it on the fly, so getCount, getFirstPositionItem and
 * getPositionForSection must all walk the data with the same rule. A section always takes a row
 * alone, and a row of items ends after columns items or at the next section. Row views come from a
 * holder class that must carry a HolderLayout annotation. Its @InjectView fields are found once by
 * reflection and filled on every new view. Clicks read a position tag stored on each cell during
 * binding and report that GroupItem to the listener.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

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

/**
 * Holder is instantiated reflectively through its no-argument constructor for every new cell or
 * section view, then bound to items of type T.
 */
public class AppIndexerListAdapter<Holder extends BindableView<T>, T> extends BaseAdapter implements SectionIndexer {

    private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    protected List<GroupItem<T>> data;

    private int layoutId;

    private int layoutSectionId;

    private Class<Holder> holderType;

    private LayoutInflater inflater;

    /**
     * Set only by setGroupData and cleared by setData; it decides whether rows are computed with
     * section breaks and whether two view types are used.
     */
    private boolean supportSections = false;

    /**
     * Row counting divides by this value, so it must be set to at least 1 before the list asks for
     * counts.
     */
    private int columns;

    /**
     * Holds data positions, not row positions; the same indices are compared against each cell's
     * position in selectedView.
     */
    private List<Integer> itemsSelected = new ArrayList<Integer>();

    private Context context;

    private int resBackgroundDefault;

    private int resBackgroundSelected;

    private int paddingDefault;

    private int spacingLetters;

    private MultiColumnListAdapterListener listener;

    @Inject
    protected ContextUtils contextUtils;

    /**
     * Built once in the constructor from the holder class's fields and reused for every inflated
     * view.
     */
    protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<>();

    /**
     * Stays false until the first addSelected call, so backgrounds keep their inflated look until
     * selection is first used; it is never reset.
     */
    boolean refreshBackgroundSelected = false;

    public int size() {
        return data == null ? 0 : data.size();
    }

    public AppIndexerListAdapter(final Context context, final Class<Holder> holderType,
                                 final MultiColumnListAdapterListener listener) {
        // Member injection must run first because contextUtils is needed on the next lines.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.context = context;
        this.listener = listener;

        resBackgroundDefault = contextUtils.getDrawableResourceFromTheme("background_list_default");
        resBackgroundSelected = contextUtils.getDrawableResourceFromTheme("background_list_selected");
        paddingDefault = (int) contextUtils.getDimensionResource("margin_default");
        spacingLetters = (int) contextUtils.getDimensionResource("spacing_letters");

        // Without the annotation there is no layout to inflate, so construction fails early.
        if (!holderType.isAnnotationPresent(HolderLayout.class)) {
            throw new IllegalArgumentException(String.format("%s is required in al Holder Types", HolderLayout.class.getName()));
        }

        HolderLayout holderLayoutAnnotation = holderType.getAnnotation(HolderLayout.class);

        // Layout names are resolved by name at runtime; getIdentifier yields 0 when no such layout
        // exists, which setGroupData checks for sections.
        layoutId = context.getResources().getIdentifier(holderLayoutAnnotation.layout(), "layout",
                context.getPackageName());
        layoutSectionId = context.getResources().getIdentifier(holderLayoutAnnotation.layoutSection(),
                "layout", context.getPackageName());

        this.holderType = holderType;
        inflater = LayoutInflater.from(context);

        prepareFields(holderType);
    }

    public void addSelected(int position) {
        refreshBackgroundSelected = true;
        // Duplicates are ignored, and no refresh is triggered when nothing changed.
        if (!itemsSelected.contains(new Integer(position))) {
            itemsSelected.add(new Integer(position));
            notifyDataSetChanged();
        }
    }

    public void removeSelected(int position) {
        if (itemsSelected.contains(new Integer(position))) {
            // Passing an Integer object selects remove(Object), removing the value; an int would
            // remove by list index instead.
            itemsSelected.remove(new Integer(position));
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

    public boolean containItemSelected(int position) {
        return itemsSelected.contains(new Integer(position));
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    protected Holder createNewViewHolder() {
        try {
            return (Holder) holderType.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Maps a list row to the index of its first item in data
    private int getFirstPositionItem(int row) {
        if (columns == 1) {
            return row;
        } else {
            if (!supportSections) {
                return row * columns;
            } else {
                // Replays the row rule from the start. With columns 3 and data [S, a, b, c, d, S,
                // e], row 0 is S (count 1), row 1 takes a, b, c (count 4), and row 2 stops at the
                // section after d (count 5), so row 3 starts at index 5.
                int count = 0;
                int size = data.size();
                for (int i = 0; i < row; i++) {
                    if (data.get(count).isSection()) ++count;
                    else {
                        int until = count + columns;
                        for (int j = count; j < until && j < size; j++) {
                            if (!data.get(j).isSection()) {
                                ++count;
                            } else {
                                break;
                            }
                        }
                    }
                }
                return count;
            }
        }
    }

    protected View createSectionView(ViewGroup parent) {
        View view = inflater.inflate(layoutSectionId, parent, false);
        view.setPadding(paddingDefault, 0, spacingLetters, 0);
        Holder holder = createNewViewHolder();
        holder.onPostCreate(context, null, null);
        view.setTag(holder);
        injectViews(view, holder);
        return view;
    }

    protected View createGroupView(ViewGroup parent) {
        View view;
        // One column uses the bare cell view; several columns are wrapped in a horizontal
        // LinearLayout holding one cell per column.
        if (columns <= 1) {
            view = createNewView(parent);
        } else {
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(paddingDefault, 0, spacingLetters, 0);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            // Zero width with weight 1 splits the row evenly; every cell but the last also gets a
            // card margin on its right.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, AbsListView.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            lp.rightMargin = (int) contextUtils.getContext().getResources().getDimension(R.dimen.margin_cards);
            LinearLayout.LayoutParams lpLast = new LinearLayout.LayoutParams(0, AbsListView.LayoutParams.MATCH_PARENT);
            lpLast.weight = 1;
            for (int i = 0; i < columns; i++) {
                if (i >= columns - 1) {
                    layout.addView(createNewView(parent), lpLast);
                } else {
                    layout.addView(createNewView(parent), lp);
                }
            }
            view = layout;
        }
        return view;
    }

    private View createNewView(ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        Holder holder = createNewViewHolder();
        holder.onPostCreate(context, null, null);
        view.setTag(holder);
        injectViews(view, holder);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the data index written by bindGroupView; the size check ignores
                // clicks on cells that point past the end of the data.
                int position = (Integer) view.getTag(contextUtils.getIdIdentifier("position"));
                if (position < data.size() && listener != null) {
                    listener.onClick(data.get(position));
                }
            }
        });
        return view;
    }

    private void selectedView(int position, View convertView) {
        // Once selection is in use, each bind sets the background explicitly, so recycled views
        // never keep a stale highlight.
        if (refreshBackgroundSelected) {
            if (containItemSelected(position)) {
                convertView.setBackgroundResource(resBackgroundSelected);
            } else {
                convertView.setBackgroundResource(resBackgroundDefault);
            }
        }
    }

    private void bindGroupView(int position, View convertView, ViewGroup parent) {
        if (columns <= 1) {
            Holder holder = (Holder) convertView.getTag();
            convertView.setTag(contextUtils.getIdIdentifier("position"), position);
            selectedView(position, convertView);
            holder.bindView(getResultItem(position), position, convertView, parent);
        } else {
            ViewGroup group = ((ViewGroup) convertView);
            boolean finishResults = false;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Cells in a multi-column row hold consecutive data indices starting at the row's
                // first item.
                int pos = position + i;
                child.setTag(contextUtils.getIdIdentifier("position"), pos);
                Holder holder = (Holder) child.getTag();
                // Once a section appears inside the row, it and every later cell are hidden,
                // because the section gets its own row.
                if (!finishResults && getItem(pos) != null && getItem(pos).isSection()) {
                    finishResults = true;
                }
                T result = getResultItem(pos);
                // Cells past the end of the data get a null result and are made invisible, keeping
                // their space so the row layout stays even.
                if (!finishResults && result != null) {
                    child.setVisibility(View.VISIBLE);
                    selectedView(pos, child);
                    holder.bindView(result, pos, convertView, parent);
                } else {
                    child.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        } else if (columns == 1) {
            return data.size();
        } else {
            if (!supportSections) {
                // Without sections this is a ceiling division: 7 items in 3 columns give 2 full
                // rows plus 1 partial, so 3.
                int count = data.size() / columns;
                if (data.size() % columns > 0) {
                    count++;
                }
                return count;
            } else {
                // Each section adds one row and first closes any partial item row before it. For
                // [S, a, b, c, d, S, e] with 3 columns: S→1, a b c→2, d pending, S→4, e pending,
                // end→5 rows.
                int count = 0;
                int aux = 0;
                for (GroupItem<T> result : data) {
                    if (result.isSection()) {
                        count++;
                        if (aux > 0) {
                            count++;
                            aux = 0;
                        }
                    } else {
                        aux++;
                        if (aux >= columns) {
                            count++;
                            aux = 0;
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

    @Override
    public GroupItem<T> getItem(int position) {
        return data != null && position < data.size() ? data.get(position) : null;
    }

    public T getResultItem(int position) {
        return data != null && position < data.size() ? data.get(position).getData() : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Section and item rows are built differently, so with sections the list must recycle them
        // separately.
        return supportSections ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A row's type is taken from its first data item, so a section row and an item row never
        // share a recycled view.
        return getItem(getFirstPositionItem(position)).getType();
    }

    public boolean isSection(int position) {
        return getItem(getFirstPositionItem(position)).isSection();
    }

    public List<GroupItem<T>> getData() {
        return data;
    }

    public void setGroupData(List<GroupItem<T>> result) {
        // Grouped data needs the section layout; 0 means the HolderLayout name did not resolve.
        if (layoutSectionId == 0) {
            throw new IllegalArgumentException("layoutSection is required in HolderLayout");
        } else {
            supportSections = true;
            data = result;
            notifyDataSetChanged();
        }
    }

    public void setData(List<T> result) {
        supportSections = false;
        if (data == null) {
            data = new ArrayList<GroupItem<T>>();
        } else {
            data.clear();
        }
        for (T item : result) {
            data.add(new GroupItem(item));
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> result) {
        if (data == null) {
            data = new ArrayList<GroupItem<T>>();
        }
        int count = 0;
        for (T item : result) {
            // Each new item is inserted at an increasing index, so the batch keeps its own order
            // and sits before the existing data.
            data.add(count, new GroupItem(item));
            count++;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int firstPositionItem = getFirstPositionItem(position);
        GroupItem<T> item = getItem(firstPositionItem);
        // New views are built by the kind of the row's first item; reused views already match it
        // through getItemViewType.
        if (convertView == null) {
            if (item.isSection()) {
                convertView = createSectionView(parent);
            } else {
                convertView = createGroupView(parent);
            }
        }
        if (item.isSection()) {
            Holder holder = (Holder) convertView.getTag();
            convertView.setTag(contextUtils.getIdIdentifier("position"), firstPositionItem);
            holder.bindSectionView(item.getNameSection(), firstPositionItem, convertView, parent);
        } else {
            bindGroupView(firstPositionItem, convertView, parent);
        }
        return convertView;
    }

    public void injectViews(View view, Holder holder) {
        // Fills the holder's @InjectView fields from this view, then lets RoboGuice inject its
        // other members.
        for (ViewMembersInjector viewMembersInjector : viewsForInjection) {
            viewMembersInjector.reallyInjectMembers(holder, view);
        }

        RoboInjector injector = RoboGuice.getInjector(context);
        injector.injectMembersWithoutViews(holder);
    }

    private void prepareFields(Class clazz) {
        // getDeclaredFields covers only fields declared on the holder class itself; setAccessible
        // lets private fields be assigned.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(InjectView.class)) {
                field.setAccessible(true);
                viewsForInjection.add(new ViewMembersInjector(field, field.getAnnotation(InjectView.class)));
            }
        }
    }

    @Override
    public Object[] getSections() {
        // 27 one-character sections: "#" followed by A to Z, matching the indices
        // getPositionForSection accepts.
        String[] sections = new String[ALPHABET.length()];
        for (int i = 0, j = ALPHABET.length(); i < j; i++)
            sections[i] = ALPHABET.substring(i, i + 1);
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        String letter = ALPHABET.substring(sectionIndex, sectionIndex + 1);
        int count = 0;
        int aux = 0;
        // Counts rows with the same rule as getCount until it reaches the first section whose
        // display name starts with the letter. For [S(A), a, b, c, d, S(B)] with 3 columns, letter
        // B: S(A)→1, a b c→2, d pending, then S(B) closes it, giving row 3.
        for (GroupItem<T> groupResult : data) {
            if (!groupResult.isSection()) {
                aux++;
                if (aux >= columns) {
                    count++;
                    aux = 0;
                }
            } else {
                // The section name, lowercased, is used as a string resource key; the looked-up
                // text, uppercased, is compared with the letter.
                String result = contextUtils.getString(groupResult.getNameSection().toLowerCase()).toUpperCase();
                if (result.startsWith(letter)) {
                    // aux resets whenever it reaches columns, so a non-zero remainder means a
                    // partial item row still precedes this section.
                    if (aux % columns != 0) {
                        count++;
                    }
                    return count;
                } else {
                    count++;
                    if (aux > 0) {
                        count++;
                        aux = 0;
                    }
                }
            }
        }
        // No section matches the letter.
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports the first section.
        return 0;
    }

    public interface MultiColumnListAdapterListener<T> {

        void onClick(GroupItem<T> item);

    }

    class ViewMembersInjector {

        protected Field field;

        protected InjectView annotation;

        public ViewMembersInjector(Field field, InjectView annotation) {
            this.field = field;
            this.annotation = annotation;
        }

        public void reallyInjectMembers(Object holder, View view) {
            View foundView = null;
            try {
                // A negative id means the annotation named a tag, so the view is looked up by tag
                // rather than by id.
                if (annotation.value() < 0) {
                    foundView = view.findViewWithTag(annotation.tag());
                } else {
                    foundView = view.findViewById(annotation.value());
                }

                // When no matching view is found, the field is left as it was.
                if (foundView != null) {
                    field.set(holder, foundView);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                String msg = String.format("Can't assign %s value %s to %s field %s",
                        foundView != null ? foundView.getClass() : "(null)", foundView, field.getType(),
                        field.getName());
                throw new IllegalArgumentException(msg);
            }
        }
    }
}
