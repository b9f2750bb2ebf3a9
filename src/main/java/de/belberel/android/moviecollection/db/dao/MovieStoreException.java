/*
 * A checked exception that carries either no message or a detail message.
 */
package de.belberel.android.moviecollection.db.dao;

public class MovieStoreException extends Exception {

    public MovieStoreException() {
    }

    public MovieStoreException(String detailMessage) {
        super(detailMessage);
    }
}
