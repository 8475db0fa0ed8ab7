/*
 * Identifies a conversion direction by its input and output classes and serves as the key of
 * ActorConverterService's converter map.
 */
package ly.apps.api.models.converters;

public class ConverterConfig<I, O> {

    private Class<I> in;

    private Class<O> out;

    public ConverterConfig(Class<I> in, Class<O> out) {
        this.in = in;
        this.out = out;
    }

    public static <I, O> ConverterConfig<I, O> get(Class<I> i, Class<O> o) {
        return new ConverterConfig<>(i, o);
    }

    public Class<I> getIn() {
        return in;
    }

    public Class<O> getOut() {
        return out;
    }

    /**
     * Two configs are equal only when both classes match in order, so (String, Double) differs
     * from (Double, String).
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            ConverterConfig that = (ConverterConfig) o;
            if (!in.equals(that.in)) {
                result = false;
            } else if (!out.equals(that.out)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Computed as 31 times the input hash plus the output hash, consistent with equals; a null
     * class throws NullPointerException here.
     */
    @Override
    public int hashCode() {
        int result = in.hashCode();
        result = 31 * result + out.hashCode();
        return result;
    }

}
