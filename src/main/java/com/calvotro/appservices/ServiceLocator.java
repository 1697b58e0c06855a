package com.calvotro.appservices;

import java.util.EnumMap;
import java.util.Map;

/**
 * Registry of app services, keyed by {@link AppServiceType}.
 */
public class ServiceLocator {
  /* --- STATIC --- */

  public enum AppServiceType {
    DEPENDENCY_INJECTOR,
  }

  /**
   * Factory class to bind services to this ServiceLocator.
   */
  public interface AppServiceFactory {
    void initAppServices(ServiceLocator serviceLocator);
  }

  /**
   * The interface for objects so they can be identified as Clover app services. The
   * interface is empty however it is sufficient to provide a semantic name to the set
   * of application level modules.
   */
  public interface AppService {
  }

  /**
   * A type-unsafe interface to a provider for an implementation of the {@link AppService}
   * interface.
   */
  public interface AppServiceProvider {
    <S extends AppService> S getAppService();
  }

  /* --- NON STATIC PART --- */

  private final Map<AppServiceType, AppServiceProvider> mCloverAppServices =
      new EnumMap<AppServiceType, AppServiceProvider>(AppServiceType.class);

  /**
   * Create a new ServiceLocator and wire up services
   * using <code>appServiceFactory</code>.
   */
  public ServiceLocator(AppServiceFactory appServiceFactory) {
    // The factory runs during construction. The map field is already initialized, so setService
    // calls made from it work.
    appServiceFactory.initAppServices(this);
  }

  /**
   * Get a service.
   * @return The service registered for <code>serviceName</code> or null if there is none.
   */
  @SuppressWarnings("unchecked")
  public <S extends AppService> S getService(AppServiceType serviceName) {
    // EnumMap.get returns null for a null key, so a null type yields null rather than throwing.
    AppServiceProvider appServiceProcvier = mCloverAppServices.get(serviceName);
    // The unchecked cast to S takes effect at the caller's assignment. A wrong type fails there
    // with ClassCastException.
    return (appServiceProcvier != null) ? appServiceProcvier.<S>getAppService() : null;
  }

  /**
   * Set a service for the given <code>provider</code> to return and wire it up to
   * the given <code>type</code> of service. The given <code>provider</code> can
   * return the necessary service implementation instance when requested.
   */
  public void setService(AppServiceType type, AppServiceProvider service) {
    // A second call for the same type replaces the earlier provider. A null type throws
    // NullPointerException.
    mCloverAppServices.put(type, service);
  }
}
