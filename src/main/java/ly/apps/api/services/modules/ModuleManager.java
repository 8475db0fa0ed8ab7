package ly.apps.api.services.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.context.Operation;
import ly.apps.api.context.Request;
import ly.apps.api.enums.TypeDecorator;
import ly.apps.api.enums.TypeTriggerDecorator;
import ly.apps.api.request.Datable;
import ly.apps.api.request.ViewDecoratorRequest;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.modules.cache.CacheConfig;
import ly.apps.api.services.modules.cache.CacheContainer;
import ly.apps.api.services.modules.cache.CacheManager;
import ly.apps.api.utils.ContainerUtils;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;
import roboguice.inject.RoboInjector;

/**
 * Event manager.
 */
@ContextSingleton
public class ModuleManager {
    @Inject
    protected ContextUtils contextUtils;

    @Inject
    protected CacheManager cacheManager;

    @Inject
    protected ContainerUtils containerUtils;

    @Inject
    protected App app;

    @Inject
    protected AnalyticService analyticService;

    /**
     * Get the configuration for an event in specific component.
     *
     * @param componentId the target component id.
     * @param event       the event.
     * @return the event target for {@code event}.
     */
    public EventTarget getEventTarget(String componentId, Object event) {
        // Throws if the event is null; the event's runtime class is the lookup key.
        Component componentConf = app.getComponent(componentId);
        EventTarget eventTarget = componentConf.getEvents().get(event.getClass());
        if (eventTarget == null) {
            throw new IllegalStateException(String.format(
                    "no event configured for %s in '%s' component", event.getClass(),
                    componentId));
        }
        return eventTarget;
    }

    /**
     * The key is made of the component id, the method name and the target class name, plus the
     * request itself when isIncludeArgsInKey is set. It throws for cross-component targets, whose
     * method and target are null.
     */
    public String createCacheKey(CacheConfig cacheConf, String componentId, EventTarget eventTarget, Object request) {
        List<Object> argsKeys = new ArrayList<Object>() {{
            addAll(
                    Arrays.asList(
                            componentId,
                            eventTarget.getMethod().getName(),
                            eventTarget.getTarget().getName()
                    ));
        }};
        if (cacheConf.isIncludeArgsInKey()) {
            argsKeys.add(request);
        }
        return cacheManager.getKeyForArgs(argsKeys.toArray());
    }

    /**
     * Invoke and event in a specific component and location.
     *
     * @param context      the activity broadcasting the event.
     * @param componentId  the target component.
     * @param fragment     the fragment broadcasting the event.
     * @param view         the view broadcasting the event.
     * @param inEventProto the input event.
     * @throws Exception
     */
    public void invoke(Context context, String componentId, Fragment fragment, View view, EventTarget inEventProto) throws Exception {
        invoke(context, componentId, fragment, view, inEventProto, null);
    }

    /**
     * Invoke and event in a specific component and location.
     *
     * @param context      the context broadcasting the event.
     * @param componentId  the target component.
     * @param fragment     the fragment broadcasting the event.
     * @param view         the view broadcasting the event.
     * @param inEventProto the input event.
     * @param extra        the default payload of the event
     * @throws Exception
     */
    public void invoke(Context context, String componentId, Fragment fragment, View view, EventTarget inEventProto, Object extra) throws Exception {
        // creating a specific instance of the broadcasted event
        Object inEvent = inEventProto.getPrototypeClone();

        // The extra is dropped silently when the cloned event does not implement Datable.
        if (extra != null) {
            if (inEvent instanceof Datable)
                ((Datable) inEvent).setData(extra);
        }

        // A non-null target is resolved again through the component's configuration for the
        // clone's class; a null target goes straight to the container launch.
        if (inEventProto.getTarget() != null) {
            invoke(context, componentId, inEvent, fragment, view);
        } else {
            containerUtils.launchWithExtraEvent(inEventProto, inEvent, fragment);
        }
    }

