/*
 * Serializable holder for one list's id, table name, display name, sort order, icon resource and
 * type code. Identity rests on id and table name alone, which equals and hashCode share. The other
 * fields can change freely through the setters.
 */
package de.belberel.android.moviecollection.db.entities;

import java.io.Serializable;

public class ListEntity implements Serializable {

	private static final long serialVersionUID = -7656711088107364681L;

	private int id, order, iconId, listType;
	private String listName;
	private final String listTableName;
	/**
	 * Transient, so it is not serialized and reads back as 0 after deserialization; it has to be
	 * set again.
	 */
	private transient int entryCount;

	public ListEntity(final int id, final String listTableName, final String listName, final int order, final int icon,
			final int listType) {
		this.id = id;
		this.listTableName = listTableName;
		this.listName = listName;
		this.order = order;
		this.iconId = icon;
		this.listType = listType;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Two entities with the same id and table name are equal even when name, order, icon or type
	 * differ; table names are compared null-safely.
	 */
	@Override
	public boolean equals(final Object obj) {
		//checkstyle : stop : needed.NPathComplexity
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ListEntity other = (ListEntity) obj;
		if (id != other.id) {
			return false;
		}
		if (listTableName == null) {
			if (other.listTableName != null) {
				return false;
			}
		} else if (!listTableName.equals(other.listTableName)) {
			return false;
		}
		return true;
		//checkstyle : resume : needed.NPathComplexity
	}

	public int getEntryCount() {
		return entryCount;
	}

	public int getIconId() {
		return iconId;
	}

	public int getId() {
		return id;
	}

	public String getListName() {
		return listName;
	}

	public String getListTableName() {
		return listTableName;
	}

	public int getListType() {
		return listType;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Combines only the fields that equals compares, so equal entities land in the same hash
	 * bucket. Because setId changes the hash, an entity must not be changed that way while it is
	 * stored in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + (listTableName == null ? 0 : listTableName.hashCode());
		return result;
	}

	public void setEntryCount(final int entryCount) {
		this.entryCount = entryCount;
	}

	public void setIconId(final int drawableResourceId) {
		this.iconId = drawableResourceId;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setListName(final String listName) {
		this.listName = listName;
	}

	public void setListType(final int listType) {
		this.listType = listType;
	}

	public void setOrder(final int order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return "ListEntity [id=" + id + ", listTableName=" + listTableName + ", listName=" + listName + ", order="
				+ order + ", iconId=" + iconId + ", listType=" + listType + "]";
	}

}
