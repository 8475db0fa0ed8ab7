/*
 * Adds nothing to ModelListRequest; only the distinct type sets it apart.
 */
package ly.apps.api.request;

public class ModelListReloadRequest<T> extends ModelListRequest<T> {

}
