/*
 * Builds one output value from an entity, its class and a format string.
 */
package ly.apps.api.models.converters;

import ly.apps.api.services.persistence.AbstractEntity;

public interface MixedConverter<Entity extends AbstractEntity, Out> {
    Out getMixed(Entity entity, Class<?> classEntity, String format);
}
