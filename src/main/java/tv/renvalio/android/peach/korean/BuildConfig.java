package tv.renvalio.android.peach.korean;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
