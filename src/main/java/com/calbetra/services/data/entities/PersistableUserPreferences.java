package com.calbetra.services.data.entities;

import java.io.Serializable;

/**
 * The current state of the user's preferences.
 * 
 */
public class PersistableUserPreferences implements Serializable {
	
	/**
	 * Unlike the Persistable entities, this class has no id and no indexes of its own. It is held
	 * as a plain serializable value.
	 */
	private static final long serialVersionUID = -381552517174116168L;

	private String productStorageLocation;

	/**
	 * This is kept even while its flag is false, so switching the flag back on restores the
	 * earlier location.
	 */
	private String productStorageImportLocation;

	/**
	 * Primitive flags default to false, so a new instance uses no import location, shows no
	 * startup info and uses no proxy.
	 */
	private boolean useProductStorageImportLocation;

	private boolean showUserStartupInfo;
	
	private boolean useProxy;
	
	/**
	 * Host and port are stored separately from useProxy. Turning the proxy off does not clear
	 * them.
	 */
	private String proxyHost;
	
	/**
	 * This is an Integer, so null means no port was set and callers must check before unboxing. No
	 * port range is enforced here.
	 */
	private Integer proxyPort;

	/**
	 * This stays null until setRepresentative is called.
	 */
	private PersistableRepresentative representative;

	/**
	 * Returns the default storage location for products.
	 * 
	 * @return The default storage location for products.
	 */
	public final String getProductStorageLocation() {
		return productStorageLocation;
	}

	/**
	 * Sets the default storage location for products.
	 * 
	 * @param productStorageLocation
	 *            The default storage location for products.
	 */
	public final void setProductStorageLocation(String productStorageLocation) {
		this.productStorageLocation = productStorageLocation;
	}

	/**
	 * Returns the default import location for products.
	 * 
	 * @return The default import location for products.
	 */
	public final String getProductStorageImportLocation() {
		return productStorageImportLocation;
	}

	/**
	 * Sets the default import location for products.
	 * 
	 * @param productStorageImportLocation
	 *            The default import location for products.
	 */
	public final void setProductStorageImportLocation(String productStorageImportLocation) {
		this.productStorageImportLocation = productStorageImportLocation;
	}

	/**
	 * Returns the flag if the product storage import location should be used or not.
	 * 
	 * @return The flag if the product storage import location should be used or not.
	 */
	public final boolean isUseProductStorageImportLocation() {
		return useProductStorageImportLocation;
	}

	/**
	 * Sets the flag if the product storage import location should be used or not.
	 * 
	 * @param useProductStorageImportLocation
	 *            The flag if the product storage import location should be used or not.
	 */
	public final void setUseProductStorageImportLocation(boolean useProductStorageImportLocation) {
		this.useProductStorageImportLocation = useProductStorageImportLocation;
	}

	/**
	 * Returns the flag if the user info at the application startup should be shown.
	 * 
	 * @return The flag if the user info at the application startup should be shown.
	 */
	public final boolean isShowUserStartupInfo() {
		return showUserStartupInfo;
	}

	/**
	 * Sets the flag if the user info at the application startup should be shown.
	 * 
	 * @param showUserStartupInfo
	 *            The flag if the user info at the application startup should be shown.
	 */
	public final void setShowUserStartupInfo(boolean showUserStartupInfo) {
		this.showUserStartupInfo = showUserStartupInfo;
	}

	/**
	 * Returns this set of representative data.
	 * 
	 * @return This set of representative data.
	 */
	public final PersistableRepresentative getRepresentative() {
		return representative;
	}

	/**
	 * Sets this set of representative data.
	 * 
	 * @param representative This set of representative data.
	 */
	public final void setRepresentative(PersistableRepresentative representative) {
		this.representative = representative;
	}

	/**
	 * Returns the flag if a proxy is to be used. Default is false.
	 * 
	 * @return The flag if a proxy is to be used. Default is false.
	 */
	public final boolean isUseProxy() {
		// The default of false comes from the primitive field's initial value.
		return useProxy;
	}

	/**
	 * Sets the flag if a proxy is to be used.
	 * 
	 * @param useProxy The flag if a proxy is to be used.
	 */
	public final void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * Returns the proxy host name.
	 * 
	 * @return The proxy host name.
	 */
	public final String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Sets the proxy host name.
	 * 
	 * @param proxyHost The proxy host name.
	 */
	public final void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Returns the proxy port.
	 * 
	 * @return The proxy port.
	 */
	public final Integer getProxyPort() {
		return proxyPort;
	}

	/**
	 * Sets the proxy port.
	 * 
	 * @param proxyPort The proxy port.
	 */
	public final void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}
	
}
