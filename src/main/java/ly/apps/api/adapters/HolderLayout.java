package ly.apps.api.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names, by resource name, the layouts a BindableView is inflated from: one for items and one for
 * section headers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HolderLayout {

    /**
     * Resource name of the layout each item is inflated from.
     */
    String layout();

    /**
     * Empty when the view has no section header layout.
     */
    String layoutSection() default "";

}
