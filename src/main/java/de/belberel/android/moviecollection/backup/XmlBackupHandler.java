/*
 * Saves and loads a backup container as XML through the Simple XML framework, storing Date values
 * as yyyy-MM-dd strings through a transform bound in the constructor. Reading first tries this
 * date format and, if a date fails to parse, reads the file again with a default Persister.
 * Writing wraps any serializer failure in an IOException.
 */
package de.belberel.android.moviecollection.backup;

import android.util.Log;

import de.belberel.android.moviecollection.db.entities.BackupContainer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class XmlBackupHandler extends BackupHandler {

    /**
     * Adapts a DateFormat to Simple's Transform interface, so the serializer converts Date fields
     * with that format in both directions.
     */
    private class DateTransform implements Transform<Date> {
        private final DateFormat dateFormat;
        public DateTransform(final DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }
        public String formatDate(final Date date) {
            return dateFormat.format(date);
        }
        public Date parseDate(final String date) throws ParseException {
            return dateFormat.parse(date);
        }
        @Override
        public Date read(final String value) throws ParseException {
            return parseDate(value);
        }
        @Override
        public String write(final Date value) {
            return formatDate(value);
        }
    }

    /**
     * Day precision with Locale.ROOT keeps the output independent of the device locale. Writing
     * drops the time of day, so an evening timestamp reads back as midnight of the same day.
     */
    private final static DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    private final RegistryMatcher matcher;

    /**
     * Constructor
     */
    public XmlBackupHandler() {
        matcher = new RegistryMatcher();
        // Binding Date here makes every Persister built from this matcher use the transform for
        // both reads and writes.
        matcher.bind(Date.class, new DateTransform(dateFormat2));
    }

    /**
     * Reads the given XML backup file.
     *
     * @param backupFile the backup file
     * @return Backup container
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws java.text.ParseException
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xml.sax.SAXException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public BackupContainer readBackup(File backupFile) throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException,
            XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        BackupContainer result;

        // A new Persister is made per call, and the matcher is shared with writeContainer.
        Serializer serializer = new Persister(matcher);

        try {
            result = serializer.read(BackupContainer.class, backupFile);
            Log.i("XmlBackupHandler", "Backup successfully load from file:" + backupFile.getAbsolutePath());
        } catch (ParseException e) {
            Log.i("XmlBackupHandler", "exception occurred during reading of backup file:", e);
            // fall back to the default serializer
            result = new Persister().read(BackupContainer.class, backupFile);
            Log.i("XmlBackupHandler", "Backup successfully load from file:" + backupFile.getAbsolutePath());
        }

        return result;
    }

    /**
     * Gets the filename extension of the handler backup format.
     *
     * @return the format extension
     */
    @Override
    public String getExtension() {
        return ".mcbf.xml";
    }

    @Override
    public boolean writeContainer(File destinationFile, BackupContainer backupContainer)
            throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException,
            XMLStreamException, ConvertException, PersistenceException, NodeException, XmlPullParserException {

        Persister persister = new Persister(matcher);
        try {
            persister.write(backupContainer, destinationFile);
        } catch (Exception e) {
            // Wrapped to fit the declared exceptions; true is returned only after the write has
            // completed.
            throw new IOException(e);
        }
        Log.i("XmlBackupHandler", "Backup successfully written into file:" + destinationFile.getAbsolutePath());
        return true;
    }
}
