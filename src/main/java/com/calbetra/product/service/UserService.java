/*
 * Stores and retrieves user records in a Nitrite object repository named "users", and converts
 * between the service-level User and the persisted PersistableUser. Lookups go by the userName
 * field or by Nitrite id. Writes either merge a caller's User into the stored entity through
 * mergeUser or build a new entity through toPersistableUser, then insert or update it, commit the
 * database and return a freshly mapped copy from toUser. The repository is opened in the
 * constructor, and configure later supplies the event bus, configuration, timeout and locale.
 * Failures in any repository step are logged at SEVERE and rethrown as ServiceException.
 */
package com.calbetra.product.service;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.persistence.nitrite.PersistenceProvider;
import com.calbetra.services.persistence.PersistenceService;
import com.calbetra.services.ServiceException;
import com.calbetra.services.UserOperations;
import com.calbetra.services.config.ServiceConfiguration;
import com.calbetra.services.data.Representative;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserMetadata;
import com.calbetra.services.data.entities.PersistableRepresentative;
import com.calbetra.services.data.entities.PersistableUser;
import com.calbetra.services.data.entities.PersistableUserPreferences;

import java.beans.Transient;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteId;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * An implementation of {@link com.calbetra.services.UserOperations} for Webtop Applications.
 *
 * @see {@link com.calbetra.services.UserOperations} for additional information.
 */
public class UserService implements UserOperations, PersistenceService {

  /**
   * Copied from configure and later replaced by setSessionTimeout and setLocale.
   */
  private int sessionTimeout;
  private Locale locale;
  private SerializableEventBus eventBus;
  private ServiceConfiguration configuration;
  
  /**
   * Kept so getDatabase can fetch the Nitrite instance for each commit; the repository below comes
   * from the same database.
   */
  private final PersistenceProvider<?> databaseProvider;
  private final ObjectRepository<PersistableUser> userRepository;
  
  /**
   * Creates the service and opens the "users" repository of the provider's database.
   */
  public UserService(PersistenceProvider<?> provider){
    this.databaseProvider = provider;
    // getDatabase casts the provider's database to Nitrite, so construction fails with an
    // exception unless the provider already returns a Nitrite instance here.
    this.userRepository = this.getDatabase().getRepository("users", PersistableUser.class);  
  }
 /**
  * Configures a new instances of {@link com.calbetra.product.service.UserService}.
  * 
  * @param eventBus - The {@link com.calbetra.component.eventbus.SerializableEventBus} for the
  * {@link com.calbetra.services.Application} instance.
  * @param configuration - The {@link ServiceConfiguration} for the instance.
  * @param sessionTimeout - The timeout period for the instance.
  * @param locale - The {@link java.util.Locale} for the instance.
  */
  public void configure(SerializableEventBus eventBus, ServiceConfiguration configuration, int sessionTimeout, Locale locale){
    this.eventBus = eventBus;
    this.configuration = configuration;
    this.sessionTimeout = sessionTimeout;
    this.locale = locale;
  }

