// Stand-in for the support library's ArraySet (android.support.v4), which no registry here serves:
// a plain java.util set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * This is a HashSet here; the support library's ArraySet is array-backed.
 */
public class ArraySet<E> extends HashSet<E> {
}
