package ly.apps.api.entities;

import java.io.Serializable;

/**
 * A linked Facebook account; it carries no data of its own here.
 */
public class AuthFacebook implements Serializable {

}