  /**
   * @see com.calbetra.services.UserOperations#createUser(com.calbetra.services.data.User)
   *      for additional information
   */
  public User createUser(User newUser) throws ServiceException {
    User persistedUser = null;
    PersistableUser internalUser = null;
    try{
      // An existing name makes createUser act as an upsert. For example, creating "alice" when
      // "alice" is already stored copies her names, e-mail and last access date onto the stored
      // record but leaves her stored preferences untouched, because mergeUser is called with
      // false.
      Optional<PersistableUser> existingUser = this.findPersistableByName(newUser.getUserName());
      if (existingUser.isPresent()){
        this.mergeUser(newUser, existingUser.get(), false);
        this.getUserRepository().update(existingUser.get());
        // Committing right after the update makes the change durable before the mapped copy is
        // returned.
        this.getDatabase().commit();
        internalUser = existingUser.get();
        persistedUser = this.toUser(internalUser);
      }
      else {
        // New records get a creation date of now and a new preferences object; newUser's
        // preferences must be non-null, since toPersistableUser reads them without a check.
        internalUser = this.toPersistableUser(newUser);
        this.getUserRepository().insert(internalUser);
        this.getDatabase().commit();
        // Mapping from internalUser rather than returning newUser means the caller sees the values
        // actually stored, such as the creation date.
        persistedUser = this.toUser(internalUser);
      }
    }
    catch (Exception ex){
      // Any failure lands here, including a ServiceException already logged and thrown by
      // findPersistableByName. That failure is logged a second time and wrapped in a new
      // ServiceException, so lookup failures reach callers as nested exceptions.
      this.getLogger().log(
          Level.SEVERE, 
          String.format(
              "%s#createNew: failed to create a new user for metadata:%s", 
              this.getClass().getSimpleName(), 
              newUser
          ), 
          ex
      );
      throw new ServiceException(
        String.format(
            "%s#createNew: failed to create a new user for metadata:%s", 
            this.getClass().getSimpleName(), newUser
        ),
        ex
      );
    }
     return persistedUser;
  }

  /**
   * @see com.calbetra.services.UserOperations#updateUser(com.calbetra.services.data.User)
   *      for additional information
   */
  public User updateUser(User user) throws ServiceException {
    User updatedUser = null;
    try{
      Optional<PersistableUser> existingUser = this.findPersistableByName(user.getUserName());
      if (existingUser.isPresent()){
        // Passing true also replaces the stored preferences with those of user; the stored record
        // must already have a preferences object, since mergeUser writes into it directly.
        this.mergeUser(user, existingUser.get(), true);
        this.getUserRepository().update(existingUser.get());
        this.getDatabase().commit();
        updatedUser = this.toUser(existingUser.get());
      }
    }
    catch (Exception ex){
      this.getLogger().log(
        Level.SEVERE, 
        String.format(
          "%s#updateUser: failed to update user for metadata:%s", 
          this.getClass().getSimpleName(), 
          user
        ), 
        ex
      );
      throw new ServiceException(
        String.format(
          "%s#updateUser: failed to update user for metadata:%s", 
          this.getClass().getSimpleName(), user
        ),
        ex
      );
    }
    // Stays null when no user has the given name, so callers get null rather than an exception for
    // an unknown user.
    return updatedUser;    
  }
  
  /**
   * @see com.calbetra.services.UserOperations#findByUserName(java.lang.String)
   *      for additional information
   */
  public Optional<User> findByUserName(String userName) throws ServiceException {
    Optional<PersistableUser> existingUser = Optional.empty();
    User user = null;
    try {
      // Queries the repository directly rather than through findPersistableByName, so a lookup
      // failure is logged and wrapped only once.
      existingUser =  Optional.ofNullable(this.getUserRepository().find(ObjectFilters.eq("userName", userName)).firstOrDefault());
      if (existingUser.isPresent()){
        // Even a read counts as access: the stored last access date is set to now and committed
        // before mapping. The returned User therefore shows the new time, and each call writes to
        // the database.
        existingUser.get().setLastAccessDate(OffsetDateTime.now());
        this.getUserRepository().update(existingUser.get());
        this.getDatabase().commit();
        user = this.toUser(existingUser.get());
      }
    }
    catch (Exception ex){
      this.getLogger().log(
        Level.SEVERE, 
        String.format(
          "%s#findByUserName: failed to fina user for userName:%s", 
          this.getClass().getSimpleName(), 
          userName
        ), 
        ex
      );
      throw new ServiceException(
        String.format(
          "%s#findByUserName: failed to find user for userName:%s", 
          this.getClass().getSimpleName(), userName
        ),
        ex
      );
    }
     // Empty when the name is not stored; the Optional wraps the mapped copy, not the persisted
     // entity.
     return Optional.ofNullable(user);
  }

