package ly.apps.api.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.inject.Inject;

import java.io.Serializable;

import ly.apps.api.services.modules.EventTarget;

import roboguice.inject.ContextSingleton;

/**
 * Opens the container of another component. The container is the activity of this package whose
 * intent filter has the component id as its action; it receives the component id and the event.
 */
@ContextSingleton
public class ContainerUtils {

    public static final String EXTRA_COMPONENT_ID = "__COMPONENT_ID_EXTRA__";
    public static final String EXTRA_EVENT = "__EVENT_EXTRA__";

    private Context context;

    @Inject
    public ContainerUtils(Context context) {
        this.context = context;
    }

    /**
     * Started from the fragment when there is one. An event that is not serializable, or null, is
     * not passed on.
     */
    public void launchWithExtraEvent(EventTarget eventTarget, Object event, Fragment fragment) {
        Intent intent = new Intent(eventTarget.getTargetComponent());
        // Limiting the intent to this package means only this app's activities can match the
        // action.
        intent.setPackage(context.getPackageName());
        // The id is carried both as the action and as an extra, so the container can read it
        // either way.
        intent.putExtra(EXTRA_COMPONENT_ID, eventTarget.getTargetComponent());
        if (event instanceof Serializable) {
            intent.putExtra(EXTRA_EVENT, (Serializable) event);
        }
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

}
