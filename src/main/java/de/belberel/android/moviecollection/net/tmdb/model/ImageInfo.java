/*
 * Describes one image from an images response — its file path, pixel size, aspect ratio and vote
 * figures — and is filled in by parse from a JSON object.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo implements Serializable {

    private final String filePath;

    private final int width;

    private final int height;

    private final double aspectRatio;

    private final double voteAverage;

    private final int voteCount;

    public ImageInfo(String filePath, int width, int height, double aspectRatio, double voteAverage, int voteCount) {
        this.filePath = filePath;
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatio;
        this.voteAverage = voteAverage;
        this.voteCount = voteCount;
    }

    /**
     * All six keys are required: a missing or non-numeric value throws JSONException, which
     * MovieImagesResult catches to skip that image.
     */
    public static ImageInfo parse(JSONObject json) throws JSONException {
        ImageInfo result = new ImageInfo(json.getString("file_path"), json.getInt("width"), json.getInt("height"),
                json.getDouble("aspect_ratio"), json.getDouble("vote_average"), json.getInt("vote_count"));
        return result;
    }

    public String getFilePath() {
        return filePath;
    }

}
