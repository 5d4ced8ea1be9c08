package jp.obdelor.a12016007;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
