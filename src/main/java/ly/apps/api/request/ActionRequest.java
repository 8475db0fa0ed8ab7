/*
 * Adds nothing to Datable; only the distinct type sets it apart.
 */
package ly.apps.api.request;

public class ActionRequest<T> extends Datable<T> {
}
