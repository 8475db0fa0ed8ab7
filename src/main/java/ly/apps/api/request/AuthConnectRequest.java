package ly.apps.api.request;

import java.io.Serializable;

/**
 * A marker request that carries no parameters.
 */
public class AuthConnectRequest implements Serializable{

    // Ou seja não recebe parametros.
}
