/*
 * Pairs a model class name with a QueryConfig and resolves the class lazily by name. The resolved
 * class is cached in a PrototypeIgnore field.
 */
package ly.apps.api.request;

import ly.apps.api.services.modules.QueryConfig;

public class ActorListRequest<T> extends Datable<T> {

    private String model;
    private QueryConfig query;
    @PrototypeIgnore
    private Class<?> modelClass;

    /**
     * The lookup happens once and is cached. After a ClassNotFoundException this returns null and
     * tries again on the next call.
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
