/*
 * Takes the model as a Class bounded by AbstractEntity, supplied directly rather than as a name,
 * so no lookup or caching is involved. It also carries a QueryConfig.
 */
package ly.apps.api.request;

import ly.apps.api.services.modules.QueryConfig;
import ly.apps.api.services.persistence.AbstractEntity;

public class ModelDetailRequest<T> extends Datable<T>{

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
