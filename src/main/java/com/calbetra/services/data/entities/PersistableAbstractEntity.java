package com.calbetra.services.data.entities;

import java.io.Serializable;

import org.dizitart.no2.IndexType;
import org.dizitart.no2.NitriteId;
import org.dizitart.no2.objects.Id;
import org.dizitart.no2.objects.Index;
import org.dizitart.no2.objects.Indices;

/**
 * Base actor class representing identifiable persistence entries. This class is not meant to be used individually.
 * 
 */
@Indices({
		// This unique id index reaches subclasses only when they are annotated with
		// InheritIndices.
		@Index(value = "id", type = IndexType.Unique)
})
public abstract class PersistableAbstractEntity implements Serializable {

	private static final long serialVersionUID = -2367490466242821211L;

	@Id
	private NitriteId id;

	/**
	 * This base class has a distinct id per entity.
	 * 
	 * @return The identifier for this entity.
	 */
	public Long getId() {
		// Returns null for an entity that has not been given an id yet.
		return id != null ? id.getIdValue() : null;
	}
	
	/**
	 * Returns the NitriteId of the current entity.
	 * 
	 * @return The NitriteId.
	 */
	public NitriteId getNitriteId() {
		return this.id;
	}

	/**
	 * Allows setting an explicit identifier for this entity.
	 * 
	 * @param id The id This entity will be identified with.
	 */
	protected void setId(Long id) { //NOSONAR
		// Replaces any existing id. The value becomes the key checked by the unique id index.
		this.id = NitriteId.createId(id);
	}
}
