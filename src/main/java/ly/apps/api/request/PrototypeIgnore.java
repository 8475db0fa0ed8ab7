/*
 * Marks a field and keeps the mark at runtime so that reflection can find it. It is applied to
 * view, anchor, extra, decorator and cached-class fields across the request classes.
 */
package ly.apps.api.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrototypeIgnore {

}
