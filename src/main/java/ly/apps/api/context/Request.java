package ly.apps.api.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler parameter whose event must carry the named properties; ModuleManager checks
 * them before calling the handler.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Request {

    /**
     * Property names the event must carry; empty means nothing is checked.
     */
    String[] required() default {};

}
