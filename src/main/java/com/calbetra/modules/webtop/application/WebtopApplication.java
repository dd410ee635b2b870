package com.calbetra.modules.webtop.application;

import com.calbetra.persistence.nitrite.PersistenceProvider;
import com.calbetra.product.service.ProductService;
import com.calbetra.product.service.UserService;
import com.calbetra.services.Application;
import com.calbetra.services.AxonModule;
import com.calbetra.services.ServiceContainer;
import com.calbetra.services.UserOperations;
import com.calbetra.services.config.ApplicationConfiguration;
import com.calbetra.services.config.CoreModuleConfiguration;

import java.nio.file.FileSystem;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * Represents a {@link com.calbetra.services.Application} for a Webtop Application. Note that
 * {@link #getCoreModule()} and {@link #getAxonModule()} are not supported and
 * will throw an {@link java.lang.UnsupportedOperationException}.
 *
 * @see {@link com.calbetra.services.Application} for additional information.
 */
public class WebtopApplication extends Application {

    private static final long serialVersionUID = -2088727049082436015L;

    private final UserService userService;
    private final ProductService serviceContainer;
    private final ExecutorService executor;
    private final FileSystem fileSystem;

    /**
     * Note: This constructor lacks access to an {@link java.nio.file.FileSystem}; no file system is
     * passed to the service container.
     * 
     * @param persistenceProvider - An instance of {@link com.calbetra.persistence.nitrite.PersistenceProvider} for the deployment.
     * @param baseLocale - The {@link java.util.Locale} for the application.
     * @param config - An instance of {@link com.calbetra.services.config.ApplicationConfiguration} for the Webtop.
     * @param executor - An instance of {@link java.util.concurrent.ExecutorService} for the Webtop instance.
     */
  public WebtopApplication(PersistenceProvider<?> persistenceProvider, Locale baseLocale, ApplicationConfiguration config, ExecutorService executor) {
      // The file system is passed on as null, so the ProductService built below receives no file
      // system.
      this(persistenceProvider, baseLocale, config, executor, null);      
  }
  
    /**
     * Creates the application together with its user service and service container.
     *
     * @param persistenceProvider - An instance of {@link com.calbetra.persistence.nitrite.PersistenceProvider} for the deployment.
     * @param baseLocale - The {@link java.util.Locale} for the application.
     * @param config - An instance of {@link com.calbetra.services.config.ApplicationConfiguration} for the Webtop.
     * @param executor - An instance of {@link java.util.concurrent.ExecutorService} for the Webtop instance.
     * @param fileSystem - The {@link java.nio.file.FileSystem} for the application, may be null.
     */
    public WebtopApplication(PersistenceProvider<?> persistenceProvider, Locale baseLocale, ApplicationConfiguration config, ExecutorService executor,
            FileSystem fileSystem) {
        // Everything below reads state set up by this call: the event bus, configuration, session
        // timeout, locale and base path.
        super(baseLocale, config);
        // The executor and file system must be assigned before the ProductService is built,
        // because getExecutor() and getFileSystem() read these fields. Moving the two assignments
        // later would pass null.
        this.executor = executor;
        this.fileSystem = fileSystem;
        
        // The user service is created and configured first, because the ProductService constructor
        // takes it as an argument.
        userService = new UserService(persistenceProvider);
        this.userService.configure(this.getEventBus(), this.getConfiguration(), this.getSessionTimeout(), this.getLocale());
        
        // The file system may be null here when the four-argument constructor was used.
        serviceContainer =  new ProductService(persistenceProvider, this.getFileSystem(), this.getExecutor(), this.userService);       
        serviceContainer.configure(this.getEventBus(), this.getConfiguration(), this.getSessionTimeout(), this.getLocale(), this.getBasePath());

    }    
    
    /**
     * A set of services related to {@link com.calbetra.services.data.User} operations.
     *
     * @return An instance of {@link com.calbetra.product.service.UserService}.
     * @see {@link com.calbetra.services.UserOperations} for additional information.
     */
    
  public UserOperations getUserService() {
        return userService;
    }

    /**
     * The set of services related the Webtop's data context.
     *
     * @return An instance of {@link com.calbetra.product.service.ProductService}.
     * @see {@link com.calbetra.services.ServiceContainer} for additional information.
     */
    public ServiceContainer getServiceContainer() {
        return serviceContainer;
    }

    /**
     * Changes the session timeout period for the application and passes it on to
     * the user service and the service container.
     */
    @Override
    public void setSessionTimeout(int sessionTimeout){
        // The superclass keeps its own value first. The services then get a copy, so later changes
        // must go through this setter to stay in step.
        super.setSessionTimeout(sessionTimeout);
        // Both service fields are null until the constructor has built them. Any call that reaches
        // this override before then, including one made from the superclass constructor, only
        // updates the superclass.
        if (this.userService != null)
            userService.setSessionTimeout(sessionTimeout);
        if (this.serviceContainer != null)
            serviceContainer.setContentVersion(sessionTimeout);
    }
    /**
     * Sets the locale for the application and passes it on to the user service
     * and the service container.
     *
     * @param locale - The {@link java.util.Locale} for the application.
     */
    @Override
    public void setLocale(Locale locale) {
        // The same null guards as in setSessionTimeout apply. A locale set before the services
        // exist reaches them only through the getLocale() values passed to configure.
        super.setLocale(locale);
        if (this.userService != null)
            userService.setLocale(locale);
        if (this.serviceContainer != null)
            serviceContainer.setLocale(locale);
    }

    /**
     * Sets the base path for the application and passes it on to the service container.
     *
     * @param basePath - The base path for the application.
     */
    @Override
    public void setBasePath(String basePath) {
        // Only the service container is told about the base path; the user service never receives
        // it.
        super.setBasePath(basePath);
        if (this.serviceContainer != null)
            serviceContainer.setBasePath(basePath);
    }

    /**
     * The {@link java.util.concurrent.ExecutorService} for the Webtop Application.
     *
     * @return The {@link java.util.concurrent.ExecutorService} for the Webtop instance.
     */
    public ExecutorService getExecutor() {
        // This is the same instance that was handed to the ProductService, so it is shared with
        // the service container.
        return executor;
    }

    /**
     * Not applicable for Webtop Applications.
     *
     * @throws UnsupportedOperationException always.
     */
    public Optional<CoreModuleConfiguration> getCoreModule() {
        throw new UnsupportedOperationException(
            "This is not a valid operation for Webtop Applications. Webtop Applications are not linked to JavaEE Axon Core Modules.");
    }

    /**
     * Not applicable for Webtop Applications.
     *
     * @throws UnsupportedOperationException always.
     */
    public Optional<AxonModule> getAxonModule() {
        throw new UnsupportedOperationException(
            "This is not a valid operation for Webtop Applications. Webtop Applications are not linked to JavaEE Axon Core Modules.");
    }

    /**
     * The {@link java.nio.file.FileSystem} for the application, if one is assigned.
     * 
     * @return The {@link java.nio.file.FileSystem}
     */
    private final FileSystem getFileSystem() {
        // Returns null when the application was built without a file system.
        return this.fileSystem;
    }

}
