package tv.calmetec.lame;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
