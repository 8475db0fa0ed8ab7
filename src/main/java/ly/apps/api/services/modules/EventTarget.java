package ly.apps.api.services.modules;

import java.lang.reflect.Method;

import ly.apps.api.services.modules.cache.CacheConfig;

/**
 * Configuration of the arguments of a target method of an operation.
 **/
public class EventTarget<ParamType> {
	/**
	 * When non-empty, ModuleManager tracks this name each time the event is dispatched.
	 */
	private String analyticsEvent;
	private CacheConfig cache;
	/**
	 * In milliseconds. Any value above zero makes ModuleManager post the handling to a Handler
	 * instead of running it at once.
	 */
	private int delay;
	/**
	 * Called on the target instance with the thrown exception when the handler method fails; when
	 * null, the exception is rethrown.
	 */
	private Method errorHandler;
	private String region;
	/**
	 * A set of lifecycle trigger names; an event whose list matches the broadcast name is
	 * dispatched by broadcastLifecycleEvent.
	 */
	private String[] triggers;

	private String targetComponent;
	
	private Class<ParamType> parameterType;
	private ParamType prototype;
	private PrototypeCloneFactory prototypeCloneFactory;
	
	private Method method;
	/**
	 * Null marks a target in another component: ModuleManager then launches the container instead
	 * of calling a method in place.
	 */
	private Class<?> target;
	
	/**
	 * Creates a EventTarget for request event on the same component.
	 * @param method target method
	 * @param parameterType request class
	 * @param target the component target
	 * @param prototypeCloneFactory request class creator
	 */
	private EventTarget(Method method, Class<ParamType> parameterType, Class<?> target, PrototypeCloneFactory prototypeCloneFactory){
		this.method = method;
		this.parameterType = parameterType;
		this.prototype = (ParamType) prototypeCloneFactory.getPrototypeClone();
		this.target = target;
		this.prototypeCloneFactory = prototypeCloneFactory;
	}

	/**
	 * Create a EventTarget for request event on the same component.
	 * @param method the request method
	 * @param parameterType the parameter of the request
	 * @param prototypeCloneFactory the creator of the request prototype
	 * @param targetClass the component target
	 * @param <ParamType> parameter class
	 * @return the event target
	 */
	public static <ParamType>  EventTarget<ParamType> createEventTargetForSameContext(Method method, Class<ParamType> parameterType, PrototypeCloneFactory prototypeCloneFactory, Class<?> targetClass){
		return new EventTarget<ParamType>(method, parameterType, targetClass, prototypeCloneFactory);
	}
	
	/**
	 * Creates a EventTarget for request event on other component.
	 * @param targetComponent component reference
	 * @param parameterClass request class
	 * @param prototypeCloneFactory request instance utility
	 */
	private EventTarget(String targetComponent, Class<ParamType> parameterClass, PrototypeCloneFactory prototypeCloneFactory){
		this.targetComponent = targetComponent;
		this.parameterType = parameterClass;
		prototype = (ParamType) prototypeCloneFactory.getPrototypeClone();
		this.prototypeCloneFactory = prototypeCloneFactory;
	}

	/**
	 * Creates a EventTarget for request event on other component.
	 * @param targetComponent component target reference
	 * @param parameterClass request class
	 * @param prototypeCloneFactory request instance utility
	 * @param <ParamType> parameter class
	 */	
	public static <ParamType>  EventTarget<ParamType> createEventTargetForExternalComponent(String targetComponent, Class<ParamType> parameterClass, PrototypeCloneFactory prototypeCloneFactory){
		return new EventTarget<ParamType>(targetComponent, parameterClass, prototypeCloneFactory);
	}
	
	/**
	 * Gets the argument type parameter of the handle method
	 * @return the parameter expected by the target method 
	 */
	public Class<ParamType> getParameterType() {
		return parameterType;
	}
	
	/**
	 * Sets the parameter class expected by the target method.
	 * @param parameterType the parameter expected
	 */
	public void setParameterType(Class<ParamType> parameterType) {
		this.parameterType = parameterType;
	}
	
	/**
	 * Gets the target class that holds the request handler of the event.
	 * @return the target class of this request.
	 */
	public Class<?> getTarget() {
		return target;
	}
	
	/**
	 * Sets the handler target class.
	 * @param target the target of the request
	 */
	public void setTarget(Class<?> target) {
		this.target = target;
	}
	
	public CacheConfig getCache() {
		return cache;
	}

	public void setCache(CacheConfig cache) {
		this.cache = cache;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}
	
	/**
	 * Gets the prototype for the argument.
	 * @return the argument prototype definition.
	 */
	public Object getPrototype() {
		return prototype;
	}
	
	public Object getPrototypeClone(){
		return prototypeCloneFactory.getPrototypeClone();
	}

	public String getTargetComponent() {
		return targetComponent;
	}

	public void setTargetComponent(String targetComponent) {
		this.targetComponent = targetComponent;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public Method getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(Method errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	public String getAnalyticsEvent() {
		return analyticsEvent;
	}

	public void setAnalyticsEvent(String analyticsEvent) {
		this.analyticsEvent = analyticsEvent;
	}

	public String[] getTriggers() {
		return triggers;
	}

	public void setTriggers(String[] triggers) {
		this.triggers = triggers;
	}
	
	/**
	 * A null triggers array matches nothing. The trigger argument must be non-null when triggers
	 * exist, because equals is called on it.
	 */
	public boolean hasTrigger(String trigger){
		if (triggers != null){
			for (int i = 0; i < triggers.length; i++) {
				if (trigger.equals(triggers[i])){
					return true;
				}
			}			
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EventTarget that = (EventTarget) o;

		if (cache != null ? !cache.equals(that.cache) : that.cache != null) return false;
		if (errorHandler != null ? !errorHandler.equals(that.errorHandler) : that.errorHandler != null) return false;
		if (method != null ? !method.equals(that.method) : that.method != null) return false;
		if (parameterType != null ? !parameterType.equals(that.parameterType) : that.parameterType != null)
			return false;
		// Compares the shared prototype, so the result depends on how the event class implements
		// equals.
		if (prototype != null ? !prototype.equals(that.prototype) : that.prototype != null) return false;
		if (target != null ? !target.equals(that.target) : that.target != null) return false;
		if (targetComponent != null ? !targetComponent.equals(that.targetComponent) : that.targetComponent != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = parameterType != null ? parameterType.hashCode() : 0;
		result = 31 * result + (target != null ? target.hashCode() : 0);
		result = 31 * result + (targetComponent != null ? targetComponent.hashCode() : 0);
		result = 31 * result + (method != null ? method.hashCode() : 0);
		result = 31 * result + (cache != null ? cache.hashCode() : 0);
		result = 31 * result + (errorHandler != null ? errorHandler.hashCode() : 0);
		result = 31 * result + (prototype != null ? prototype.hashCode() : 0);
		return result;
	}
}
