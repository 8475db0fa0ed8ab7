/*
 * Turns a one-entry JSON object into an ArgTarget. The entry's name is a fully qualified class
 * name and its value is a JSON object of that class's fields. The class is resolved at parse time,
 * but instances are built later, each time the returned factory is asked for a prototype.
 */
package ly.apps.api.services.modules.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import ly.apps.api.services.modules.ArgTarget;
import ly.apps.api.services.modules.PrototypeCloneFactory;

public class ArgTargetAdapter implements JsonDeserializer<ArgTarget<Object>> {

    @Override
    public ArgTarget<Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject ob = (JsonObject) json;
        Iterator<Map.Entry<String, JsonElement>> argsIterator = ob.entrySet().iterator();
        // Only the first entry is read and any extra entries are ignored; an empty object makes
        // next throw NoSuchElementException.
        final Map.Entry<String, JsonElement> argEntry = argsIterator.next();
        ArgTarget target = null;
        try {
            final Class<Object> parameterType = (Class<Object>) Class.forName(argEntry.getKey());
            // If the entry's value is not a JSON object, getAsJsonObject throws here.
            final JsonObject paramValue = argEntry.getValue().getAsJsonObject();
            target = ArgTarget
                    .createArgTarget(getPrototypeCloneFactory(context, argEntry, parameterType, paramValue), parameterType);
        } catch (ClassNotFoundException e) {
            // An unknown class surfaces as an IllegalArgumentException naming it, not as a JSON
            // parse error.
            throw new IllegalArgumentException( String.format("%s class not found", argEntry.getKey()) );
        }
        return target;
    }

    protected PrototypeCloneFactory getPrototypeCloneFactory(final JsonDeserializationContext context,
                                                                final Map.Entry<String, JsonElement> argEntry,
                                                                final Class<Object> parameterType,
                                                                final JsonObject paramValue) {
        return new PrototypeCloneFactory() {
            @Override
            public Object getPrototypeClone() {
                Object prototype = null;
                // Example: for {"pkg.Item": {"id": 3}} each call asks Gson for a new Item with id
                // 3. For {"pkg.Item": {}} it calls the no-argument constructor, which must be
                // accessible or the call fails with a RuntimeException.
                if (paramValue.entrySet().size() > 0) {
                    // request deserialization of this arg
                    prototype = context.deserialize(argEntry.getValue(), parameterType);
                } else {
                    // create a default instance of the arg
                    try {
                        prototype = parameterType.newInstance();
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
                return prototype;
            }
        };
    }
}
