package com.ibm.pvcws.jaxrpc.util;

import java.util.Vector;

public class QuickSort
{
    /**
     * Sorts a[lo0..hi0] in place by c, both bounds inclusive. A null or empty Vector returns
     * without checking the indices; otherwise both indices must lie within the Vector.
     */
    public static void sort(Vector a, int lo0, int hi0, Comparator c) throws IllegalArgumentException {
        if (a == null || a.size() == 0) {
            return;
        }
        if (lo0 < 0 || lo0 >= a.size() || hi0 < 0 || hi0 >= a.size()) {
            throw new IllegalArgumentException("index out of range");
        }

        int lo = lo0;
        int hi = hi0;
        /* Arbitrarily establishing partition element as the midpoint of
         * the array.
         */
        Object mid = a.elementAt((lo0 + hi0) / 2);
        while (true) {
            /* find the first element that is greater than or equal to
             * the partition element starting from the left Index.
             */
            while (c.compareTo(a.elementAt(lo), mid) < 0)
                ++lo;
            /* find an element that is smaller than or equal to
             * the partition element starting from the right Index.
             */
            while (c.compareTo(mid, a.elementAt(hi)) < 0)
                --hi;
            // if the indexes have not crossed, swap them.
            if (lo <= hi) {
                // Both scans stop on elements equal to the pivot, so the pivot value keeps them
                // inside the range. Equal elements may be swapped, so the sort is not stable.
                Object tempObj = a.elementAt(lo);
                a.setElementAt(a.elementAt(hi), lo);
                a.setElementAt(tempObj, hi);
                ++lo;
                --hi;
            }
            /* If the right index has not reached the left side of array
             * must now sort the left partition.
             */
            if (lo0 < hi) {
                sort(a, lo0, hi, c);
            }
            /* If the left index has not reached the right side of array
             * must now sort the right partition.
             */
            if (lo < hi0) {
                sort(a, lo, hi0, c);
            }
            // stop once the indices have crossed
            if (lo > hi) {
                return;
            }
        }
    }
}
