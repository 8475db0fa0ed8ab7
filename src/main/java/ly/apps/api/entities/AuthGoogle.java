package ly.apps.api.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A Google account linked to a user and the devices it was authorised on.
 */
public class AuthGoogle implements Serializable {

    private String email;
    /**
     * One entry per device the account was authorised on.
     */
    private List<AuthGoogleDevice> devices;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<AuthGoogleDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<AuthGoogleDevice> devices) {
        this.devices = devices;
    }

}
