package ua.taltetec.movesexplorer;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