  /**
   * @see com.calbetra.services.UserOperations#getSingleUser(java.lang.String)
   *      for additional information
   */
  public Optional<User> getSingleUser(String defaultUserName) throws ServiceException{
    Optional<PersistableUser> existingUser = Optional.empty();
    User user = null;
    try {
      // The named user is preferred, and the fallback below takes whatever record the unfiltered
      // cursor yields first. Unlike findByUserName, no access date is written here.
      existingUser = this.findPersistableByName(defaultUserName);
      // fall back to the first stored user
      if (!existingUser.isPresent())
        existingUser = Optional.ofNullable(this.getUserRepository().find().firstOrDefault());
      if (existingUser.isPresent())
        user = this.toUser(existingUser.get());
    }
    catch (Exception ex){
      this.getLogger().log(
        Level.SEVERE, 
        String.format(
          "%s#getSingleUser: failed to query all users", 
          this.getClass().getSimpleName()
        ), 
        ex
      );
      throw new ServiceException(
        String.format(
          "%s#getSingleUser: failed to query all users", 
          this.getClass().getSimpleName()
        ),
        ex
      );
    }
    // Empty only when the named user is missing and the repository holds no users at all.
    return Optional.ofNullable(user);
  }
  
  /**
   * Retrieves a {@link com.calbetra.services.data.entities.PersistableUser} object for an id, if it exists.
   * Otherwise returns an empty {@link java.util.Optional}.
   * 
   * @param id - The id value for the target object.
   * @return An {@link java.util.Optional} of {@link com.calbetra.services.data.entities.PersistableUser}.
   */
  public Optional<PersistableUser> findById(Long id) throws ServiceException{    
    Optional<PersistableUser> existingUser = Optional.empty();
    try {
      // The Long is turned into a NitriteId, so this matches the store's internal id rather than
      // any field of the user; an unknown id yields an empty Optional because getById returns
      // null.
      existingUser = Optional.ofNullable(this.getUserRepository().getById(NitriteId.createId(id)));
    }
    catch (Exception ex){
      this.getLogger().log(
        Level.SEVERE, 
        String.format(
          "%s#findById: failed to find user with id:%s", 
          this.getClass().getSimpleName(), 
          id
        ), 
        ex
      );
      throw new ServiceException(
        String.format(
          "%s#findById: failed to find user with id:%s", 
          this.getClass().getSimpleName(), id
        ),
        ex
      );
    }
    return existingUser;
  }
  
  /**
   * Maps an instance of {@link com.calbetra.services.data.entities.PersistableUser} to 
   * an instance of  {@link com.calbetra.services.data.User}.
   * 
   * @param user - The instance of {@link com.calbetra.services.data.entities.PersistableUser}.
   * @return The in instance of  {@link com.calbetra.services.data.User} mapped from the persistable instance.
   */
  @Transient
  public User toUser(PersistableUser user){
    // Builds a separate UserMetadata object, so a caller's changes to the result reach the store
    // only when passed back through createUser or updateUser.
    UserMetadata copy = new UserMetadata();
    copy.setId(user.getId());
    copy.setUserName(user.getUserName());
    copy.setCreationDate(user.getCreationDate());
    copy.setLastAccessDate(user.getLastAccessDate());
    copy.setFirstName(user.getFirstName());
    copy.setLastName(user.getLastName());
    copy.setEmail(user.getEmail());    
    
    // For a stored record without preferences, the result's preferences are left as the
    // UserMetadata constructor provides them.
    if (user.getUserPreferences() != null){
      copy.getUserPreferences().setProductStorageLocation(user.getUserPreferences().getProductStorageLocation());
      copy.getUserPreferences().setShowUserStartupInfo(user.getUserPreferences().isShowUserStartupInfo());
      copy.getUserPreferences().setUseProxy(user.getUserPreferences().isUseProxy());
      copy.getUserPreferences().setProxyHost(user.getUserPreferences().getProxyHost());
      copy.getUserPreferences().setProxyPort(user.getUserPreferences().getProxyPort());
      // The representative is copied into a new Representative only when one is stored; otherwise
      // the copy's representative is left as created.
      if (user.getUserPreferences().getRepresentative() != null){
        Representative rep = new Representative();
        rep.setEmail(user.getUserPreferences().getRepresentative().getEmail());
        rep.setFirstName(user.getUserPreferences().getRepresentative().getFirstName());
        rep.setLastName(user.getUserPreferences().getRepresentative().getLastName());
        rep.setPhone(user.getUserPreferences().getRepresentative().getPhone());
        rep.setRepresentativeMode(user.getUserPreferences().getRepresentative().isRepresentativeMode());
        copy.getUserPreferences().setRepresentative(rep);
      }
    }
    return copy;
  }
  
