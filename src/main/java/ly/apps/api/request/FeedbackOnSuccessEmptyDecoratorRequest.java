/*
 * Adds no fields to FeedbackDecoratorRequest; only the distinct type sets it apart.
 */
package ly.apps.api.request;

public class FeedbackOnSuccessEmptyDecoratorRequest extends FeedbackDecoratorRequest{

}
