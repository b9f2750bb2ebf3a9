/*
 * Wraps the lists and tags with a format version and a timestamp, forming the root element of an
 * XML backup written and read with Simple XML. Only the four-argument constructor carries
 * parameter annotations, so it is the one Simple XML can call when reading. The bare name List
 * means this package's list entity type, which is why collections are spelled java.util.List.
 */
package de.belberel.android.moviecollection.db.entities;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "moviecollection")
@Namespace(reference = "market://details?id=de.belberel.android.moviecollection")
public class BackupContainer implements Serializable {

	private static final long serialVersionUID = 6875747608100622395L;

	/**
	 * Stamps the backup with the current time when a new backup is made.
	 */
	public BackupContainer(final java.util.List<List> lists, final java.util.List<Tag> tags, final int version) {
		this(lists, tags, new Date(), version);
	}

	public BackupContainer(@ElementList(name = "lists") final java.util.List<List> lists,
			@ElementList(name = "tags") final java.util.List<Tag> tags,
			@Element(name = "backup_time") final Date backupTime,
			@Element(name = "version") final int version) {
		this.version = version;
		this.lists = lists;
		this.tags = tags;
		this.backupTime = backupTime;
	}

	public Date getBackupTime() {
		return this.backupTime;
	}

	public java.util.List<List> getLists() {
		return this.lists;
	}

	public java.util.List<Tag> getTags() {
		return this.tags;
	}

	public int getVersion() {
		return this.version;
	}

	@Element
	private final int version;
	@ElementList
	private final java.util.List<List> lists;
	/**
	 * Tags are optional, so a backup with no tags element still reads and gets null here.
	 */
	@ElementList(name = "tags", required = false)
	private final java.util.List<Tag> tags;
	@Element(name = "backup_time")
	private final Date backupTime;
}
