package com.ibm.pvcws.jaxrpc.util;

/**
 * Ordering used by QuickSort.
 */
public interface Comparator {

  /**
   * @return a negative number, zero or a positive number as o1 is less than,
   *         equal to or greater than o2.
   */
  int compareTo(Object o1, Object o2);
}
