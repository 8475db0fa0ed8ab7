/*
 * Base settings for decorating a view. It holds an optional wrapped object, the classes to run
 * after and before, a layout location, a decorator type, and trigger types for the before and
 * after steps. The two trigger setters take strings and convert them at once through
 * TypeTriggerDecorator.convert, so the fields always hold enum values.
 */
package ly.apps.api.request;

import ly.apps.api.enums.TypeDecorator;
import ly.apps.api.enums.TypeTriggerDecorator;

public class ViewDecoratorRequest<T> {

    public ViewDecoratorRequest() {

    }

    /**
     * Stores the given object. The no-argument constructor leaves it null.
     */
    public ViewDecoratorRequest(T object) {
        this.object = object;
    }

    /**
     * Excluded by PrototypeIgnore, like the decorator type.
     */
    @PrototypeIgnore
    private T object;

    private Class<Object> after;

    private Class<Object> before;

    /**
     * Each instance gets its own LayoutLocationRequest with the default placements, so the getter
     * returns a non-null value unless the setter is given null.
     */
    private LayoutLocationRequest layoutLocation = new LayoutLocationRequest();

    /**
     * Defaults to BEFORE, and its setter takes the enum directly rather than a string.
     */
    @PrototypeIgnore
    private TypeDecorator typeDecorator = TypeDecorator.BEFORE;

    /**
     * Both triggers default to PREVIOUS_EVENT until a string setter replaces them.
     */
    private TypeTriggerDecorator triggerBefore = TypeTriggerDecorator.PREVIOUS_EVENT;

    private TypeTriggerDecorator triggerAfter = TypeTriggerDecorator.PREVIOUS_EVENT;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public Class<Object> getAfter() {
        return after;
    }

    public void setAfter(Class<Object> after) {
        this.after = after;
    }

    public Class<Object> getBefore() {
        return before;
    }

    public void setBefore(Class<Object> before) {
        this.before = before;
    }

    public LayoutLocationRequest getLayoutLocation() {
        return layoutLocation;
    }

    public void setLayoutLocation(LayoutLocationRequest layoutLocation) {
        this.layoutLocation = layoutLocation;
    }

    public TypeDecorator getTypeDecorator() {
        return typeDecorator;
    }

    public void setTypeDecorator(TypeDecorator typeDecorator) {
        this.typeDecorator = typeDecorator;
    }

    public TypeTriggerDecorator getTriggerAfter() {
        return triggerAfter;
    }

    /**
     * Converts when the value is set, not when it is read, so the getter returns the stored enum
     * without further work.
     */
    public void setTriggerAfter(String triggerAfter) {
        this.triggerAfter = TypeTriggerDecorator.convert(triggerAfter);
    }

    public TypeTriggerDecorator getTriggerBefore() {
        return triggerBefore;
    }

    public void setTriggerBefore(String triggerBefore) {
        this.triggerBefore = TypeTriggerDecorator.convert(triggerBefore);
    }
}
