package ly.apps.api.adapters;

/**
 * One entry of grouped list data: either an item carrying data or a section header carrying its
 * name.
 */
public class GroupItem<T> {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SECTION = 1;

    private T data;
    private String nameSection;
    private boolean section;

    public GroupItem(T data) {
        this.data = data;
    }

    public GroupItem(String nameSection) {
        this.nameSection = nameSection;
        this.section = true;
    }

    public T getData() {
        return data;
    }

    public String getNameSection() {
        return nameSection;
    }

    public boolean isSection() {
        return section;
    }

    /**
     * Used as the adapter view type: 0 for an item, 1 for a section.
     */
    public int getType() {
        return section ? TYPE_SECTION : TYPE_ITEM;
    }

}
