package ly.apps.api.services.modules;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ly.apps.api.services.modules.cache.CacheConfig;

/**
 * Holds the context of an event, information previous modules nodes and the data retrieved from their execution
 */
public class RequestContext {

    /**
     * Keyed by target identity as defined by EventTarget's equals and hashCode; a second addTarget
     * with an equal target overwrites the stored response here.
     */
    private Map<EventTarget, Object> sources;
    /**
     * Parallel to keysStack: the key at each index belongs to the target at the same index, so
     * both lists must always grow together.
     */
    private LinkedList<EventTarget> eventsStack = new LinkedList<EventTarget>();
    private LinkedList<String> keysStack = new LinkedList<String>();
    private String componentId;
    private Context context;
    private Fragment fragment;
    private ModuleManager moduleManager;
    private Bundle bundle;
    private View root;

    public RequestContext(String componentId, Context context, ModuleManager moduleManager, Fragment fragment, View root) {
        this.sources = new HashMap<EventTarget, Object>();
        this.componentId = componentId;
        this.context = context;
        this.fragment = fragment;
        this.moduleManager = moduleManager;
        this.root = root;
    }

    /**
     * Records a target and its response in order. With a cache configured, the key stored is its
     * explicit key, or a generated one when it has none; without a cache an empty string is stored
     * to keep the two stacks aligned.
     */
    public boolean addTarget(EventTarget eventTarget, Object realResponse) {
        CacheConfig cache = eventTarget.getCache();
        String cacheKey = "";
        if( cache != null ){
            // the explicit key, or a generated one when none is configured
            cacheKey = TextUtils.isEmpty(cache.getKey()) ? moduleManager.createCacheKey(cache, componentId, eventTarget, realResponse) : cache.getKey();
        }
        keysStack.add(cacheKey);
        sources.put(eventTarget, realResponse);
        return eventsStack.add(eventTarget);
    }

    /**
     * Returns the target added just before the given one, or null when it is the first or was
     * never added (lastIndexOf gives -1, so the index is -2).
     */
    public EventTarget getPreviousTarget(EventTarget currentTarget) {
        EventTarget targetBefore = null;
        // lastIndexOf finds the latest equal entry, so a target added twice resolves to the step
        // being handled now.
        int targetIndex = eventsStack.lastIndexOf(currentTarget);
        int index = targetIndex - 1;
        if (index >= 0) {
            return eventsStack.get(index);
        }
        return targetBefore;
    }

    /**
     * Returns the key stored alongside the latest addition of the target, or an empty string when
     * the target was never added.
     */
    public String getCacheKeyForEventTarget(EventTarget currentTarget) {
        String cacheKey = "";
        int targetIndex = eventsStack.lastIndexOf(currentTarget);
        if (targetIndex >= 0) {
            return keysStack.get(targetIndex);
        }
        return cacheKey;
    }

    /**
     * Returns the response of the first added target whose parameter type equals the class
     * exactly; subclasses do not match. Null when none matches.
     */
    public <T> T getSource(Class<T> clazz) {
        for (EventTarget eventTarget : eventsStack) {
            if (eventTarget.getParameterType().equals(clazz))
                return (T) sources.get(eventTarget);
        }
        return null;
    }

    public String getComponentId() {
        return componentId;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Checked exceptions from the module manager are rethrown unchecked so callers need no throws
     * clause; the same applies to the other send overloads.
     */
    public void send(Object event) {
        try {
            moduleManager.invoke(context, componentId, event, this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void send(EventTarget eventTarget) {
        try {
            moduleManager.invoke(context, componentId, fragment, root, eventTarget);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void send(EventTarget eventTarget, Object data) {
        try {
            moduleManager.invoke(context, componentId, fragment, root, eventTarget, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isEventConfigured(Class<?> eventClass) {
        return moduleManager.isEventConfigured(componentId, eventClass);
    }

    /**
     * Checks against the given component id instead of the one this context was built for.
     */
    public boolean isEventConfigured(String componentId, Class<?> eventClass) {
        return moduleManager.isEventConfigured(componentId, eventClass);
    }

    public <T> T request(Class<T> componentClass) {
        return request(componentClass, componentId);
    }

    public <T> T request(Class<T> componentClass, String componentId) {
        return (T) moduleManager.request(componentClass, componentId);
    }
}
