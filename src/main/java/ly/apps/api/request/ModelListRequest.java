/*
 * Pairs an AbstractEntity subclass, given as a Class object, with a QueryConfig. Unlike
 * ListRequest, it does no name-based lookup.
 */
package ly.apps.api.request;

import ly.apps.api.services.modules.QueryConfig;
import ly.apps.api.services.persistence.AbstractEntity;

public class ModelListRequest<T> extends Datable<T> {

    private Class<? extends AbstractEntity> modelClass;

    private QueryConfig queryConfig;

    public Class<? extends AbstractEntity> getModelClass() {
        return modelClass;
    }

    public void setModelClass(Class<? extends AbstractEntity> modelClass) {
        this.modelClass = modelClass;
    }

    public QueryConfig getQueryConfig() {
        return queryConfig;
    }

    public void setQueryConfig(QueryConfig queryConfig) {
        this.queryConfig = queryConfig;
    }
}
