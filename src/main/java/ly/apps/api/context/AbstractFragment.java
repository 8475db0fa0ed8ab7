package ly.apps.api.context;

import android.os.Bundle;

import com.google.inject.Inject;

import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.modules.ModuleManager;

import roboguice.fragment.RoboFragment;

/**
 * Fragment bound to a component of the app definition. The component id comes from the
 * "__COMPONENT_ID_EXTRA__" argument, and events sent from here are dispatched in that component
 * with this fragment as their source, so responses reach this fragment's handler methods.
 */
public abstract class AbstractFragment extends RoboFragment {

    public static final String COMPONENT_ID_EXTRA = "__COMPONENT_ID_EXTRA__";

    protected String componentId;

    @Inject
    protected ContextUtils contextUtils;

    @Inject
    protected ModuleManager moduleManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments componentId stays null.
        if (getArguments() != null) {
            componentId = getArguments().getString(COMPONENT_ID_EXTRA);
        }
    }

    /**
     * Checked exceptions from the module manager are rethrown unchecked.
     */
    public void send(Object event) {
        try {
            // The activity and this fragment's view go with the event; getView is null before the
            // view is created and after it is destroyed.
            moduleManager.invoke(getActivity(), componentId, event, this, getView());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
