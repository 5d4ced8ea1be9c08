/*
 * Exposes one permission name string, scoped to this package, as a compile-time constant.
 */
package jp.obdelor.a12016007;

public final class Manifest {
    public Manifest() {}

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.obdelor.a12016007.permission.C2D_MESSAGE";
    }
}
