package ly.apps.api.services.modules;

/**
 * The theme and number of list columns chosen for the current screen class and orientation.
 */
public class ListDeviceProperties {

    private String theme;
    /**
     * How many columns the list is split into for this screen class and orientation.
     */
    private int columns;

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

}
