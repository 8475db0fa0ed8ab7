/*
 * Adds nothing to Datable; only the distinct type sets it apart.
 */
package ly.apps.api.request;

public class ActionReloadRequest<T> extends Datable<T> {
}