  /**
   * Maps an instance of  {@link com.calbetra.services.data.User} to 
   * a new instance of {@link com.calbetra.services.data.entities.PersistableUser}.
   * 
   * @param user - The instance of {@link com.calbetra.services.data.User}.
   * @return The instance of {@link com.calbetra.services.data.entities.PersistableUser} mapped from the user, created now.
   */
  @Transient
  public PersistableUser toPersistableUser(User user){
    PersistableUser copy = new PersistableUser();    
    copy.setUserName(user.getUserName());
    copy.setFirstName(user.getFirstName());
    copy.setLastName(user.getLastName());
    copy.setEmail(user.getEmail());
    // The creation date is stamped now and is never taken from user, while the last access date is
    // carried over from it.
    copy.setCreationDate(OffsetDateTime.now());
    copy.setLastAccessDate(user.getLastAccessDate());
    PersistableUserPreferences prefs = new PersistableUserPreferences();
    prefs.setProductStorageLocation(user.getUserPreferences().getProductStorageLocation());
    prefs.setShowUserStartupInfo(user.getUserPreferences().isShowUserStartupInfo());
    prefs.setUseProxy(user.getUserPreferences().isUseProxy());
    prefs.setProxyHost(user.getUserPreferences().getProxyHost());
    prefs.setProxyPort(user.getUserPreferences().getProxyPort());
    // Without a representative in the source, this method sets none on the new preferences.
    if (user.getUserPreferences().getRepresentative() != null){
      PersistableRepresentative rep = new PersistableRepresentative();
      rep.setEmail(user.getUserPreferences().getRepresentative().getEmail());
      rep.setFirstName(user.getUserPreferences().getRepresentative().getFirstName());
      rep.setLastName(user.getUserPreferences().getRepresentative().getLastName());
      rep.setPhone(user.getUserPreferences().getRepresentative().getPhone());
      rep.setRepresentativeMode(user.getUserPreferences().getRepresentative().isRepresentativeMode());
      prefs.setRepresentative(rep);
    }
    copy.setUserPreferences(prefs);
    
    return copy;
  }
  
