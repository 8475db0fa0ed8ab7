/*
 * Swaps fragments inside one container view and keeps its own history of replaced fragment
 * classes. loadFragment creates the class through its no-argument constructor, removes whatever
 * sits in the container and adds the new fragment in one committed transaction, optionally
 * recording the removed fragment's class. loadLastFragmentBackToStack pops the latest class and
 * loads a fresh instance of it without arguments.
 */
package ly.apps.api.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.LinkedList;

public class LoadFragmentManager {
    /**
     * Static, so the history is shared by every instance; it holds classes, not instances, and
     * addToStack keeps each class at most once.
     */
    private static LinkedList<Class> backStack = new LinkedList<Class>();
    private FragmentManager fragmentManager;
    private int resLayoutLoadFragment = 0;

    public LoadFragmentManager(Fragment fragment, int resLayoutLoadFragment) {
        this.fragmentManager = fragment.getFragmentManager();
        this.resLayoutLoadFragment = resLayoutLoadFragment;
    }

    public LoadFragmentManager(FragmentActivity activity, int resLayoutLoadFragment) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.resLayoutLoadFragment = resLayoutLoadFragment;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
    
    /**
     * Returns null when the class cannot be instantiated or accessed; those two exceptions are
     * printed, others propagate.
     */
    public <T extends Fragment> T loadFragment(Class<T> fragmentClass, Bundle bundle, boolean addBackStack) {
        T newFragment = null;
        try {
            newFragment = fragmentClass.newInstance();
            newFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            //find fragment for remove
            Fragment replacingFragment = getFragmentManager().findFragmentById(resLayoutLoadFragment);
            if (replacingFragment != null) {
                //remove
                fragmentTransaction.detach(replacingFragment);
                fragmentTransaction.remove(replacingFragment);
                if (addBackStack) {
                    addToStack(replacingFragment.getClass());
                }
            }

            //load new fragment
            fragmentTransaction.add(resLayoutLoadFragment, newFragment, newFragment.getClass().getName());

            fragmentTransaction.attach(newFragment);
            fragmentTransaction.commit();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return newFragment;
    }

    /**
     * A class already present moves to the end; for example [A, B] plus A gives [B, A].
     */
    private void addToStack(Class klass) {
        if (backStack.contains(klass)) {
            backStack.remove(klass);
        }
        backStack.add(klass);
    }

    /**
     * Returns false when the history is empty. The fragment being left is not recorded, since
     * addBackStack is false.
     */
    public boolean loadLastFragmentBackToStack() {
        boolean res = false;
        if (!backStack.isEmpty()) {
            loadFragment(backStack.removeLast(), null, false);
            res = true;
        }
        return res;
    }
}
