package ly.apps.api.models.converters;

import android.content.Context;

/**
 * The model side is O and the response side is I, so to() runs model to response.
 */
public abstract interface ActorConverter<I, O> {

    public void init(Context context);

    public O from(I in);

    public I to(O out);

}
