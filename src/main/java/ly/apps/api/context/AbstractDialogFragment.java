package ly.apps.api.context;

import roboguice.fragment.RoboDialogFragment;

/**
 * Dialog fragment whose injected members are filled by RoboGuice when it is created.
 */
public abstract class AbstractDialogFragment extends RoboDialogFragment {
}
