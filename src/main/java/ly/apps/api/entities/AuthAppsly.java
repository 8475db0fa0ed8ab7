package ly.apps.api.entities;

import java.io.Serializable;

/**
 * A login with the backend's own user name and password.
 */
public class AuthAppsly implements Serializable {

    /**
     * Credentials for a login with the backend's own user name and password.
     */
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
