package ly.apps.api.response;

import java.io.Serializable;

/**
 * This class represents the Disconnect Auth Service response.
 */
public class AuthDisconnectResponse implements Serializable {

    /**
     * False by default, so a response that never sets this field reads as unsuccessful.
     */
    private boolean successfully;

    public boolean isSuccessfully() {
        return successfully;
    }

    public void setSuccessfully(boolean successfully) {
        this.successfully = successfully;
    }

}
