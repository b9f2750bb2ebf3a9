package de.belberel.android.moviecollection.sorting;

/**
 * The sort order.
 */
public enum SortOrder {
  /**
   * Every comparator's no-arg constructor uses ASC. DESC flips the sign of the result.
   */
  ASC, DESC;
}
