/*
 * Builds EventTarget objects from JSON event entries in one of two shapes: a "target" class with a
 * "method" to call in the same context, or a "targetComponent" naming another component.
 * deserialize checks that exactly one of these two keys is present and dispatches to the matching
 * builder. Each builder reads the "args" object the way ArgTargetAdapter does, taking the first
 * entry's name as the parameter class and returning a factory that makes prototypes on demand.
 * Optional keys then fill in cache, delay, triggers, error handler, region and analytics settings,
 * and reflection failures are rethrown as unchecked exceptions.
 */
package ly.apps.api.services.modules.gson;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import ly.apps.api.services.modules.EventTarget;
import ly.apps.api.services.modules.PrototypeCloneFactory;
import ly.apps.api.services.modules.cache.CacheConfig;

public class EventTargetAdapter implements JsonDeserializer<EventTarget<Object>> {

    /**
     * Shared by every external target without arguments; it always returns null, matching the null
     * parameter type those targets get.
     */
    private PrototypeCloneFactory emptyPrototypeCloneFactory = new PrototypeCloneFactory() {
        @Override
        public Object getPrototypeClone() {
            return null;
        }
    };

    @Override
    public EventTarget<Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject ob = (JsonObject) json;
        String targetComponent = null;
        String targetClass = null;
        if( ob.has("targetComponent") ){
            targetComponent = ob.get("targetComponent").getAsString();
        }
        if( ob.has("target") ){
            targetClass = ob.get("target").getAsString();
        }

        // Exactly one of the two keys must be present; an entry with neither or with both fails
        // before any other key is read.
        if( targetComponent == null && targetClass == null ){
            throw new IllegalStateException("either 'targetComponent' or 'target' are required params for events");
        } else if( targetComponent != null && targetClass != null ){
            throw new IllegalStateException("found both 'targetComponent' and 'target', only one allowed for events");
        }

