/*
 * Stores the service name as a string. The getter converts it through AuthServices.convert on
 * every call.
 */
package ly.apps.api.request;

import java.io.Serializable;

import ly.apps.api.services.AuthServices;

public class CheckAuthConnectRequest implements Serializable{

    private String service;

    public AuthServices getService() {
        return AuthServices.convert(service);
    }

    public void setService(String service) {
        this.service = service;
    }
}
