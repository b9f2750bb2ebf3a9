/*
 * A list of search results that also carries the key they were found for, in the form code type,
 * bar, code, as each search class sets it.
 */
package de.belberel.android.moviecollection.search;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("serial")
public class BarcodeSearchResultList extends ArrayList<SearchResult> {

    private String barcode = null;

    /**
     * @return the barcode
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * @param barcode the barcode to set
     */
    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    @Override
    public String toString() {
        return "BarcodeSearchResultList{" + "barcode=" + barcode + ", " + Arrays.toString(toArray()) + "}";
    }
}