  /**
   * Copies the name, e-mail and last access date of the source onto the target and,
   * if requested, its preferences as well.
   * 
   * @param source - The user supplying the values.
   * @param target - The persisted user being updated.
   * @param mergeProperties - Whether the user preferences are copied too.
   * @return The updated target.
   */
  @Transient
  public PersistableUser mergeUser(User source, PersistableUser target, boolean mergeProperties){
    // User name and creation date are never copied, so the record keeps its lookup key and its
    // original creation time.
    target.setFirstName(source.getFirstName());
    target.setLastName(source.getLastName());
    target.setEmail(source.getEmail());
    target.setLastAccessDate(source.getLastAccessDate());   
    // With mergeProperties false only the four fields above change; with true the five preference
    // fields are overwritten too.
    if (mergeProperties){
      target.getUserPreferences().setProductStorageLocation(source.getUserPreferences().getProductStorageLocation());
      target.getUserPreferences().setShowUserStartupInfo(source.getUserPreferences().isShowUserStartupInfo());
      target.getUserPreferences().setUseProxy(source.getUserPreferences().isUseProxy());
      target.getUserPreferences().setProxyHost(source.getUserPreferences().getProxyHost());
      target.getUserPreferences().setProxyPort(source.getUserPreferences().getProxyPort());
      // A null source representative keeps the stored one. For example, merging a user whose
      // preferences have no representative leaves the target's previous representative in place,
      // whereas a non-null one replaces it with a fresh copy.
      if (source.getUserPreferences().getRepresentative() != null){
        PersistableRepresentative rep = new PersistableRepresentative();
        rep.setEmail(source.getUserPreferences().getRepresentative().getEmail());
        rep.setFirstName(source.getUserPreferences().getRepresentative().getFirstName());
        rep.setLastName(source.getUserPreferences().getRepresentative().getLastName());
        rep.setPhone(source.getUserPreferences().getRepresentative().getPhone());
        rep.setRepresentativeMode(source.getUserPreferences().getRepresentative().isRepresentativeMode());
        target.getUserPreferences().setRepresentative(rep);
      }
    }
    return target;
  }  
  
  /**
   * Sets the timeout period for the instance of {@link com.calbetra.product.service.UserService}.
   * 
   * @param sessionTimeout - The session timeout period.
   */
  public void setSessionTimeout(int sessionTimeout){
    // Only this instance's field changes; WebtopApplication calls this from its own
    // setSessionTimeout to keep the service in step.
    this.sessionTimeout = sessionTimeout;    
  }
  
  /**
   * Sets the Locale for the instance of {@link com.calbetra.product.service.UserService}.
   * 
   * @param locale
   *      for the instance.
   */
  public void setLocale(Locale locale){
    // Called from the application's setLocale after the application's own locale has changed.
    this.locale = locale;    
  }


  
  /*
   * java.lang.Object Overrides.
   */
  
  @Override
  public String toString() {
    // The label names the bean WebtopUserServiceBean, lists only the event bus and configuration,
    // and ends with Object's default text after the closing bracket.
    StringBuilder result = new StringBuilder();
    result.append("WebtopUserServiceBean [eventBus=");
    result.append(this.eventBus);
    result.append(", configuration=");
    result.append(this.configuration);
    result.append("]");
    result.append(super.toString());
    return result.toString();
  }
  
  /*
   * Internal "Helper" methods.
   */
  
  /**
   * Looks up the persisted user with the given user name.
   * 
   * @param userName
   */
  private Optional<PersistableUser> findPersistableByName(String userName) throws ServiceException{
    Optional<PersistableUser> existingUser = Optional.empty();
    try {
      // firstOrDefault returns null when nothing matches, which ofNullable turns into an empty
      // Optional; if several records share one name, only the first the cursor yields is used.
      existingUser =  Optional.ofNullable(this.getUserRepository().find(ObjectFilters.eq("userName", userName)).firstOrDefault());
    }
    catch (Exception ex){
      this.getLogger().log(
        Level.SEVERE, 
        String.format(
          "%s#findByName: failed to find user for userName:%s", 
          this.getClass().getSimpleName(), 
          userName
        ), 
        ex
      );
      throw new ServiceException(
        String.format(
          "%s#findByName: failed to find user for userName:%s", 
          this.getClass().getSimpleName(), userName
        ),
        ex
      );
    }
     return existingUser;
  }

  /**
   * @return the provider's Nitrite database
   */
  private Nitrite getDatabase(){
    // Fetched on every call rather than cached, so each commit goes to whatever database the
    // provider returns at that moment.
    return (Nitrite) this.databaseProvider.getDatabase();
  }
  
  /**
   * @return the repository
   */
  private final ObjectRepository<PersistableUser> getUserRepository() {
  // Fixed at construction; all reads and writes in this service go through this one repository.
  return userRepository;
}

  
}
