/*
 * Names a model class by its fully qualified name and pairs it with a QueryConfig. The Class
 * object is looked up by name on first use and cached in a field marked PrototypeIgnore.
 */
package ly.apps.api.request;

import ly.apps.api.services.modules.QueryConfig;

public class ActorDetailRequest<T> extends Datable<T> {

    private String model;

    private QueryConfig query;

    @PrototypeIgnore
    private Class<?> modelClass;

    /**
     * The model must be set before the first call. If the lookup fails, the stack trace is printed
     * and null is returned, and the next call tries again because the cache is still null.
     */
    public <T> Class<T> getModelClass() {
        if(modelClass == null) {
            try {
                modelClass = Class.forName(model);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return (Class<T>) modelClass;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public QueryConfig getQuery() {
        return query;
    }

    public void setQuery(QueryConfig query) {
        this.query = query;
    }
}
