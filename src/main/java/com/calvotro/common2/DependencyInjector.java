/*
 * Keeps one injector per class, keyed by canonical name, and is itself an app service so a
 * ServiceLocator can hand it out. Register an injector for a class before calling inject for it;
 * misuse throws IllegalArgumentException.
 */
package com.calvotro.common2;

import com.calvotro.appservices.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class DependencyInjector implements ServiceLocator.AppService {
  public interface Injector<T> {
    void injectDependency(T src);
  }

  private Map<String, Injector> mInjectors = new HashMap<String, Injector>();

  public <V> void inject(Class<V> clazz, V t) {
    // Lookup uses the class the caller passes, not t's runtime class, so a subclass instance gets
    // whatever injector the named class has.
    Injector injector = mInjectors.get(clazz.getCanonicalName());
    if (injector == null) {
      throw new IllegalArgumentException(
          String.format("Could not find injector for class %s, was it registered?",
              clazz.getCanonicalName()));
    }
    injector.injectDependency(t);
  }

  public <V> void register(Class<V> clazz, Injector<V> injector) {
    String className = clazz.getCanonicalName();
    if (className == null) {
      throw new IllegalArgumentException("Local and anonymous classes cannot be registered");
    }

    if (mInjectors.containsKey(className)) {
      throw new IllegalArgumentException("Injector for " + className + " already registered");
    }

    mInjectors.put(className, injector);
  }

}
