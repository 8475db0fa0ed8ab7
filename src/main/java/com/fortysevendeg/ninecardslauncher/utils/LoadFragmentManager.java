/*
 * Shows one fragment at a time in a container view and remembers the classes and arguments of the
 * fragments it replaced, so back navigation can recreate them. loadFragment delegates to
 * changeFragment. That method builds a new instance, swaps it in for whatever the container holds,
 * and optionally records the outgoing fragment. loadLastFragmentBackToStack takes the most recent
 * record and loads it again without recording. The history and argument maps are static, so every
 * instance of this class shares them.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.LinkedList;

public class LoadFragmentManager {

    private FragmentManager fragmentManager;

    /**
     * Holds the latest instance created for each class. Each load replaces the previous entry for
     * that class.
     */
    private static final HashMap<Class<? extends Fragment>, Fragment> fragmentsMap = new HashMap<>();

    /**
     * Ordered history of replaced fragment classes. Each class appears at most once, and the last
     * element is the most recent.
     */
    private static LinkedList<Class> backStack = new LinkedList<>();

    /**
     * Saved arguments for each class in the history. A later save for the same class overwrites
     * the earlier one.
     */
    private static final HashMap<Class, Bundle> backStackArguments = new HashMap<>();

    private int resLayoutLoadFragment = 0;

    public LoadFragmentManager(Fragment context, int resLayoutLoadFragment) {
        this.fragmentManager = context.getFragmentManager();
        this.resLayoutLoadFragment = resLayoutLoadFragment;
    }

    public LoadFragmentManager(FragmentActivity context, int resLayoutLoadFragment) {
        this.fragmentManager = context.getSupportFragmentManager();
        this.resLayoutLoadFragment = resLayoutLoadFragment;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T changeFragment(Class<T> fragClass, Bundle bundle, boolean addToStack) {
        T newFrag = null;
        try {
            // Creates the fragment through its no-argument constructor. A class without an
            // accessible no-argument constructor makes newInstance throw, and the catch blocks
            // below log that.
            fragmentsMap.put(fragClass, fragClass.newInstance());
            newFrag = (T) fragmentsMap.get(fragClass);
            newFrag.setArguments(bundle);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The fragment currently shown in the container, or null when the container is empty.
            Fragment oldFragment = getFragmentManager().findFragmentById(resLayoutLoadFragment);
            if (oldFragment != null) {
                transaction.detach(oldFragment);
                transaction.remove(oldFragment);
                if (addToStack) {
                    // The class and its arguments are saved; returning later creates a fresh
                    // instance with those arguments.
                    backStackArguments.put(oldFragment.getClass(), oldFragment.getArguments());
                    addToStack(oldFragment.getClass());
                }
            }
            // The fragment is tagged with its class name.
            transaction.add(resLayoutLoadFragment, newFrag, newFrag.getClass().getName());
            transaction.attach(newFrag);
            // A plain commit throws IllegalStateException after the activity saved its state; that
            // error is logged and the uncommitted fragment is still returned.
            transaction.commit();
        } catch (InstantiationException e) {
            Crashlytics.logException(e);
        } catch (IllegalAccessException e) {
            Crashlytics.logException(e);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Null when the class cannot be instantiated.
        return newFrag;
    }

    public <T extends Fragment> T loadFragment(Class<T> fragClass, Bundle bundle, boolean addToStack) {
        return changeFragment(fragClass, bundle, addToStack);
    }

    /**
     * Moves a class that is already in the history to the end instead of adding it twice. For
     * example, history [A, B] plus A becomes [B, A].
     */
    private void addToStack(Class fragmentClass) {
        if (backStack.contains(fragmentClass)) {
            backStack.remove(fragmentClass);
        }
        backStack.add(fragmentClass);
    }

    /**
     * Returns false and changes nothing when the history is empty. Otherwise it pops the last
     * class and shows a new instance of it with its saved arguments, passing false so the fragment
     * being left is not recorded. For example, history [A, B] shows B and leaves [A].
     */
    public boolean loadLastFragmentBackToStack() {
        if (!backStack.isEmpty()) {
            Class fragmentClass = backStack.removeLast();
            loadFragment(fragmentClass, backStackArguments.remove(fragmentClass), false);
            return true;
        }
        return false;
    }

}
