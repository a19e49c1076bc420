// Stand-in for Android's support library (android.support.v4), which is not served here:
// a set of the audio cache's pending downloads, handing on to java.util.HashSet.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-based here; the support library's ArraySet is array-based.
 */
public class ArraySet<E> extends HashSet<E> {
}
