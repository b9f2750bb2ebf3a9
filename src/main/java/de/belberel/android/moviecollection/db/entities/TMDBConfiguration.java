package de.belberel.android.moviecollection.db.entities;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TMDB configuration: a string key/value parameter map plus lists of poster, backdrop, profile and
 * logo sizes.
 */
public class TMDBConfiguration implements Serializable {

	public static final String PARAM_LAST_UPDATE_TIME = "last_update_time";

	private static final long serialVersionUID = -8341645281164703575L;

	private Map<String, String> parameters = new HashMap<String, String>();

	private List<String> posterSizes = new ArrayList<String>();

	private List<String> backdropSizes = new ArrayList<String>();

	private List<String> profileSizes = new ArrayList<String>();

	private List<String> logoSizes = new ArrayList<String>();

	/**
	 * Constructor
	 */
	public TMDBConfiguration() {
		// nothing todo
	}

	/**
	 * Constructor
	 * 
	 * @param parameters
	 */
	public TMDBConfiguration(final Map<String, String> parameters) {
		// The map is kept by reference. If it is null, every parameter get or put throws
		// NullPointerException.
		this.parameters = parameters;
	}

	/**
	 * @return the backdropSizes
	 */
	public List<String> getBackdropSizes() {
		return this.backdropSizes;
	}

	/**
	 * Reads the last update time in milliseconds from the parameter map. A missing value throws
	 * NumberFormatException from parseLong, as does a non-numeric one; both end up as 0.
	 */
	public long getLastConfigUpdate() {
		long lastUpdate = 0;
		try {
			lastUpdate = Long.parseLong(getParameter(TMDBConfiguration.PARAM_LAST_UPDATE_TIME));
		} catch (NumberFormatException e) {
			// nothing to do
		}
		return lastUpdate;
	}

	/**
	 * @return the logoSizes
	 */
	public List<String> getLogoSizes() {
		return this.logoSizes;
	}

	/**
	 * @param key
	 * @return the parameter for the given key.
	 */
	public String getParameter(final String key) {
		return this.parameters.get(key);
	}

	/**
	 * @return the parameters
	 */
	public Map<String, String> getParameterMap() {
		// Returns the live map, so changes to it change this configuration.
		return this.parameters;
	}

	/**
	 * @return the posterSizes
	 */
	public List<String> getPosterSizes() {
		return this.posterSizes;
	}

	/**
	 * @return the profileSizes
	 */
	public List<String> getProfileSizes() {
		return this.profileSizes;
	}

	/**
	 * @return wether the configuration is valid (wether required parameters were set).
	 */
	public boolean isConsistant() {
		// Valid only when both base_url and secure_base_url are non-empty. The size lists are not
		// checked.
		return !TextUtils.isEmpty(getParameter("base_url")) && !TextUtils.isEmpty(getParameter("secure_base_url"));

	}

	/**
	 * @param backdropSizes
	 *            the backdropSizes to set
	 */
	public void setBackdropSizes(final List<String> backdropSizes) {
		this.backdropSizes = backdropSizes;
	}

	/**
	 * Sets the last update time parameter to the given time
	 */
	public void setLastConfigUpdate(final long millis) {
		// Stored as decimal text so getLastConfigUpdate can parse it back, e.g. 12345 becomes
		// "12345".
		this.parameters.put(TMDBConfiguration.PARAM_LAST_UPDATE_TIME, String.valueOf(millis));
	}

	/**
	 * @param logoSizes
	 *            the logoSizes to set
	 */
	public void setLogoSizes(final List<String> logoSizes) {
		this.logoSizes = logoSizes;
	}

	/**
	 * Adds (or overwrites) the given key value pair to the parameter map.
	 * 
	 * @param key
	 * @param value
	 */
	public void setParameter(final String key, final String value) {
		this.parameters.put(key, value);
	}

	/**
	 * @param posterSizes
	 *            the posterSizes to set
	 */
	public void setPosterSizes(final List<String> posterSizes) {
		this.posterSizes = posterSizes;
	}

	/**
	 * @param profileSizes
	 *            the profileSizes to set
	 */
	public void setProfileSizes(final List<String> profileSizes) {
		this.profileSizes = profileSizes;
	}

	@Override
	public String toString() {
		return "TMDBConfiguration [parameters=" + this.parameters + ", posterSizes=" + this.posterSizes
				+ ", backdropSizes=" + this.backdropSizes + ", profileSizes=" + this.profileSizes + ", logoSizes="
				+ this.logoSizes + "]";
	}

}
