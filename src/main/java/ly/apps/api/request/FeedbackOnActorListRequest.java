/*
 * Extends ViewDecoratorRequest directly, so it carries none of the feedback fields.
 */
package ly.apps.api.request;

public class FeedbackOnActorListRequest extends ViewDecoratorRequest {



}
