package de.belberel.android.moviecollection.backup;

import android.util.Log;

import de.belberel.android.moviecollection.db.entities.BackupContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ObjectBackupHandler extends BackupHandler {
    /**
     * Reads the given binary backup file.
     *
     * @param backupFile the backup file
     * @return Backup container
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    public BackupContainer readBackup(File backupFile) throws IOException, ClassNotFoundException {
        BackupContainer result = null;

        // check backup file
        if (!backupFile.exists() || !backupFile.canRead()) {
            Log.w("restoreData", "Backup file not exists or is not readable.");
        } else {
            // object serialization backup
            final FileInputStream fis = new FileInputStream(backupFile);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new GZIPInputStream(fis)) {
                    // a backup holds only the app's entities and the plain Java types they are made of
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!desc.getName().matches("de\\.belberel\\.android\\.moviecollection\\.db\\.entities\\.[\\w$]+"
                                + "|java\\.lang\\.(Integer|Long|Double|Boolean|Number)|java\\.util\\.[\\w$]+")) {
                            throw new InvalidClassException(desc.getName(), "Class not allowed in a backup");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // skip the version number
                ((Integer) ois.readObject()).intValue();
                result = (BackupContainer) ois.readObject();
            } finally {
                if (ois != null) {
                    ois.close();
                } else {
                    fis.close();
                }
            }

            Log.i("ObjectSerializationBac", "Backup successfully load from file " + backupFile.getAbsolutePath());
        }

        return result;
    }

    @Override
    public String getExtension() {
        return ".mcbf";
    }

    /**
     * Creates a binary backup of the given data collection into the given file.
     *
     * @param backupFile  the file to write the backup data
     * @param backupContainer the collection to write
     * @return true on success
     * @throws java.io.IOException
     */
    @Override
    public boolean writeContainer(File backupFile, BackupContainer backupContainer) throws IOException {
        // object serialization
        final ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(backupFile)));
        try {
            oos.writeObject(backupContainer.getVersion());
            oos.writeObject(backupContainer);
        } finally {
            if (oos != null) {
                oos.close();
            }
        }

        Log.i("ObjectSerializationBac", "Backup successfully written into " + backupFile.getAbsolutePath());
        return true;
    }
}
