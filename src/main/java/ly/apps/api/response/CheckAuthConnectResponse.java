/*
 * Carries the result of checking whether an auth service is connected: a connected flag, false by
 * default, and the service it refers to.
 */
package ly.apps.api.response;

import java.io.Serializable;

import ly.apps.api.services.AuthServices;

/**
 * This class represents the response from the Request of AuthCheckConnect.
 */
public class CheckAuthConnectResponse implements Serializable {

    private boolean connected;
    private AuthServices service;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public AuthServices getService() {
        return service;
    }

    public void setService(AuthServices service) {
        this.service = service;
    }
}
