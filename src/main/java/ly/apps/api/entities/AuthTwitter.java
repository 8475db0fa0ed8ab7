package ly.apps.api.entities;

import java.io.Serializable;

/**
 * A linked Twitter account; it carries no data of its own here.
 */
public class AuthTwitter implements Serializable {

}
