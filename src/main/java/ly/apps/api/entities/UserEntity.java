package ly.apps.api.entities;

import java.io.Serializable;

/**
 * The signed-in user as the backend returns it: its object id and session token, and the
 * credentials or linked accounts it was logged in with.
 */
public class UserEntity implements Serializable {

    private String objectId;
    /**
     * PersistenceServiceImpl sends this as X-Appsly-Session-Token when it has no newer token of
     * its own.
     */
    private String sessionToken;
    private String username;
    private String password;
    /**
     * Linked accounts; null when none are linked.
     */
    private AuthData authData;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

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

    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

}
