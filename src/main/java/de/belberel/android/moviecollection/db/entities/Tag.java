/*
 * Names a tag with a numeric id for XML and Java serialization. Equality and hashing use both id
 * and name, while ordering uses the name alone.
 */
package de.belberel.android.moviecollection.db.entities;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class Tag implements Serializable, Comparable<Tag> {

	private static final long serialVersionUID = 1L;

	@Attribute
	private int id;

	@Attribute
	private final String name;

	public Tag(@Attribute(name = "id") final int id, @Attribute(name = "name") final String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int compareTo(final Tag another) {
		// Two tags with the same name but different ids compare as 0, yet equals reports them as
		// unequal. A null name on either side throws NullPointerException.
		return this.name.compareTo(another.getName());
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Tag other = (Tag) obj;
		if (this.id != other.id) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.id;
		// For example, id 3 with a null name gives 31 * (31 * 1 + 3) + 0 = 1054.
		result = prime * result + (this.name == null ? 0 : this.name.hashCode());
		return result;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(final int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return this.name;
	}

}
