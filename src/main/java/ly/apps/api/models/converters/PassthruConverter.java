/*
 * Returns its argument unchanged both ways; ActorConverterService uses it when the classes match
 * and nothing is registered.
 */
package ly.apps.api.models.converters;

import android.content.Context;

public class PassthruConverter<I> implements ActorConverter<I, I> {

    public void init(Context context) {
    }

    @Override
    public I from(I in) {
        return in;
    }

    @Override
    public I to(I out) {
        return out;
    }
}
