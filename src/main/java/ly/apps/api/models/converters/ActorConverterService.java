/*
 * Builds response objects from annotated model objects by reflection. It chooses the @Actor for a
 * component, creates that actor's type and, for each @Prop, reads a getter on the model and calls
 * a setter on the new instance. Along the way it converts values, recurses into nested actors and
 * fills collections. Converters come either from a per-property class or from a registry keyed by
 * (input class, output class), seeded with defaults at injection time. Link spans are attached
 * after a value is set, and the model becomes the instance's delegate at the end.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import com.google.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ly.apps.api.models.Actor;
import ly.apps.api.models.ActorType;
import ly.apps.api.models.Actors;
import ly.apps.api.models.Prop;
import ly.apps.api.response.LinkResponse;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.modules.App;
import ly.apps.api.services.persistence.AbstractEntity;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per Context, so converters registered on it are reachable only
 * through that Context's injector.
 */
@ContextSingleton
public class ActorConverterService {

    @Inject ContextUtils contextUtils;
    @Inject App app;
    /**
     * Lookups use exact class pairs through ConverterConfig equals and hashCode, with no subclass
     * matching; a primitive double getter reports double.class, which does not match a
     * Double.class key.
     */
    private Map<ConverterConfig<?, ?>, ActorConverter<?, ?>> converters =
            new HashMap<ConverterConfig<?, ?>, ActorConverter<?, ?>>();

    /**
     * Supplies concrete containers for setters typed with these four interfaces; TreeSet and
     * TreeMap order their contents, so elements must be Comparable.
     */
    private Map<Class, Class> defaultInterfaceContainersImpl =
            new HashMap<Class, Class>() {{
                put(Collection.class, ArrayList.class);
                put(List.class, ArrayList.class);
                put(Set.class, TreeSet.class);
                put(Map.class, TreeMap.class);
            }};

    /**
     * Guice calls injected methods after construction, so these defaults are present before the
     * first actorForModel call.
     */
    @Inject
    public void registerDefaultConverters() {
        registerConverter(String.class, Double.class, new DoubleToStringConverter());
        registerConverter(Date.class, Long.class, new LongDateToDateConverter());
    }

    /**
     * Registers the converter under both directions: a model O to a response I calls to(), and a
     * model I to a response O calls from().
     */
    public <I, O> void registerConverter(
            Class<I> i, Class<O> o, final ActorConverter<I, O> converter) {
        // With DoubleToStringConverter (String, Double), this key is (String, Double) and to()
        // parses text into a Double; registering the same pair again overwrites both entries.
        converters.put(ConverterConfig.get(i, o), new ActorConverter<O, I>() {
            @Override
            public void init(Context context) {
                converter.init(context);
            }

            @Override
            public I from(O in) {
                return converter.to(in);
            }

            @Override
            public O to(I out) {
                return converter.from(out);
            }
        });
        // For the same example this key is (Double, String), so to(1234.5) formats the number as
        // text.
        converters.put(ConverterConfig.get(o, i), converter);
    }

    /**
     * The actor type needs a public no-argument constructor. Nested actors and collection elements
     * reuse the same componentId, and every reflection exception propagates to the caller.
     */
    public <T extends ActorType> T actorForModel(
            String componentId, final Object model)
            throws IllegalAccessException, InstantiationException,
                    NoSuchMethodException, InvocationTargetException {
        defenseModelNotActor(model);
        Actor actor = actorForComponent(componentId, model);
        Class<? extends ActorType> targetClass = actor.type();
        final T instance = (T) targetClass.newInstance();
        for (Prop prop : actor.mappings()) {
            // A mixed value is computed from the whole model, with prop.in() used as a format
            // rather than a property name.
            if (prop.mixed()) {
                Method setter = setter(prop.out(), instance);
                MixedConverter mixedConverter = prop.mixedConverter().newInstance();
                final Object actorValue = mixedConverter.getMixed((AbstractEntity) model, model.getClass(), prop.in());
                setter.invoke(instance, actorValue);
                if (actorValue != null && prop.spannable()) {
                    List<LinkResponse> links = extractSpannables(prop.spannableConverter(), actorValue.toString());
                    instance.addSpannableLinks(prop.out(), links);
                }
            } else {
                // The getter name comes from prop.in() and the setter name from prop.out();
                // "address" resolves to getAddress and setAddress.
                Method getter = getter(prop.in(), model);
                Method setter = setter(prop.out(), instance);
                final Object modelValue = getter.invoke(model);
                Class<?> inClass = getter.getReturnType();
                Class<?> outClass =  setter.getParameterTypes()[0];
                Object o = null;
                // Element types are read from generic arguments, so both the getter and the setter
                // must declare parameterized collection types with concrete class arguments.
                if (modelValue != null && Collection.class.isAssignableFrom(inClass)) {
                    Class inTypeArg = (Class) ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments()[0];
                    Class outTypeArg =  (Class) ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
                    Iterable<?> iterable = (Iterable<?>) modelValue;
                    // The setter's parameter type picks the container: an interface goes through
                    // the default map, and a concrete class needs its own no-argument constructor.
                    Collection<Object> container = defaultImpl(
                            (Class<? extends Collection>) outClass);
                    // The declared element type decides once for all elements whether each one
                    // becomes a nested actor or a converted value.
                    if (mappedToActor(inTypeArg)) {
                        for (Object value : iterable) {
                            container.add(actorForModel(componentId, value));
                        }
                    } else { // primitive, pojo
                        for (Object value : iterable) {
                            container.add(
                                    convertNonActorValue(inTypeArg, outTypeArg, prop.converter(), value));
                        }
                    }
                    o = container;
                } else if (!prop.converter().isAssignableFrom(DelegateConverter.class) &&
                        modelValue != null) { // has explicit converter
                    // An explicit converter wins over the same-class copy below, but it runs only
                    // on non-null values.
                    o = convertNonActorValue(inClass, outClass, prop.converter(), modelValue);
                } else if (inClass.equals(outClass)) { // same value type
                    // Copies the reference unchanged, null included.
                    o = modelValue;
                } else if (modelValue != null && mappedToActor(inClass)) {
                    o = actorForModel(componentId, modelValue);
                } else if (modelValue != null) { // primitive, pojo
                    // Goes through the registry, which throws IllegalStateException when no
                    // (inClass, outClass) pair is registered and the classes differ.
                    o = convertNonActorValue(inClass, outClass, prop.converter(), modelValue);
                }
                // When the model value is null and the classes differ, no branch applies and null
                // is set.
                setter.invoke(instance, o);
                // Links are extracted from the toString() of the converted value, not from the raw
                // model value.
                if (o != null && prop.spannable()) {
                    List<LinkResponse> links = extractSpannables(prop.spannableConverter(), o.toString());
                    instance.addSpannableLinks(prop.out(), links);
                }
            }
        }
        instance.setDelegate(model);
        return instance;
    }

