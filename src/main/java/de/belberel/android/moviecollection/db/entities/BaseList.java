/*
 * Shared base for list entities that stores id, name, backing table name, display order and an
 * optional list type. These values are exposed through the List interface and mapped to XML
 * attributes. The type decides between a movie list and a series list, and a missing type counts
 * as a movie list.
 */
package de.belberel.android.moviecollection.db.entities;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public abstract class BaseList implements List, Serializable {

    private static final long serialVersionUID = 2153235679797403742L;

    /**
     * Leaves listType null, which isMovieList treats as a movie list.
     */
    public BaseList(@Attribute(name = "id") int id,
                    @Attribute(name = "name") String name,
                    @Attribute(name = "table") String table,
                    @Attribute(name = "order") int order) {
        this(id, name, table, order, null);
    }

    public BaseList(@Attribute(name = "id") int id,
                    @Attribute(name = "name") String name,
                    @Attribute(name = "table") String table,
                    @Attribute(name = "order") int order,
                    @Attribute(name = "list_type") Integer listType) {
        this.id = id;
        this.name = name;
        this.table = table;
        this.order = order;
        this.listType = listType;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public boolean isMovieList() {
        // Example: null or the MOVIES id gives true, and any other id gives false.
        return listType == null || listType == ListType.MOVIES.getId();
    }

    @Override
    public boolean isSeriesList() {
        // The null check must come first, because comparing a null Integer with an int unboxes it
        // and throws NullPointerException.
        return listType != null && listType == ListType.SERIES.getId();
    }

    @Attribute
    private final int id;
    @Attribute
    private final String name;
    @Attribute
    private final String table;
    @Attribute
    private final int order;
    /**
     * XML without a list_type attribute still reads and gives null here.
     */
    @Attribute(name = "list_type", required = false)
    private final Integer listType;
}
