/*
 * Callback pair reporting either an untyped result or an untyped error.
 */
package ly.apps.api.utils;

public interface GeneralDelegate {
    void onResult(Object object);
    void onError(Object object);
}
