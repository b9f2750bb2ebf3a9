/*
 * Holds a named list of series, which Simple XML maps under the root element series_list, and
 * passes id, name, table, order and list type on to BaseList. The shorter constructor delegates to
 * the longer one, which supplies the default list type.
 */
package de.belberel.android.moviecollection.db.entities;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "series_list")
public class SeriesList extends BaseList {

    private static final long serialVersionUID = 4433127662387467694L;

    @ElementList(name = "series")
    private final List<Series> series;

    public SeriesList(@Attribute(name = "id") final int id, @Attribute(name = "name") final String name,
            @Attribute(name = "table") final String table, @Attribute(name = "order") final int order,
            @Attribute(name = "list_type") final Integer listType, @ElementList(name = "series") final List<Series> series) {
        // A missing list_type attribute arrives as null and falls back to the id of
        // ListType.SERIES, so XML without that attribute still gives a series list.
        super(id, name, table, order, listType == null ? ListType.SERIES.getId() : listType);
        this.series = series;
    }

    public SeriesList(@Attribute(name = "id") final int id, @Attribute(name = "name") final String name,
            @Attribute(name = "table") final String table, @Attribute(name = "order") final int order,
            @ElementList(name = "series") final List<Series> series) {
        this(id, name, table, order, null, series);
    }

    public List<Series> getSeries() {
        return this.series;
    }

}
