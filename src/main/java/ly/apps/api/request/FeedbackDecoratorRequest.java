/*
 * Configures a feedback decoration with a progress flag, a feedback type, a message, menu items
 * and an image holder. The type is kept as a string and converted to TypeFeedback only when read.
 */
package ly.apps.api.request;

import java.util.List;

import ly.apps.api.enums.TypeFeedback;

public class FeedbackDecoratorRequest extends ViewDecoratorRequest {

    /**
     * Defaults to false, so no progress is shown unless it is set.
     */
    private boolean showProgress = false;

    /**
     * Defaults to "replaceContent". Both setFeedback and setTypeFeedback write this field, so
     * whichever runs last wins.
     */
    private String typeFeedback = "replaceContent";

    private String message;
    private List<MenuItemRequest> items;
    private String imageHolder;

    public String getImageHolder() {
        return imageHolder;
    }

    public void setImageHolder(String imageHolder) {
        this.imageHolder = imageHolder;
    }

    /**
     * Converts on every call, so the result follows the latest string stored by either setter.
     */
    public TypeFeedback getTypeFeedback() {
        return TypeFeedback.convert(typeFeedback);
    }

    public void setFeedback(String feedback) {
        this.typeFeedback = feedback;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<MenuItemRequest> getItems() {
        return items;
    }

    public void setItems(List<MenuItemRequest> items) {
        this.items = items;
    }

    public void setTypeFeedback(String typeFeedback) {
        this.typeFeedback = typeFeedback;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
