/*
 * Lets code read a column's SQL name and type definition through one interface.
 */
package de.belberel.android.moviecollection.db.tables;

public interface ColumnDefinition {

    String getName();

    String getDefinition();

}
