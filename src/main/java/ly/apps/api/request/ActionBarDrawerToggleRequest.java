/*
 * A serializable holder for three plain strings: the close and open content descriptions and the
 * drawer title. The setters store values as given, with no lookup or conversion, so every field
 * stays null until set.
 */
package ly.apps.api.request;

import java.io.Serializable;

public class ActionBarDrawerToggleRequest implements Serializable {

    private String closeContentDescRes;

    private String openContentDescRes;

    private String drawerTitle;

    public String getCloseContentDescRes() {
        return closeContentDescRes;
    }

    public void setCloseContentDescRes(String closeContentDescRes) {
        this.closeContentDescRes = closeContentDescRes;
    }

    public String getOpenContentDescRes() {
        return openContentDescRes;
    }

    public void setOpenContentDescRes(String openContentDescRes) {
        this.openContentDescRes = openContentDescRes;
    }

    public String getDrawerTitle() {
        return drawerTitle;
    }

    public void setDrawerTitle(String drawerTitle) {
        this.drawerTitle = drawerTitle;
    }
}
