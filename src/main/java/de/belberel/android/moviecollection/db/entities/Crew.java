/*
 * Holds one crew member's credit (person id, name, department, job and profile image path), fixed
 * at construction. The is* methods classify the credit by comparing job exactly with the JOB_*
 * constants, so a job string that differs in case or spacing matches none of them.
 */
package de.belberel.android.moviecollection.db.entities;

import java.io.Serializable;

public class Crew implements Serializable {

	private static final long serialVersionUID = 6928814151403815161L;

	/**
	 * These strings are compared with job using equals, so they must match the job text exactly;
	 * for example, a job of "director" makes isDirector false.
	 */
	public static final String JOB_AUTHOR = "Author";
	public static final String JOB_DIRECTOR = "Director";
	public static final String JOB_DIRECTOR_OF_PHOTOGRAPHY = "Director of Photography";
	public static final String JOB_ORIGINAL_MUSIC_COMPOSER = "Original Music Composer";
	public static final String JOB_PRODUCER = "Producer";
	public static final String JOB_SOUND_EDITOR = "Sound Editor";

	public Crew(final int id, final String name, final String department, final String job, final String profilePath) {
		this.id = id;
		this.name = name;
		this.department = department;
		this.job = job;
		this.profilePath = profilePath;
	}

	public String getDepartment() {
		return this.department;
	}

	public int getId() {
		return this.id;
	}

	public String getJob() {
		return this.job;
	}

	public String getName() {
		return this.name;
	}

	public String getProfilePath() {
		return this.profilePath;
	}

	/**
	 * @return the isAuthor
	 */
	public boolean isAuthor() {
		// Calling equals on the constant keeps these checks null-safe: a null job gives false
		// instead of throwing.
		return JOB_AUTHOR.equals(this.job);
	}

	/**
	 * @return the isDirector
	 */
	public boolean isDirector() {
		return JOB_DIRECTOR.equals(this.job);
	}

	/**
	 * @return the directorOfPhotography
	 */
	public boolean isDirectorOfPhotography() {
		return JOB_DIRECTOR_OF_PHOTOGRAPHY.equals(this.job);// "Director of Photography" => Kameramann
	}

	public boolean isMusicComposer() {
		// Matches only the exact text "Original Music Composer", not other composer jobs.
		return JOB_ORIGINAL_MUSIC_COMPOSER.equals(this.job);
	}

	public boolean isProducer() {
		return JOB_PRODUCER.equals(this.job);
	}

	public boolean isSoundEditor() {
		return JOB_SOUND_EDITOR.equals(this.job);// "Sound Editor" => Sound Design
	}

	@Override
	public String toString() {
		return "Crew [id=" + this.id + ", name=" + this.name + ", department=" + this.department + ", job=" + this.job + ", profilePath="
				+ this.profilePath + "]";
	}

	private final int id;
	private final String name;
	private final String department;
	private final String job;
	private final String profilePath;

}
