/*
 * Opens a Nitrite database from a Properties object and later closes it, using a Jackson mapper
 * that also handles Optional and java.time values. The database field links the calls: it stays
 * null until init succeeds, getDatabase returns it, and destroy commits and closes it. init
 * requires user and password and honours the optional filePath and readOnly. It opens the store
 * with auto-commit and auto-compaction off, then tries to rebuild the indices of each existing
 * repository.
 */
package com.calbetra.persistence.nitrite;

import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteBuilder;
import org.dizitart.no2.mapper.JacksonMapper;
import org.dizitart.no2.objects.ObjectRepository;

import com.calbetra.services.persistence.PersistenceService;

/**
 * Persistence provider implementation for the Nitrite database.
 *
 */
public final class NitritePersistenceProvider implements PersistenceProvider<Nitrite>, PersistenceService {

	private static final long serialVersionUID = 5344511102166114550L;

	private Nitrite database;

	private final JacksonMapper mapper = new JacksonMapper();

	/**
	 * Default constructor. Registers the Jdk8 and JavaTime modules with the object mapper.
	 */
	public NitritePersistenceProvider() {
		// The modules are registered here so the mapper is fully configured before init passes it
		// to the builder.
		mapper.getObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());
	}

	@Override
	public void init(Properties properties) throws PersistenceException {
		// A missing credential raises IllegalArgumentException, not PersistenceException, before
		// any builder is created.
		if (properties.getProperty("user") == null || properties.getProperty("password") == null) {
			throw new IllegalArgumentException(String.format(
					"%s#init: user and password mandatory when initializing the persistence provider",
					getClass().getSimpleName()));
		} else {
			NitriteBuilder builder = Nitrite.builder().nitriteMapper(mapper).disableAutoCommit().disableAutoCompact();

			String filepath = properties.getProperty("filePath", "");
			if (!filepath.isEmpty()) {
				builder.filePath(filepath);
			}

			String readonly = properties.getProperty("readOnly", "");
			// Only the exact lowercase "true" enables read-only mode, so "TRUE" or "yes" leave the
			// store writable.
			if (readonly != null && !readonly.isEmpty() && "true".equals(readonly)) {
				builder.readOnly();
				getLogger().log(Level.INFO,
						String.format("%s#init: persistence provider set to read only", getClass().getSimpleName()));
			}

			try {
				// the password property is expected to be Base64 encoded
				database = builder.openOrCreate(properties.getProperty("user"),
						new String(Base64.getDecoder().decode(properties.getProperty("password"))));

				// repository names carry the entity class name before a '+'
				database.listRepositories().forEach(repositoryName -> {
					try {
						// A name such as "a.b.Foo+x" loads class a.b.Foo, and a name without '+'
						// is used whole. A class that cannot be loaded is logged and skipped
						// without aborting init.
						ObjectRepository<?> repository = database.getRepository(Class.forName(StringUtils.substringBefore(repositoryName, "+")));
						repository.listIndices().forEach(index -> repository.rebuildIndex(index.getField(), false));
					} catch (Exception e) {
						getLogger().log(Level.SEVERE, String.format("%s#init: error rebuilding indexes for: %s", getClass().getSimpleName(), repositoryName), e);
					}
				});
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, String.format("%s#init: error opening/creating database", getClass().getSimpleName()), e);
				// A password that is not valid Base64 also fails inside this try and ends up
				// wrapped here.
				throw new PersistenceException(
						String.format("%s#init: error opening/creating database", getClass().getSimpleName()), e);
			}
		}
	}

	@Override
	public void destroy() {
		try {
			if (database != null && !database.isClosed()) {
				// Auto-commit is off, so pending changes reach the store only through this commit.
				if (database.hasUnsavedChanges()) {
					database.commit();
				}
				getLogger().log(Level.INFO,
						String.format("%s#destroy: persistence provider closed", getClass().getSimpleName()));
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					String.format("%s#destroy: could not close persistence provider", getClass().getSimpleName()), e);
		} finally {
			// The close runs in finally, so the database is still closed when the commit throws.
			if (database != null) {
				database.close();
			}
		}
	}

	@Override
	public Nitrite getDatabase() {
		return database;
	}
}
