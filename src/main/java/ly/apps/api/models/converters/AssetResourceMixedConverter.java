/*
 * Builds an AssetResponse whose URI is "resource:" followed by a name assembled from a %-delimited
 * template. Each piece of the template resolves to an entity property value when a matching getter
 * exists, or is kept as literal text when none does.
 */
package ly.apps.api.models.converters;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.services.persistence.AbstractEntity;

public class AssetResourceMixedConverter<Entity extends AbstractEntity> implements MixedConverter<Entity, AssetResponse> {

    @Override
    public AssetResponse getMixed(Entity entity, Class<?> classEntity, String format) {
        String out = "";
        // Example: "%name%_%size%" splits into "", "name", "_" and "size"; the empty piece is
        // skipped, and name "icon" with size 2.5 gives "icon_2.5".
        for (String s : format.split("%")) {
            if (!TextUtils.isEmpty(s)) {
                String value = getFieldValueIfIsPossible(entity, classEntity, s);
                // A String property that is null or empty aborts the whole result with null
                // instead of producing a partial URI.
                if (value == null) {
                    return null;
                }
                out = out + value;
            }
        }
        AssetResponse asset = new AssetResponse();
        // An empty template yields an AssetResponse with no URI set.
        if (!TextUtils.isEmpty(out)) {
            asset.setUri(String.format("resource:%s", out));
        }
        return asset;
    }

    /**
     * Searches only the methods declared on modelClass itself, so inherited getters are not found
     * and the piece comes back as literal text. Double results use "#.##", so 3.14159 becomes
     * "3.14" and 4.0 becomes "4". A null Double or Integer becomes "0". Other return types,
     * including primitives, and reflection failures leave the piece name unchanged.
     */
    public String getFieldValueIfIsPossible(Entity modelObject, Class<?> modelClass, String field) {
        Method method = null;
        String methodName = "get"+field.substring(0,1).toUpperCase()+field.substring(1);
        for (Method currentMethod : modelClass.getDeclaredMethods()) {
            if (currentMethod.getName().equals(methodName)) {
                method = currentMethod;
                break;
            }
        }
        if (method != null) {
            try {
                if (method.getReturnType().isAssignableFrom(String.class)) {
                    if (TextUtils.isEmpty((String) method.invoke(modelObject))) {
                        field = null;
                    } else {
                        field = (String) method.invoke(modelObject);
                    }
                } else if (method.getReturnType().isAssignableFrom(Double.class)) {
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    if (method.invoke(modelObject) == null ) {
                        field = "0";
                    } else {
                        field = decimalFormat.format(method.invoke(modelObject));
                    }
                } else if (method.getReturnType().isAssignableFrom(Integer.class)) {
                    if (method.invoke(modelObject) == null ) {
                        field = "0";
                    } else {
                        field = String.valueOf(method.invoke(modelObject));
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return field;
    }
}
