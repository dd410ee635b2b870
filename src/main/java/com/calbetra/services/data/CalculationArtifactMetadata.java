/*
 * Metadata for a calculation PDF artifact. Its constructor fixes the type to CALCULATION_PDF, and
 * all other state and accessors come from ProductArtifactMetadata.
 */
package com.calbetra.services.data;

/**
 * The metadata of an artifact that holds a PDF calculation.
 *
 */
public class CalculationArtifactMetadata extends ProductArtifactMetadata {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the metadata of an artifact of type CALCULATION_PDF.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 */
	public CalculationArtifactMetadata(int contentVersion) {
		super(contentVersion, ProductArtifactType.CALCULATION_PDF);
	}
}
