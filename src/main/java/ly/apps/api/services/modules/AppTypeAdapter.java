/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ly.apps.api.services.modules;

public class AppTypeAdapter {
	
}
