/*
 * Holds two object references in an immutable pair; pairs are equal when both slots match, with
 * two nulls counting as a match.
 */
package util;

public final class Pair {
  public final Object first, second;

  public Pair(Object a, Object b) {
    first = a;
    second = b;
  }

  public final boolean equals(Object o) {
    return (o instanceof Pair &&
            (first == null && ((Pair)o).first == null ||
             first != null && first.equals(((Pair)o).first)) &&
            (second == null && ((Pair)o).second == null ||
             second != null && second.equals(((Pair)o).second)));
  }

  public final int hashCode() {
    // The different offsets keep the two one-null cases apart: if x hashes to 5, (null,x) gives 6,
    // (x,null) gives 7, and (null,null) gives 0.
    if (first == null) return (second == null ? 0 : second.hashCode() + 1);
    else if (second == null) return first.hashCode() + 2;
    else return first.hashCode() * 17 + second.hashCode();
  }

  public final String toString() {
    return "Pair[" + first + "," + second + "]";
  }
}
