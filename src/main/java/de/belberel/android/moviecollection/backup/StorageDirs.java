package de.belberel.android.moviecollection.backup;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Static methods to get the movie collection public/external storage directories
 * and keeping directories in sync.
 * 
 */
public class StorageDirs {
    
    private static boolean  initialized = false;
    
    /**
     * Get the external storage directory for pictures with the given name
     * 
     * @param dirName Name of the directory
     * @return The file to the given directory
     */
    public static File getPicturesDirectory(final String dirName) {
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        return file;
    }
    
    /**
     * Returns a absolute path to the directory for temporary files.
     * 
     * @return absolute path to the temporary directory.
     */
    public static String getTmpDir() {
        ensureDirectories();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovieCollection/tmp/";
    }
    
    /**
     * Ensures that the given directory exists.
     * 
     * @param dir The directory to create.
     * @return true if the directory exists
     *         false otherwise
     */
    private static boolean ensureDirectory(final File dir) {
        if (!dir.exists()) {
            Log.d("", "Try create backup directory: " + dir);
            if (!dir.mkdirs()) {
                Log.w("", "Directory not created. " + dir);
            }
        }
        return dir.exists();
    }
    
    /**
     * Returns a absolute path to the cache directory.
     * 
     * @return absolute path to the cache directory.
     */
    public static String getCacheDir() {
        ensureDirectories();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovieCollection/cache/";
    }
    
    /**
     * Deletes all files within the given folder with folderPath.
     * 
     * @param folderPath path of the folder to clean up
     */
    private static void deleteFiles(final String folderPath) {
        final File directory = new File(folderPath);
        if (directory.isDirectory() && directory.exists()) {
            final File tempFiles[] = directory.listFiles();
            if (tempFiles != null) {
                for (final File file : tempFiles) {
                    Log.d("", "delete temporary file: " + file.getAbsolutePath());
                    try {
                        file.delete();
                    }
                    catch (final Exception e) {
                        Log.w("", "cleaup error", e);
                    }
                }
            }
        }
    }
    
    /**
     * Returns a absolute path to the reserve cache directory.
     * 
     * @return absolute path to the reserve cache directory.
     */
    public static String getReserveCacheDir() {
        ensureDirectories();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovieCollection/cache/reserve/";
    }
    
    /**
     * Returns a absolute path to the captured poster directory.
     * 
     * @return absolute path to the captured poster directory.
     */
    public static String getCapturedPosterDir() {
        ensureDirectories();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovieCollection/poster/captured/";
    }
    
    /**
     * Returns a absolute path to the backup directory.
     * 
     * @return absolute path to the backup directory.
     */
    public static String getBackupDir() {
        ensureDirectories();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovieCollection/backup/";
    }
    
    /**
     * True if the external file storage is mounted.
     * 
     * @return true if mounted
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Ensures that the directories used by this class are existing.
     */
    private static void ensureDirectories() {
        final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!initialized) {
            initialized = ensureDirectory(new File(basePath + "/MovieCollection/backup/"));
            initialized &= ensureDirectory(new File(basePath + "/MovieCollection/tmp/"));
            initialized &= ensureDirectory(new File(basePath + "/MovieCollection/cache/"));
            initialized &= ensureDirectory(new File(basePath + "/MovieCollection/cache/reserve/"));
            initialized &= ensureDirectory(new File(basePath + "/MovieCollection/poster/"));
            initialized &= ensureDirectory(new File(basePath + "/MovieCollection/poster/captured/"));
            initialized &= ensureDirectory(new File(basePath + "/MovieCollection/err/"));
            deleteFiles(basePath + "/MovieCollection/tmp/");
        }
    }
}
