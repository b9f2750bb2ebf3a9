/*
 * Packs a lending contact into one "id|name|date" string, with the date as ISO text, and parses
 * such a string back into an instance.
 */
package de.belberel.android.moviecollection.db.entities;

import android.util.Log;

import de.belberel.android.moviecollection.util.FormatUtil;

import java.util.Date;

public class MCContact {

	private static final String DELIMITER = "|";
	private Date lentDate;
	private String name;
	private String id;

	public static String marshal(final String id, final String name, final Date lentDate) {
		return id + DELIMITER + name + DELIMITER + FormatUtil.formatIsoDate(lentDate);
	}

	public static MCContact unmarshal(final String value) {
		final MCContact contact = new MCContact();
		// split takes a regex, so the pipe must be escaped; an id or name that contains a pipe
		// shifts the fields that follow it.
		final String[] splitted = value.split("\\|");
		try {
			contact.id = splitted[0];
			contact.name = splitted[1];
			contact.lentDate = FormatUtil.parseIsoDate(splitted[2]);
		} catch (final ArrayIndexOutOfBoundsException ex) {
			Log.d("Contact", "Error by parsing", ex);
		}
		return contact;
	}

	public String getId() {
		return id;
	}

	public Date getLentDate() {
		return lentDate;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "MCContact [id=" + id + ", name=" + name + ", lentDate=" + lentDate + "]";
	}

}
