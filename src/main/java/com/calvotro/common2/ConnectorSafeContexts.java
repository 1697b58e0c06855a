package com.calvotro.common2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * An accessor class for expected subclasses of {@link ConnectorSafeContext}.
 */
public final class ConnectorSafeContexts {
    
    @SuppressWarnings({"javadoc", "unchecked"})
    public static <T extends Context> ConnectorSafeContext<T> of(T o) {
        // Activities get lifecycle-aware checks. Any other Context counts as usable for as long as
        // it is still referenced.
        if (o instanceof Activity) {
            // The double cast is needed because ActivitySafeContext<Activity> does not convert to
            // ConnectorSafeContext<T> at compile time; it holds at runtime because o is an
            // Activity.
            return (ConnectorSafeContext<T>) (ConnectorSafeContext<?>) new ActivitySafeContext<Activity>((Activity) o);
        }
        else return new GenericSafeContext<T>(o);
    }

    @SuppressWarnings("javadoc")
    public static ConnectorSafeContext<Fragment> of(Fragment fragment) {
        return new FragmentSafeContext(fragment);
    }
    
    static final class ActivitySafeContext<T extends Activity> extends ConnectorSafeContext<T> {

        public ActivitySafeContext(T owner) {
            super(owner);
        }

        @Override
        public boolean isSafe() {
            return ConnectorSafeContexts.isSafe(getOwner());
        }

        @Override
        public void disconnect() {
            T owner = getOwner();
            // Only CommonActivityApi owners can be disconnected; other activities, and collected
            // owners, are left untouched.
            if (owner instanceof CommonActivityApi) {
                ((CommonActivityApi)owner).disconnect();
            }
        }

        @Override
        public Context getContext() {
            return getOwner();
        }
        
    }
    
    static final class FragmentSafeContext extends ConnectorSafeContext<Fragment> {

        public FragmentSafeContext(Fragment o) {
            super(o);
        }

        @Override
        public boolean isSafe() {
            return ConnectorSafeContexts.isSafe(getOwner());
        }

        @Override
        public Context getContext() {
            Fragment f = getOwner();
            if (f != null) {
                return f.getActivity();
            }
            return null;
        }
        
        /**
         * Disconnects only when the host activity itself is finishing, destroyed or gone. If only
         * the fragment is gone, the still-live activity keeps its connector. A null activity fails
         * isSafe, but it also fails the instanceof test, so nothing happens.
         */
        @Override
        public void disconnect() {
            // The Context should be controlling the connector, not the Fragment.
            Activity a = (Activity) getContext();
            // It may be null still even if the fragment is safe.
            if (!ConnectorSafeContexts.isSafe(a)) {
                if (a instanceof CommonActivityApi) {
                    ((CommonActivityApi) a).disconnect();
                }
            }
        }
    }
    
    static final class GenericSafeContext<T extends Context> extends ConnectorSafeContext<T> {

        public GenericSafeContext(T owner) {
            super(owner);
        }

        @Override
        public boolean isSafe() {
            // No lifecycle check exists for a plain Context; only collection of the owner makes it
            // unusable.
            return getOwner() != null;
        }

        @Override
        public Context getContext() {
            return getOwner();
        }
        
    }
    
    /**
     * @param a an Activity that should be controlling an instance of a CloverConnector
     * @return whether the activity is still alive, meaning you should not reset the connector
     */
    public static boolean isSafe(Activity a) {
        // Activity.isDestroyed() exists only from API 17 onward.
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }
    
    /**
     * @param f a Fragment that owns an instance of CloverConnector
     * @return whether the fragment is still alive, meaning that you have the right context to safely use the connector
     */
    public static boolean isSafe(Fragment f) {
        if (f != null) {
            final Activity a = f.getActivity();
            // A dismissed CommonFragment counts as unusable even while it is still added.
            final boolean dismissed = (f instanceof CommonFragment) ? ((CommonFragment)f).isDismissed() : false;
            return f.isAdded() && !dismissed && isSafe(a);
        }
        return false;
    }
    
}
