/*
 * Serializable set of per-user settings: where product archives are stored, whether to show
 * startup info, proxy settings and a representative. Every accessor reads or writes one field with
 * no validation, and no field depends on another here.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * The preferences of a user.
 *
 */
public class UserPreferences implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as a plain string path; the test support sets it from a Path's toString, and nothing
	 * here checks that the folder exists.
	 */
	private String productStorageLocation;
	/**
	 * Primitive flags default to false on a new instance, so the startup info and the proxy are
	 * both off until set.
	 */
	private boolean showUserStartupInfo;
	private boolean useProxy;
	/**
	 * Host and port are kept whether or not useProxy is set; turning the flag off does not clear
	 * them.
	 */
	private String proxyHost;
	/**
	 * Boxed, so null means no port was given; no range check is done here.
	 */
	private Integer proxyPort;
	/**
	 * Held by reference and returned as is, so changes to the returned object change these
	 * preferences.
	 */
	private Representative representative;

	/**
	 * Returns the folder where the user's product archives are stored.
	 * 
	 * @return The folder where the user's product archives are stored.
	 */
	public String getProductStorageLocation() {
		return productStorageLocation;
	}

	/**
	 * Sets the folder where the user's product archives are stored.
	 * 
	 * @param productStorageLocation
	 *            The folder where the user's product archives are stored.
	 */
	public void setProductStorageLocation(String productStorageLocation) {
		this.productStorageLocation = productStorageLocation;
	}

	/**
	 * Returns the flag if the user info at the application startup should be shown.
	 * 
	 * @return The flag if the user info at the application startup should be shown.
	 */
	public boolean isShowUserStartupInfo() {
		return showUserStartupInfo;
	}

	/**
	 * Sets the flag if the user info at the application startup should be shown.
	 * 
	 * @param showUserStartupInfo
	 *            The flag if the user info at the application startup should be shown.
	 */
	public void setShowUserStartupInfo(boolean showUserStartupInfo) {
		this.showUserStartupInfo = showUserStartupInfo;
	}

	/**
	 * Returns the flag if a proxy is to be used.
	 * 
	 * @return The flag if a proxy is to be used.
	 */
	public boolean isUseProxy() {
		return useProxy;
	}

	/**
	 * Sets the flag if a proxy is to be used.
	 * 
	 * @param useProxy
	 *            The flag if a proxy is to be used.
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * Returns the proxy host.
	 * 
	 * @return The proxy host.
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Sets the proxy host.
	 * 
	 * @param proxyHost
	 *            The proxy host.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Returns the proxy port.
	 * 
	 * @return The proxy port.
	 */
	public Integer getProxyPort() {
		return proxyPort;
	}

	/**
	 * Sets the proxy port.
	 * 
	 * @param proxyPort
	 *            The proxy port.
	 */
	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Returns the representative.
	 * 
	 * @return The representative.
	 */
	public Representative getRepresentative() {
		return representative;
	}

	/**
	 * Sets the representative.
	 * 
	 * @param representative
	 *            The representative.
	 */
	public void setRepresentative(Representative representative) {
		this.representative = representative;
	}
}
