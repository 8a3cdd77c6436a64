package jp.dradeto.dradeto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
