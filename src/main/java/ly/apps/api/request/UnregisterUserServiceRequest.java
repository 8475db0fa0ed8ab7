/*
 * A serializable request type with no fields.
 */
package ly.apps.api.request;

import java.io.Serializable;

public class UnregisterUserServiceRequest implements Serializable{

    //nenhum parametro...
}
