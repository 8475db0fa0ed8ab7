package ly.apps.api.entities;

import java.io.Serializable;

/**
 * An anonymous login, identified only by a random id.
 */
public class AuthAnonymous implements Serializable {

    /**
     * The only thing that stands for an anonymous user.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
