package at.co.norlalor.hifidelio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
