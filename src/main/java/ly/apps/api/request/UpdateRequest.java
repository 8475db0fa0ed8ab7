/*
 * Describes an update by model class name and id, with the changed values held in a
 * SerializableMap and an optional extra object. The class is resolved lazily from the name and
 * cached in a PrototypeIgnore field.
 */
package ly.apps.api.request;

import ly.apps.api.utils.SerializableMap;

public class UpdateRequest<T> extends Datable<T> {

    private SerializableMap properties;

    private String model;

    private String id;

    private Object extra;

    @PrototypeIgnore
    private Class<?> modelClass;

    /**
     * The model must be set first. A ClassNotFoundException is printed and yields null, and the
     * lookup runs again on the next call.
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


    public SerializableMap getProperties() {
        return properties;
    }

    public void setProperties(SerializableMap properties) {
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
