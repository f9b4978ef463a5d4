/*
 * Switches an object between software and hardware layer rendering by looking up a public
 * setLayerType(int, Paint) method through reflection and invoking it with a null Paint, so any
 * object exposing that method works without a View type at compile time. Null objects, API levels
 * below Honeycomb and lookup or invocation failures all end silently with nothing changed.
 */
package ua.taltetec.common;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.Build;

import java.lang.reflect.Method;

public class CommonHelper {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerTypeToSoftware(Object ioObject) {
        try {
            if (ioObject != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // getMethod throws rather than returning null when the method is absent, and
                    // the catch below absorbs that.
                    Method M = ioObject.getClass().getMethod("setLayerType", int.class, Paint.class);
                    if (M != null) {
                        M.invoke(ioObject, android.view.View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerTypeToHardware(Object ioObject) {
        try {
            if (ioObject != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Method M = ioObject.getClass().getMethod("setLayerType", int.class, Paint.class);
                    if (M != null) {
                        M.invoke(ioObject, android.view.View.LAYER_TYPE_HARDWARE, null);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
