/*
 * Carries the entity to save, its model's class name and an arbitrary extra object. The class is
 * resolved lazily from the name and cached in a PrototypeIgnore field, while the extra is not
 * marked.
 */
package ly.apps.api.request;

import ly.apps.api.services.persistence.AbstractEntity;

public class SaveRequest<T> extends Datable<T> {

    private String model;
    private AbstractEntity entity;

    @PrototypeIgnore
    private Class<?> modelClass;

    private Object extra;

    /**
     * Looks the class up with Class.forName only while the cache is null. A failure prints the
     * trace, returns null and leaves the next call to retry.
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

    public AbstractEntity getEntity() {
        return entity;
    }

    public void setEntity(AbstractEntity entity) {
        this.entity = entity;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