    public void invoke(final Context context, final String componentId, Object payload,
                       Fragment eventSourceFragment, View eventSourceView, Bundle extra) throws Exception {
        RequestContext requestContext = new RequestContext(componentId, context, this, eventSourceFragment, eventSourceView);
        requestContext.setBundle(extra);
        invoke(context, componentId, payload, requestContext);
    }

    public void invoke(final Context context, final String componentId, Object payload,
                       Fragment eventSourceFragment, View eventSourceView) throws Exception {
        RequestContext requestContext = new RequestContext(componentId, context, this, eventSourceFragment, eventSourceView);
        invoke(context, componentId, payload, requestContext);
    }

    /**
     * Configuration is looked up before any delay is applied, so an unconfigured event throws at
     * once, even when a delay is set.
     */
    void invoke(final Context context, final String componentId, Object payload, RequestContext requestContext) throws Exception {
        final Object payloadFinal = payload;
        final EventTarget eventTargetFinal = getEventTarget(componentId, payload);

        if (eventTargetFinal.getDelay() > 0) {
            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // thread that has one. Exceptions in the delayed run are only printed and never reach
            // the caller.
            Handler delayed = new Handler();
            delayed.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        invoke(context, componentId, payloadFinal, requestContext, eventTargetFinal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }, eventTargetFinal.getDelay());
        } else {
            invoke(context, componentId, payload, requestContext, eventTargetFinal);
        }
    }

    void invoke(Context context, String componentId, Object event, RequestContext requestContext, EventTarget inEventProto)
            throws Exception {
        // tracking analytics event
        if (!TextUtils.isEmpty(inEventProto.getAnalyticsEvent())) {
            analyticService.trackEvent(inEventProto.getAnalyticsEvent(), "Stack Event");
        }

        // Registered before the handler runs, so getPreviousTarget can later find this step in the
        // chain.
        requestContext.addTarget(inEventProto, event);

        // handling an event that does not have associated handler on the
        // broadcaster context
        Class<?> target = inEventProto.getTarget();

        // prev event trigger
        invokeDecorators(context, componentId, event, requestContext, TypeTriggerDecorator.PREVIOUS_EVENT);

        if (target == null) {
            invokeCrossComponent(context, event, inEventProto, requestContext);
        } else {
            invokeOnSameComponent(context, componentId, event, inEventProto, requestContext);
        }

        // invoking post trigger decorator
        invokeDecorators(context, componentId, event, requestContext, TypeTriggerDecorator.POST_EVENT);
    }

    private void invokeDecorators(Context context, String componentId, Object payload,
                                  RequestContext requestContext, TypeTriggerDecorator triggerDecorator) throws Exception {

        // Works on fresh clones of every configured ViewDecoratorRequest subtype, so setting the
        // type and object does not touch the shared prototypes.
        List<ViewDecoratorRequest> decoratorRequestList = eventsAssignableFrom(componentId, ViewDecoratorRequest.class);
        for (ViewDecoratorRequest decoratorRequest : decoratorRequestList) {
            boolean decoratorEvent = false;
            // Matching is by class name, not assignability, so a subclass of the configured class
            // does not trigger the decorator.
            if (decoratorRequest.getBefore() != null
                    && decoratorRequest.getBefore().getName().equals(payload.getClass().getName())
                    && decoratorRequest.getTriggerBefore().equals(triggerDecorator)) {
                decoratorRequest.setTypeDecorator(TypeDecorator.BEFORE);
                decoratorEvent = true;
            }

            if (decoratorRequest.getAfter() != null
                    && decoratorRequest.getAfter().getName().equals(payload.getClass().getName())
                    && decoratorRequest.getTriggerAfter().equals(triggerDecorator)) {
                // If both sides match, AFTER wins because it is set last, and the decorator is
                // still invoked only once.
                decoratorRequest.setTypeDecorator(TypeDecorator.AFTER);
                decoratorEvent = true;
            }

            if (decoratorEvent) {
                decoratorRequest.setObject(payload);
                invoke(context, componentId, decoratorRequest, requestContext);
            }
        }
    }

    /**
     * Invoke an event to another component.
     *
     * @param context
     * @param event
     * @param eventConf
     * @param requestContext
     */
    private void invokeCrossComponent(Context context, Object event, EventTarget eventConf,
                                      RequestContext requestContext) {
        containerUtils.launchWithExtraEvent(eventConf, event, requestContext.getFragment());
    }

    /**
     * Invoke handler methods on the context component.
     *
     * @param context
     * @param componentId
     * @param event
     * @param eventConf
     * @param requestContext
     * @throws Exception
     */
    private void invokeOnSameComponent(Context context, String componentId, Object event,
                                       EventTarget eventConf, RequestContext requestContext) throws Exception {
        Class<?> target = eventConf.getTarget();
        Object targetInstance;
        RoboInjector injector = RoboGuice.getInjector(context);

        // Fragment handlers are resolved only inside a FragmentActivity. The source fragment is
        // preferred; otherwise the fragment is looked up by the target's class name as its tag,
        // and a null result skips the call.
        if (context != null &&
                FragmentActivity.class.isAssignableFrom(context.getClass())
                && Fragment.class.isAssignableFrom(target)) {
            if (requestContext.getFragment() != null
                    && target.isAssignableFrom(requestContext.getFragment().getClass())) {
                targetInstance = requestContext.getFragment();
            } else {
                FragmentActivity activity = (FragmentActivity) context;
                targetInstance = activity.getSupportFragmentManager().findFragmentByTag(target.getName());
            }
        } else {
            if (Activity.class.isAssignableFrom(target)
                    || FragmentActivity.class.isAssignableFrom(target)) {
                // Activity targets receive the current context itself, not a new instance.
                targetInstance = context;
            } else {
                // Any other target is built by the RoboGuice injector.
                targetInstance = injector.getInstance(target);
            }
        }

        Method method = eventConf.getMethod();
        // Parameters that cannot take the event stay null unless an @Operation annotation fills
        // them with the request context below.
        Object[] arguments = new Object[method.getParameterTypes().length];
        for (int i = 0; i < method.getParameterTypes().length; i++) {
            Class<?> param = method.getParameterTypes()[i];
            if (param.isAssignableFrom(event.getClass())) {
                arguments[i] = event;
            }
        }

            /*
             * Adding parameters annotated with the Request annotation to
             * validate required payload.
			 */
        Annotation[][] parametersAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < parametersAnnotations.length; i++) {
            Annotation[] annotations = parametersAnnotations[i];
            Class<?>[] types = method.getParameterTypes();
            Class<?> paramClass = types[i];

            for (Annotation anntotation : annotations) {
                if (anntotation.annotationType().equals(Request.class)) {
                    // validate request
                    validateRequest((Request) anntotation, event);
                }
                if (anntotation.annotationType().equals(Operation.class)) {
                    arguments[i] = requestContext;
                }
            }
        }

        // we cache the result of the last event only if it was configured to
        // be cached.
        EventTarget parentTarget = requestContext.getPreviousTarget(eventConf);
        if (parentTarget != null) {
            // storing in cache the result
            CacheConfig lastCacheConfig = parentTarget.getCache();
            if (lastCacheConfig != null) {
                String lastKey = requestContext.getCacheKeyForEventTarget(parentTarget);
                CacheContainer lastCachedResult = cacheManager.get(lastKey);
                if (CacheManager.EMPTY == lastCachedResult) {
                    cacheManager.put(lastKey, (Serializable) event, lastCacheConfig.getTimeToLive());
                }
            }
        }

        if (targetInstance != null) {
            Object response;
            try {
                CacheConfig cacheConfig = eventConf.getCache();
                response = null;

                // retrieving from cache the result
                if (cacheConfig != null) {
                    String key = requestContext.getCacheKeyForEventTarget(eventConf);
                    CacheContainer cachedResult = cacheManager.get(key);
                    // A cache hit skips the handler entirely. A cached null value still counts as
                    // a miss, so the handler is called again.
                    if (CacheManager.EMPTY == cachedResult) {
                        // no result in the cache
                        response = null;
                    } else {
                        // re only put into the cache the response not the request
                        response = cachedResult.getValue();
                    }
                }

                // if have response then not invoking againt
                if (response == null) {
                    response = eventConf.getMethod().invoke(targetInstance, arguments);
                }

                if (response != null) {
                    // A non-null response becomes a new event dispatched in the same component and
                    // request context, so handlers chain until one returns null.
                    invoke(context, componentId, response, requestContext);
                }
            } catch (Exception error) {
                if (eventConf.getErrorHandler() == null) {
                    throw error;
                }
                // The error handler is called with the exception as its only argument; a failure
                // inside the handler method reaches it unwrapped from InvocationTargetException.
                Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                response = eventConf.getErrorHandler().invoke(targetInstance, cause);
                if (response != null) {
                    invoke(context, componentId, response, requestContext);
                }
            }
        }
    }

    /**
     * Validating the event if required attributes are provided.
     *
     * @param request the request configuration.
     * @param event   the incoming event.
     */
    public void validateRequest(Request request, Object event) {
        // A Map event must contain each required key. Any other event must declare a no-argument
        // getter named from the property, e.g. "name" becomes getName. Inherited getters are not
        // found, because getDeclaredMethod only looks at the class itself.
        if (request.required().length > 0) {
            for (String prop : request.required()) {
                // searching for fields
                if (Map.class.isAssignableFrom(event.getClass())) {
                    Map<?, ?> mp = (Map<?, ?>) event;
                    if (!mp.containsKey(prop)) {
                        throw new IllegalArgumentException(String.format(
                                "No prop found: %s on %s", prop, event));
                    }
                } else {
                    try {
                        event.getClass().getDeclaredMethod(
                                "get" + prop.substring(0, 1).toUpperCase()
                                        + prop.substring(1));
                    } catch (NoSuchMethodException e) {
                        throw new IllegalArgumentException(String.format(
                                "No prop found: %s on %s", prop, event));
                    }
                }
            }
        }
    }

    /**
     * Check if an event of {@code eventClass} event is configured on {@code componentId}.
     *
     * @param componentId the component id.
     * @param eventClass  a valid class.
     * @return {@code true} iff an event matching {@code event} is configured.
     */
    public boolean isEventConfigured(String componentId, Class<?> eventClass) {
        Component componentConf = app.getComponent(componentId);
        return componentConf.getEvents().get(eventClass) != null;
    }

    /**
     * Find event configuration assignable from {@code eventClass}.
     *
     * @param componentId the component id.
     * @param eventClass  a valid class.
     * @return the list of event targets matching after the {@code eventClass}.
     */
    public <T> List<T> eventsAssignableFrom(String componentId, Class<?> eventClass) {
        Component componentConf = app.getComponent(componentId);
        List<T> targets = new ArrayList<>();

        for (Class<?> event : componentConf.getEvents().keySet()) {
            if (eventClass.isAssignableFrom(event)) {
                // Returns clones, not the configured targets, cast unchecked to T.
                targets.add((T) componentConf.getEvents().get(event).getPrototypeClone());
            }
        }

        return targets;
    }

    /**
     * Returns a fresh clone of the configured prototype. It throws if the class has no configured
     * event.
     */
    public <T> T request(Class<T> eventClass, String componentId) {
        Component componentConf = app.getComponent(componentId);
        EventTarget eventTarget =  componentConf.getEvent(eventClass);
        return (T) eventTarget.getPrototypeClone();
    }

    @SuppressWarnings("unchecked")
    public void broadcastLifecycleEvent(Context context, String componentId, String triggerName, Fragment fragment, View view) throws Exception {
        Component toComponent = app.getComponent(componentId);
        // Each triggered event is cloned and dispatched on its own.
        Map<Class<Object>, EventTarget<Object>> targets = toComponent.getEvents();
        if (targets != null) {
            for (Map.Entry<Class<Object>, EventTarget<Object>> targetEntry : targets.entrySet()) {
                EventTarget eventTarget = targetEntry.getValue();
                if (eventTarget.hasTrigger(triggerName)) {
                    invoke(context, componentId, eventTarget.getPrototypeClone(), fragment, view);
                }
            }
        }
    }

}
