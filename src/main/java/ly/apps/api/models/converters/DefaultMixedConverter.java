package ly.apps.api.models.converters;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

import ly.apps.api.services.persistence.AbstractEntity;

/**
 * Joins the fields named between % signs; "%first% %last%" would look up a field named " ", so
 * literal text between fields is not supported.
 */
public class DefaultMixedConverter<Entity extends AbstractEntity> implements MixedConverter<Entity, String> {

    @Override
    public String getMixed(Entity entity, Class<?> classEntity, String format) {
        String out = "";
        for (String s : format.split("%")) {
            if (!TextUtils.isEmpty(s)) {
                String value = getFieldValueIfIsPossible(entity, classEntity, s);
                // Any empty String field makes the whole mixed value null.
                if (value == null) {
                    return null;
                }
                out = out + value;
            }
        }
        return out;
    }

    /**
     * Same rules as the asset variant: unknown getters or unsupported types return the field name,
     * a null Double or Integer gives "0".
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
