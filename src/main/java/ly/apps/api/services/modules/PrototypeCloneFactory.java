package ly.apps.api.services.modules;

/**
 * Mechanism to create clones from prototype class definition.
 */
public interface PrototypeCloneFactory {
	/**
	 * Each call is expected to return a new instance built from the prototype.
	 */
	public Object getPrototypeClone();
}
