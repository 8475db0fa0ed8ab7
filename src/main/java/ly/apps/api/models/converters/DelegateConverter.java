/*
 * Does nothing in either direction; ActorConverterService treats a @Prop converter of this class
 * as meaning "use the registry".
 */
package ly.apps.api.models.converters;

import android.content.Context;

public class DelegateConverter  implements ActorConverter<Void, Void>{

    @Override
    public void init(Context context) {
    }

    @Override
    public Void from(Void in) {
        return null;
    }

    @Override
    public Void to(Void out) {
        return null;
    }
}
