package de.belberel.android.moviecollection.backup;

import android.util.Log;

import de.belberel.android.moviecollection.db.entities.BackupContainer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BackupHandler {
    
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Creates a backup of the given data collection into the module
     * backup directory.
     *
     * @param backupContainer the collection to write
     * @return true on success
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public boolean createBackup(final BackupContainer backupContainer)
            throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException,
            XMLStreamException, ConvertException, PersistenceException, NodeException, XmlPullParserException {
        final File backupFile = new File(StorageDirs.getBackupDir(), "moviecollection_" + dateFormat.format(new Date()) + getExtension());
        return backupToFile(backupFile, backupContainer);
    }

    /**
     * Gets the filename extension of the handler backup format.
     *
     * @return the format extension
     */
    public abstract String getExtension();

    abstract boolean writeContainer(File destinationFile, BackupContainer backupContainer)
            throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException,
            XMLStreamException, ConvertException, PersistenceException, NodeException, XmlPullParserException;

    /**
     * Creates a backup of the given data collection into the given file.
     * 
     * @param destinationFile the file to write the backup data
     * @param backupContainer the collection to write
     * @return true on success
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public boolean backupToFile(final File destinationFile, final BackupContainer backupContainer) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, XmlPullParserException {
        if (destinationFile.exists()) {
            Log.i("BackupHandler", "destination file already exists. Delete it:" + destinationFile);
            destinationFile.delete();
        }

        destinationFile.createNewFile();
        return writeContainer(destinationFile, backupContainer);
    }
}