    /**
     * Creates a fresh converter on each call, so the class needs a public no-argument constructor.
     */
    private List<LinkResponse> extractSpannables(Class<? extends SpannableConverter> converter, String value) throws IllegalAccessException, InstantiationException {
        SpannableConverter converterInstance = converter.newInstance();
        return converterInstance.getSpannableLinks(value);
    }

    private Object convertNonActorValue(
            Class<?> inClass, Class<?> outClass, Class<? extends ActorConverter> classConverter,
            Object modelValue) throws IllegalAccessException, InstantiationException {
        ActorConverter converter;
        // isAssignableFrom(DelegateConverter.class) is true for DelegateConverter and for its
        // supertypes such as ActorConverter, and all of these mean "use the registry". An explicit
        // class is instantiated and initialised with the context on every call.
        if (classConverter != null && !classConverter.isAssignableFrom(DelegateConverter.class)) {
            converter = (ActorConverter<?, ?>) classConverter.newInstance();
            converter.init(contextUtils.getContext());

            if (converter == null) {
                throw new IllegalStateException(
                        String.format("No converter found for type : %s", classConverter));
            }
        } else {
            // Example: a Long getter feeding a Date setter finds the LongDateToDateConverter
            // registered by default.
            converter = converters.get(new ConverterConfig<>(inClass, outClass));
            if (converter == null) {
                if (inClass.equals(outClass)) {
                    converter = new PassthruConverter<>();
                } else{
                    throw new IllegalStateException(String.format(
                            "No converter found for type : %s (in) %s (out)", inClass, outClass));
                }
            }
        }
        // Always calls to(), because registry entries are arranged so that to() turns the
        // model-side type into the response-side type.
        return converter.to(modelValue);
    }

    private boolean mappedToActor(Class<?> clazz) {
        return clazz.isAnnotationPresent(Actors.class) ||
                clazz.isAnnotationPresent(Actor.class);
    }

    private void defenseModelNotActor(Object model) {
        if (!mappedToActor(model.getClass())) {
            throw new IllegalArgumentException(String.format(
                    "model does not include @Actors or @Actor metadata %s", model));
        }
    }

    /**
     * Example: a setter taking List gets a new ArrayList, while a setter taking LinkedList gets a
     * LinkedList from its own constructor.
     */
    private Collection<Object> defaultImpl(Class<? extends Collection> maybeInterface)
            throws IllegalAccessException, InstantiationException {
        Collection<Object> collection;
        if (maybeInterface.isInterface()) {
            collection = (Collection<Object>) defaultInterfaceContainersImpl.get(maybeInterface).newInstance();
        } else {
            collection = maybeInterface.newInstance();
        }
        return collection;
    }

    private Actor actorForComponent(String componentId, Object model) {
        Actor ann = null;
        if (model.getClass().isAnnotationPresent(Actors.class)) {
            Actor[] candidates = ((Actors) model.getClass().getAnnotation(Actors.class)).value();
            for (Actor candidate : candidates) {
                if (Arrays.asList(candidate.components()).contains(componentId)) {
                    ann = candidate;
                    break;
                }
            }
            if (ann == null && candidates.length > 0) {
                ann = candidates[0];
            }
        } else if (model.getClass().isAnnotationPresent(Actor.class)) {
            ann = model.getClass().getAnnotation(Actor.class);
        }
        if (ann == null) {
            throw new IllegalArgumentException(String.format(
                    "model does not include @Actor metadata for component Id: %s and no default actor metadata was found model : %s", componentId, model));
        }
        return ann;
    }

    /**
     * Only public no-argument getXxx methods, inherited ones included, are found; an isXxx boolean
     * getter causes NoSuchMethodException.
     */
    private Method getter(String propertyName, Object instance)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return instance.getClass().getMethod("get" + toMethodSuffix(propertyName), (Class<?>[])null);
    }

    /**
     * Matches on the name only, without checking parameter types.
     */
    private Method setter(String propertyName, Object instance)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method result = null;
        String propertySuffix = toMethodSuffix(propertyName);
        // Matches the exact setter name and takes the first hit in getMethods() order.
        for (Method method : instance.getClass().getMethods()) {
            if (method.getName().equals("set" + propertySuffix)) {
                result = method;
                break;
            }
        }
        if (result == null) {
            throw new NoSuchMethodException("set" + propertySuffix);
        }
        return result;
    }

    /**
     * Turns "locations" into "Locations"; an empty property name throws
     * StringIndexOutOfBoundsException.
     */
    private String toMethodSuffix(String property) {
        return property.substring(0, 1).toUpperCase() + property.substring(1);
    }

}
