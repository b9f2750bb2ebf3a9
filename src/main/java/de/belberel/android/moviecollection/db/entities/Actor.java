/*
 * Holds one person's profile data, all of it fixed at construction apart from a credits result
 * that can be attached later. Simple XML annotations map it to and from XML: id and name are
 * required attributes, the rest are optional, and birth place and biography are child elements.
 * The credits field is marked Transient so it stays out of XML. Birth and death day are boxed Long
 * so that absent values can be null.
 */
package de.belberel.android.moviecollection.db.entities;

import de.belberel.android.moviecollection.net.tmdb.model.ActorCredits;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root
public class Actor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Simple XML builds instances through this constructor by matching each parameter annotation
	 * to a field annotation of the same name, so the two sets of names must stay aligned.
	 * Character.parse passes null for everything except id, name and profile path.
	 */
	public Actor(@Attribute(name = "id") final int id, @Attribute(name = "name") final String name,
			@Attribute(name = "profile_path") final String profilePath,
			@Attribute(name = "birth_day") final Long birthDay,
			@Attribute(name = "death_day") final Long deathDay,
			@Element(name = "birth_place") final String birthPlace,
			@Element(name = "biography") final String biography,
			@Attribute(name = "imdb_id") final String imdbId,
			@Attribute(name = "homepage") final String homepage) {
		this.id = id;
		this.name = name;
		this.profilePath = profilePath;
		this.birthDay = birthDay;
		this.deathDay = deathDay;
		this.birthPlace = birthPlace;
		this.biography = biography;
		this.imdbId = imdbId;
		this.homepage = homepage;
	}

	public String getBiography() {
		return this.biography;
	}

	public Long getBirthDay() {
		return this.birthDay;
	}

	public String getBirthPlace() {
		return this.birthPlace;
	}

	/**
	 * Null until setCreditsResult is called.
	 */
	public ActorCredits getCreditsResult() {
		return this.creditsResult;
	}

	public Long getDeathDay() {
		return this.deathDay;
	}

	public String getHomepage() {
		return this.homepage;
	}

	public int getId() {
		return this.id;
	}

	public String getImdbId() {
		return this.imdbId;
	}

	public String getName() {
		return this.name;
	}

	public String getProfilePath() {
		return this.profilePath;
	}

	public void setCreditsResult(final ActorCredits creditsResult) {
		this.creditsResult = creditsResult;
	}

	@Override
	public String toString() {
		// The credits result is left out of this text.
		return "Actor [id=" + this.id + ", name=" + this.name + ", profilePath=" + this.profilePath + ", birthDay=" + this.birthDay
				+ ", deathDay=" + this.deathDay + ", birthPlace=" + this.birthPlace + ", biography=" + this.biography + ", imdbId="
				+ this.imdbId + ", homepage=" + this.homepage + "]";
	}

	@Transient
	private ActorCredits creditsResult = null;
	@Attribute
	private final int id;
	@Attribute
	private final String name;
	@Attribute(name = "profile_path", required = false)
	private final String profilePath;
	@Attribute(name = "birth_day", required = false)
	private final Long birthDay;
	@Attribute(name = "death_day", required = false)
	private final Long deathDay;
	@Element(name = "birth_place", required = false)
	private final String birthPlace;
	@Element(name = "biography", required = false)
	private final String biography;
	@Attribute(name = "imdb_id", required = false)
	private final String imdbId;
	@Attribute(name = "homepage", required = false)
	private final String homepage;

}
