/*
 * Describes one backup file by name, path, date, format and size, and orders entries newest first
 * with undated entries last.
 */
package de.belberel.android.moviecollection.backup;

import java.util.Date;

public class BackupEntry implements Comparable {
    public String name;
    public String path;
    public Date date;
    public BackupFormat format;
    public long size;
    
    public BackupEntry(final String name, final String path, final Date date, final BackupFormat format, final long size){
        this.name = name;
        this.path = path;
        this.date = date;
        this.format = format;
        this.size = size;
    }
    
    public int compareByDate(final BackupEntry another) {
        if (date == null && another.date == null){
            return 0;
        }
        else if (date != null && another.date == null){
            return -1;
        }
        else if (date == null && another.date != null){
            return 1;
        }
        // Negating the comparison puts a later date ahead of an earlier one; an entry with a date
        // always comes before one without.
        return date.compareTo(another.date) * -1;
    }
    
    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with anything other than a BackupEntry throws
        // ClassCastException.
        return compareByDate((BackupEntry) another);
    }
}
