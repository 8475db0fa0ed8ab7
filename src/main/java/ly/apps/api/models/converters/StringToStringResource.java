/*
 * Resolves strings through ContextUtils.getString in both directions. Null input gives null.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class StringToStringResource implements ActorConverter<String, String> {

    ContextUtils contextUtils;
    /**
     * Must run before either conversion, since contextUtils is only assigned here and both
     * directions dereference it for non-null input.
     */
    @Override
    public void init(Context context) {
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }

    @Override
    public String to(String out) {
        String in = null;

        if(out != null) {
            in = contextUtils.getString(out);
        }

        return in;
    }

    /**
     * Does the same lookup as "to", so both directions return the resolved string rather than the
     * reverse of each other.
     */
    @Override
    public String from(String in) {
        String out = null;

        if(in != null) {
            out = contextUtils.getString(in);
        }

        return out;
    }
}
