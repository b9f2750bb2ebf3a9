/*
 * Keeps the image settings from the API's configuration response: the plain and secure base URLs
 * and the size lists offered for posters, backdrops, profiles and logos. parse reads all of them
 * from the nested "images" object. The constructor sets only the two base URLs, and parse then
 * fills the four lists through JsonUtils.addStrings.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import de.belberel.android.moviecollection.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationResult implements Serializable {

    private final String baseUrl;

    private final String secureBaseUrl;

    /**
     * The four size lists are filled only by parse after construction; the constructor leaves them
     * empty.
     */
    private final List<String> posterSizes = new ArrayList<String>();

    private final List<String> backdropSizes = new ArrayList<String>();

    private final List<String> profileSizes = new ArrayList<String>();

    private final List<String> logoSizes = new ArrayList<String>();

    public ConfigurationResult(String baseUrl, String secureBaseUrl) {
        super();
        this.baseUrl = baseUrl;
        this.secureBaseUrl = secureBaseUrl;
    }

    public static ConfigurationResult parse(JSONObject jsonObject) throws JSONException {
        // Every key here is read with a throwing getter. A response lacking the images object,
        // either base URL or any of the four size arrays therefore fails as a whole with
        // JSONException, never giving a partial result.
        JSONObject imagesJson = jsonObject.getJSONObject("images");
        ConfigurationResult result = new ConfigurationResult(imagesJson.getString("base_url"),
                imagesJson.getString("secure_base_url"));
        JsonUtils.addStrings(result.posterSizes, imagesJson.getJSONArray("poster_sizes"));
        JsonUtils.addStrings(result.backdropSizes, imagesJson.getJSONArray("backdrop_sizes"));
        JsonUtils.addStrings(result.profileSizes, imagesJson.getJSONArray("profile_sizes"));
        JsonUtils.addStrings(result.logoSizes, imagesJson.getJSONArray("logo_sizes"));
        return result;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSecureBaseUrl() {
        return secureBaseUrl;
    }

    public List<String> getPosterSizes() {
        return posterSizes;
    }

    public List<String> getBackdropSizes() {
        return backdropSizes;
    }

    public List<String> getProfileSizes() {
        return profileSizes;
    }

    public List<String> getLogoSizes() {
        return logoSizes;
    }

}
