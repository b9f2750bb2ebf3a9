/*
 * Lists the backup formats and whether each can be restored: binary and XML can, CSV cannot.
 */
package de.belberel.android.moviecollection.backup;

public enum BackupFormat {
    BINARY(true),
    XML(true),
    CSV(false);
    
    public final boolean restorable;
    
    private BackupFormat(final boolean restorable){
        this.restorable = restorable;
    }
}
