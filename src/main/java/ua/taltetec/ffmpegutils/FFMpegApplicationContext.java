/*
 * Holds a process-wide Context and uses it to locate and load native libraries:
 * getNativeLibraryPath finds the app's native library directory, getLibraryPath appends the
 * platform file name for a library, and loadLibrary tries System.load on that full path before
 * falling back to System.loadLibrary by name. setContext must be called first for the path-based
 * steps; without it paths start empty and only the by-name load is tried.
 */
package ua.taltetec.ffmpegutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.lang.reflect.Field;

public class FFMpegApplicationContext {
    private static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Protected so subclasses or package code can set it; loadLibrary does not change it.
     */
    protected static boolean mIsLibraryLoadedFlag = false;

    public static void setContext(Context iContext) {
        mContext = iContext;
    }

    // Dummy method.
    public static void dummy() {
    }

    public static String getNativeLibraryPath() {
        // Stays empty when no context is set or any step throws, so callers then build paths such
        // as /libfoo.so.
        String Result = "";
        Context C = getContext();

        try {
            if (C != null) {
                ApplicationInfo APPINFO = getContext().getApplicationInfo();
                Field PathE = null;

                // Look up nativeLibraryDir by reflection; fall back to dataDir/lib when it is missing
                try {
                    PathE = ApplicationInfo.class.getField("nativeLibraryDir");
                } catch (Throwable E) {
                }

                if (PathE != null && PathE.getType() == String.class) {
                    Result = (String) PathE.get(APPINFO);
                } else {
                    Result = APPINFO.dataDir + File.separator + "lib";
                }
            }
        } catch (Throwable E) {
            System.err.println(String.format("nativeLibraryPath failed!\n%s.\n", E));
            Result = "";
        }

        return Result;
    }

    public static String getLibraryPath(String iLibraryName) {
        // For a name foo under directory D this gives D/libfoo.so on Android; a null name yields
        // an empty string.
        return (iLibraryName != null) ? getNativeLibraryPath() + File.separator + System.mapLibraryName(iLibraryName) : "";
    }

    public static boolean isLibraryExist(String iLibraryName) {
        String Path = getLibraryPath(iLibraryName);
        File API_LIBRARY = new File(Path);
        return (API_LIBRARY != null && API_LIBRARY.exists() && API_LIBRARY.isFile());
    }

    public static boolean loadLibrary(String iLibraryName) {
        boolean Result = false;
        String LibraryName = "";

        try {
            if (getContext() != null) {
                try {
                    LibraryName = getLibraryPath(iLibraryName);
                    System.load(LibraryName);
                    Result = true;
                } catch (Throwable E) {
                    Result = false;
                }
            }

            // Runs both when there is no context and when the absolute-path load threw, letting
            // the system search its own library paths.
            if (!Result) {
                System.loadLibrary(iLibraryName);
                Result = true;
            }
        } catch (Throwable E) {
            System.err.println(String.format("Native code library %s failed to load!\n%s.\n", (LibraryName.length() > 0) ? LibraryName : iLibraryName, E));
            Result = false;
        }

        return Result;
    }

    public static boolean isLibraryLoaded() {
        return mIsLibraryLoadedFlag;
    }
}
