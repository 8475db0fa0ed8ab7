/*
 * Carries a provider name. The field is public, so it can be set directly as well as through the
 * setter.
 */
package ly.apps.api.request;

import java.io.Serializable;

public class RegisterLocationServiceRequest implements Serializable{

    public String provider;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
