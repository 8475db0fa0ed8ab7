package ly.apps.api.request;

import java.io.Serializable;

/**
 * Asks UserService to register a user: anonymously, or with a user name and password.
 */
public class RegisterUserServiceRequest implements Serializable {

    /**
     * Chooses between anonymous registration and registration with the user name and password
     * below.
     */
    private boolean anonymous;
    private String user;
    private String password;

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
