/*
 * Holds one product found by a search: its name, the cleaned title queries derived from it, and
 * flags for the disc formats the searchers recognised.
 */
package de.belberel.android.moviecollection.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

    private String       productName = null;
    /**
     * Keeps insertion order without duplicates; in this class only addQuery adds to it.
     */
    private final List<String> queries     = new ArrayList<String>();

    /**
     * All format flags start false and are independent, so a 3D Blu-ray may have bluRay3D set
     * without bluRay.
     */
    private boolean dvd       = false;
    private boolean bluRay    = false;
    private boolean bluRay3D  = false;
    private boolean dvdHd     = false;

    public SearchResult(final String productName) {
        this.productName = productName;
    }

    /**
     * @return the productName
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @param query the query to add
     */
    public void addQuery(final String query) {
        // Null or empty queries and exact duplicates are dropped, so adding Heat twice keeps one
        // entry.
        if( !TextUtils.isEmpty( query ) && !queries.contains( query ) ){
            queries.add( query );
        }
    }

    public void setDvd(final boolean dvd) {
        this.dvd = dvd;
    }

    /**
     * @return the queries
     */
    public List<String> getQueries() {
        // Returns the live list, so changes by the caller show up in this result.
        return queries;
    }

    /**
     * @param bluRay the bluRay to set
     */
    public void setBluRay(final boolean bluRay) {
        this.bluRay = bluRay;
    }

    /**
     * @param bluRay3D the bluRay3D to set
     */
    public void setBluRay3D(final boolean bluRay3D) {
        this.bluRay3D = bluRay3D;
    }

    /**
     * @return the bluRay
     */
    public boolean isBluRay() {
        return bluRay;
    }

    /**
     * @return the bluRay3D
     */
    public boolean isBluRay3D() {
        return bluRay3D;
    }

    /**
     * @return the dvdHd
     */
    public boolean isDvdHd() {
        return dvdHd;
    }

    @Override
    public String toString() {
        return "SearchResult [productName=" + productName + ", queries=" + queries + ", dvd=" + dvd + ", bluRay=" + bluRay
                + ", bluRay3D=" + bluRay3D + ", dvdHd=" + dvdHd + "]";
    }

}
