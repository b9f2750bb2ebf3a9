/*
 * Holds a named movie list together with its movies for XML storage through Simple XML. The list
 * metadata goes to BaseList, and the movies are kept as one XML element list.
 */
package de.belberel.android.moviecollection.db.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "list")
public class MovieList extends BaseList {

    private static final long serialVersionUID = 6503713113355390163L;

    @ElementList
    private final java.util.List<Movie> movies;

    public MovieList(
            @Attribute(name = "id") int id,
            @Attribute(name = "name") String name,
            @Attribute(name = "table") String tableName,
            @Attribute(name = "order") int sorting,
            @Attribute(name = "list_type") Integer listTypeIndex,
            @ElementList(name = "movies") java.util.List<Movie> movies) {
        // An XML list without a list_type attribute arrives as null and is given the MOVIES list
        // type id.
        super(id, name, tableName, sorting,
              listTypeIndex == null
              ? Integer.valueOf(ListType.MOVIES.getId())
              : listTypeIndex);
        this.movies = movies;
    }

    public MovieList(
            @Attribute(name = "id") int id,
            @Attribute(name = "name") String name,
            @Attribute(name = "table") String tableName,
            @Attribute(name = "order") int sorting,
            @ElementList(name = "movies") java.util.List<Movie> movies) {
        // Used for XML that has no list_type attribute; it passes null so that the movies type is
        // filled in above.
        this(id, name, tableName, sorting, null, movies);
    }

    public java.util.List<Movie> getMovies() {
        return this.movies;
    }
}
