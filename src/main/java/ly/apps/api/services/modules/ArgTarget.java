package ly.apps.api.services.modules;

/**
 * Definition to be used to build the arguments of a invoke method.
 */
public class ArgTarget<ParamType> {
	/**
	 * Taken once from the factory at construction and never replaced.
	 */
	private ParamType prototype;
	private Class<ParamType> target;

	private PrototypeCloneFactory prototypeCloneFactory;
	
	/**
	 * The factory is called here, so it must be non-null and able to produce an instance before
	 * any ArgTarget exists.
	 */
	private ArgTarget(Class<ParamType> target, PrototypeCloneFactory prototypeCloneFactory){
		this.prototype = (ParamType) prototypeCloneFactory.getPrototypeClone();
		this.target = target;
		this.prototypeCloneFactory = prototypeCloneFactory;
	}

	/**
	 * Creates an argument for a target method.
	 * @param prototypeCloneFactory a factory for the class definition
	 * @param targetClass the target class 
	 * @param <ParamType> type of the argument
	 * @return an instance of the argument target definition 
	 */
	public static <ParamType> ArgTarget<ParamType> createArgTarget(PrototypeCloneFactory prototypeCloneFactory, Class<ParamType> targetClass){
		return new ArgTarget<ParamType>(targetClass, prototypeCloneFactory);
	}

	/**
	 * Gets a prototype for the argument.
	 * @return the argument prototype definition.
	 */
	public Object getPrototype() {
		// Always the same shared instance, so changes made to it are seen by every caller.
		return prototype;
	}
	
	/**
	 * Gets a clone of the prototype for the argument.
	 * @return the prototype clone object
	 */
	public Object getPrototypeClone() {
		// Asks the factory again on every call, unlike getPrototype, which returns the instance
		// stored at construction.
		return prototypeCloneFactory.getPrototypeClone();
	}
}
