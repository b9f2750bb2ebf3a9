/*
 * Pairs a role name and billing order with the Actor who plays the role, built from a cast JSON
 * object by parse.
 */
package de.belberel.android.moviecollection.db.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Character{
    
    private static final String TAG_CHARACTER = "character";
    private static final String TAG_NAME = "name";
    private static final String TAG_ORDER = "order";
    private static final String TAG_PROFILE_PATH = "profile_path";
    private static final String TAG_ID = "id";
    
    private final String mCharacter;
    private final int mOrder;
    private final Actor mActor;
    
    public Character(String character, int order, Actor actor) {
        this.mCharacter = character;
        this.mOrder = order;
        this.mActor = actor;
    }

    /**
     * getInt and getString throw JSONException if id, name, character or order is missing. Only
     * profile_path may be absent or JSON null, and it then becomes null. The Actor gets just id,
     * name and profile path, with all other details null.
     */
    public static Character parse(final JSONObject json) throws JSONException {
        final String profilePath = !json.isNull(TAG_PROFILE_PATH) ? json.getString(TAG_PROFILE_PATH) : null;
        final Actor actor = new Actor(json.getInt(TAG_ID), json.getString(TAG_NAME), profilePath, null, null, null, null, null, null);
        return new Character(json.getString(TAG_CHARACTER), json.getInt(TAG_ORDER), actor);
    }

    public Actor getActor() {
        return mActor;
    }

    public String getCharacter() {
        return mCharacter;
    }

    public int getOrder() {
        return mOrder;
    }


    @Override
    public String toString() {
        // The role text is printed under the label name.
        return "Character{" +
                "name='" + mCharacter + '\'' +
                ", order=" + mOrder +
                ", actor=" + mActor +
                '}';
    }
}
