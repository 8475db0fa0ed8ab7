package ly.apps.api.entities;

import java.io.Serializable;
import java.util.List;

/**
 * One device of a Google account: its id and name, the OAuth token it holds and the scopes granted.
 */
public class AuthGoogleDevice implements Serializable {

    /**
     * Identifies the device within the account's device list.
     */
    private String deviceId;
    private String name;
    /**
     * OAuth token this device holds for the account.
     */
    private String secretToken;
    /**
     * Names of the granted OAuth scopes.
     */
    private List<String> permissions;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

}