        EventTarget<Object> eventTarget;
        if( targetComponent == null ){
            eventTarget = createForTargetClass(json, typeOfT, context);
        } else{
            eventTarget = createForExternalComponent(json, typeOfT, context);
        }
        return eventTarget;
    }

    private EventTarget<Object> createForExternalComponent(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject ob = (JsonObject) json;
        EventTarget<Object> eventTarget;
        try {
            // "args" must be present on this path as well, but an empty object is allowed and
            // means the target takes no parameter.
            JsonObject argsObject = ob.get("args").getAsJsonObject();
            if( argsObject.entrySet().size() > 0 ){
                // we have args
                Iterator<Map.Entry<String, JsonElement>> argsIterator = argsObject.entrySet().iterator();
                final Map.Entry<String, JsonElement> argEntry = argsIterator.next();
                final Class<Object> parameterType = (Class<Object>) Class.forName(argEntry.getKey());
                final JsonObject paramValue = argEntry.getValue().getAsJsonObject();
                String targetComponent = ob.get("targetComponent").getAsString();
                eventTarget = EventTarget.createEventTargetForExternalComponent(targetComponent, parameterType,
                        getPrototypeCloneFactory(context, argEntry, parameterType, paramValue));
            } else {
                String targetComponent = ob.get("targetComponent").getAsString();
                eventTarget = EventTarget.createEventTargetForExternalComponent(targetComponent, null, emptyPrototypeCloneFactory);
            }
            // For external components only region and analyticsEvent are read; cache, delay,
            // triggers and errorHandler are not consulted on this path.
            if( ob.has("region") ){
                eventTarget.setRegion(ob.get("region").getAsString());
            }
            if( ob.has("analyticsEvent")) {
                eventTarget.setAnalyticsEvent(ob.get("analyticsEvent").getAsString());
            }
        } catch (ClassNotFoundException e) {
            // Raised when the first args entry names a class that cannot be loaded.
            throw new RuntimeException(e);
        }
        return eventTarget;
    }

    /**
     * Protected so a subclass can change how prototypes are made. It follows the same rule as
     * ArgTargetAdapter: each call builds a new object, by Gson deserialization of the args value,
     * or by the no-argument constructor when that value is an empty object.
     */
    protected PrototypeCloneFactory getPrototypeCloneFactory(final JsonDeserializationContext context,
                                                                final Map.Entry<String, JsonElement> argEntry,
                                                                final Class<Object> parameterType,
                                                                final JsonObject paramValue) {
        return new PrototypeCloneFactory() {
            @Override
            public Object getPrototypeClone() {
                Object prototype = null;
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

    private EventTarget<Object> createForTargetClass(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject ob = (JsonObject) json;
        try {
            JsonObject argsObject = ob.get("args").getAsJsonObject();
            // Unlike the external path, args must hold at least one entry here, or next throws
            // NoSuchElementException.
            Iterator<Map.Entry<String, JsonElement>> argsIterator = argsObject.entrySet().iterator();
            final Map.Entry<String, JsonElement> argEntry = argsIterator.next();
            final Class<Object> parameterType = (Class<Object>) Class.forName(argEntry.getKey());
            final JsonObject paramValue = argEntry.getValue().getAsJsonObject();
            Object prototype;
            if (paramValue.entrySet().size() > 0) {
                prototype = context.deserialize(argEntry.getValue(), parameterType);
            } else {
                Constructor<Object> constructor = null;
                try {
                    constructor = (Constructor<Object>) parameterType.getConstructor();
                    prototype = constructor.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

            String targetClass = ob.get("target").getAsString();
            // The target class must be loadable by name; otherwise the handler below wraps the
            // ClassNotFoundException in a RuntimeException.
            Class<?> target = Class.forName(targetClass);
            String methodName = ob.get("method").getAsString();

            Method method = null;
            // getDeclaredMethods covers only the methods the target class itself declares, of any
            // visibility, so a method inherited from a superclass is not found here.
            Method[] methodList = target.getDeclaredMethods();
            for (Method targetMethod : methodList) {
                // first declared method with a matching name wins
                if (targetMethod.getName().equals(methodName)) {
                    method = targetMethod;
                    break;
                }
            }
            // A missing method is reported through the NoSuchMethodException handler below, which
            // names the target and the method.
            if (method == null) throw new NoSuchMethodException(methodName);

            EventTarget<Object> eventTarget = EventTarget
                    .createEventTargetForSameContext(method, parameterType, getPrototypeCloneFactory(context, argEntry, parameterType, paramValue), target);

            // The "cache" object maps onto CacheConfig fields, such as {"key": "list",
            // "timeToLive": 60000}, and any field left out keeps CacheConfig's default.
            if (ob.has("cache")) {
                eventTarget.setCache((CacheConfig) context.deserialize(ob.get("cache"), CacheConfig.class));
            }
            if (ob.has("delay")) {
                // "delay" is read as an int, so a non-numeric value makes getAsInt throw.
                eventTarget.setDelay(ob.get("delay").getAsInt());
            }
            if( ob.has("analyticsEvent")) {
                eventTarget.setAnalyticsEvent(ob.get("analyticsEvent").getAsString());
            }
            if( ob.has("triggers")) {
                // copy the trigger strings in their json order
                eventTarget.setTriggers( new String[ob.get("triggers").getAsJsonArray().size()] );
                for(int i = 0; i < ob.get("triggers").getAsJsonArray().size(); i++){
                    eventTarget.getTriggers()[i] = ob.get("triggers").getAsJsonArray().get(i).getAsString();
                }
            }
            if( ob.has("errorHandler")) {
                // The error handler is found the same way as the main method: the first name match
                // among the target class's own declared methods.
                String errorMethodName = ob.get("errorHandler").getAsString();
                Method errorMethod = null;
                Method[] errorMethodList = target.getDeclaredMethods();
                for (Method targetMethod : errorMethodList) {
                    if (targetMethod.getName().equals(errorMethodName)) {
                        errorMethod = targetMethod;
                        break;
                    }
                }
                if (errorMethod == null) throw new NoSuchMethodException(errorMethodName);
                eventTarget.setErrorHandler(errorMethod);
            }
            return eventTarget;

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            // Example: target "pkg.Screen" with method "load" gives the message "pkg.Screen#load
            // no exist". The same message appears when the missing method is the errorHandler; its
            // name stays in the wrapped cause.
            String errorMessage = "";
            if( ob.has("target"))
                errorMessage += ob.get("target").getAsString();
            if( ob.has("method"))
                errorMessage += "#" + ob.get("method").getAsString();

            if( TextUtils.isEmpty(errorMessage) )
                throw new RuntimeException(e);
            else
                throw new RuntimeException(String.format("%s no exist", errorMessage), e);
        }
    }
}
