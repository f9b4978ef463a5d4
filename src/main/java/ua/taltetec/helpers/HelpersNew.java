/*
 * Static helpers for an Android app: toasts and dialogs, one shared wake lock, screen brightness
 * and orientation, canvas drawing of anchored bitmaps, text, measure scales and crop frames, color
 * filters and blended drawables, string list conversion, and file and directory utilities. Most
 * image drawing goes through drawBitmap, which places a bitmap against an anchor point;
 * drawDrawable, drawPlume and the blend helpers first turn their input into a bitmap and then call
 * it. The crop helpers share getCropRectResizeAreas, so drawCropRect and hitTestCropRect use the
 * same handle indices. The static fields mWakeLock and ShadowRadius are shared by all callers.
 * initWakeLock must create the lock before the context-free start and stop calls do anything, and
 * restoreControlsEnabled needs the array that setControlsEnabled filled.
 */
package ua.taltetec.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.taltetec.common.ExHelper;

/**
 * This class helps implement common tasks.
 */

public class HelpersNew {
	
	/**
	 * Tag that initWakeLock passes to PowerManager.newWakeLock for the single lock this class
	 * creates.
	 */
	private static final String WAKE_LOCK_TAG = "HelpersWakeLock";
	
	/**
	 * Characters that make checkFileName reject a name; its scan returns false at the first one it
	 * finds.
	 */
	private static final char[] ILLEGAL_CHARACTERS = {
	    '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '<', '>', '|', '\"', ':'
	};
	
	/**
	 * How each value moves the item is decided per method: drawBitmap puts TOP items above the
	 * anchor y, while drawText and drawTextNew put TOP text below it, and BOTTOM is the reverse in
	 * each.
	 */
	public enum VertAlign {TOP, CENTER, BOTTOM}
	
	/**
	 * Tolerance for the RectF versions of correctRectLeftRight and correctRectTopBottom: edges
	 * that are out of order by no more than this are not swapped.
	 */
	public static float CompEps = (float)0.00001;
	/**
	 * Blur radius of every shadow layer set in this class (dialog text, drawText, drawTextNew,
	 * drawTextToBitmap), always with a 1 px offset; it is read at each call, so changing it
	 * affects all later drawing.
	 */
	public static float ShadowRadius = (float)0.1;
	public static boolean SilentMode = false;
	
	public static final int ErrorTextColor = Color.argb(255, 241,  68,  18);
	public static final int TextColor = Color.argb(255, 192, 192, 255);
	/**
	 * The shadow color has alpha 160 of 255, so text shadows are partly see-through.
	 */
	public static final int TextShadowColor = Color.argb(160, 0, 0, 0);

	public static int ElectricLightGreenColor = Color.rgb(184, 228, 115);
	public static int ElectricGreenColor = Color.rgb(105, 201, 47);
	public static int ElectricDarkGreenColor = Color.rgb(78, 173, 37);
	
	public static int HarmanLightBlueColor = Color.rgb(59, 139, 252);
	public static int HarmanBlueColor = Color.rgb(4, 93, 255);
	public static int HarmanDarkBlueColor = Color.rgb(9, 52, 157);
	
	/**
	 * Three shades from light to dark. When passed as iTextColors to drawText or drawTextNew they
	 * form a gradient only on SDK_INT 10 and lower; elsewhere only the first shade is used.
	 */
	public static final int[] TextColors = {
		TextColor,
		Color.argb(255, 160, 160, 192),
		Color.argb(255,  64,  64, 128)};

	/**
	 * The one wake lock shared by every caller. initWakeLock creates it lazily and never replaces
	 * it, so all start and stop calls act on the same lock.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Each value is mapped to one anim resource in viewAnimation; the switch falls back to
	 * fade_out for anything it does not list.
	 */
	public enum AnimationStyle {
		ARRIVE_LEFT,
		ARRIVE_UP,
		ARRIVE_RIGHT,
		ARRIVE_DOWN,
		ARRIVE_LEFT_FADE_IN,
		ARRIVE_UP_FADE_IN,
		ARRIVE_RIGHT_FADE_IN,
		ARRIVE_DOWN_FADE_IN,
		FADE_IN,
		FADE_OUT,
		HIDE_LEFT,
		HIDE_UP,
		HIDE_RIGHT,
		HIDE_DOWN,
		SHIFT_UP,
		SHIFT_DOWN,
		SLIDE_LEFT,
		SLIDE_UP,
		SLIDE_RIGHT,
		SLIDE_DOWN,
		SLIDE_LEFT_FADE_IN,
		SLIDE_LEFT_FADE_OUT,
		SLIDE_UP_FADE_IN,
		SLIDE_UP_FADE_OUT,
		SLIDE_RIGHT_FADE_IN,
		SLIDE_RIGHT_FADE_OUT,	
		SLIDE_DOWN_FADE_IN,
		SLIDE_DOWN_FADE_OUT};

	/**
	 * Checks the file for existence.
	 * @param iFilePath
	 * @return true if the file exists.
	 */
	public static boolean isFileExists(String iFilePath) {
		File F = new File(iFilePath);
		return F.exists();
	}

	/**
	 * Activates the device's vibrator with a given pattern.
	 * @param iContext
	 * @param iPattern
	 */
	public static void vibrate(Context iContext, long[] iPattern) {
		if (iContext != null) {
			// Repeat index -1 plays the pattern once. The pattern alternates wait and vibrate
			// durations in milliseconds, starting with a wait. A null context does nothing.
			Vibrator Vibr = (Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE);
			Vibr.vibrate(iPattern, -1);
		}
	}
	
	/**
	 * Retrieves the current brightness of the screen.
	 * In order to obtain a valid value, brightness should be changed by using setScreenBrightness method.
	 * @param iActivity
	 * @return screen brightness or -1 if iActivity is null.
	 */
	public static float getScreenBrightness(Activity iActivity) {
		float Result;
		if (iActivity != null) {
			// This reads the window attribute. Until setScreenBrightness changes it, it holds the
			// platform default BRIGHTNESS_OVERRIDE_NONE, which is -1, the same value returned for
			// a null activity.
			WindowManager.LayoutParams Params = iActivity.getWindow().getAttributes();
			Result = Params.screenBrightness;
		} else {
			Result = -1;
		}
		return Result;
	}
	
	/**
	 * Changes the current brightness of the screen.
	 * @param iActivity
	 * @param iValue
	 * @return previous screen brightness or -1 if iActivity is null.
	 */
	public static float setScreenBrightness(Activity iActivity, float iValue) {
		float Result;
		if (iActivity != null) {
			// The attributes object is edited and then passed back through setAttributes, which
			// makes the window apply it. FLAG_KEEP_SCREEN_ON is added as a side effect and stays
			// set after the call.
			WindowManager.LayoutParams Params = iActivity.getWindow().getAttributes();
			Result = Params.screenBrightness;
			Params.flags = Params.flags | LayoutParams.FLAG_KEEP_SCREEN_ON;
			// Values from 0 to 1 set the brightness; a negative value returns to the user's
			// preferred brightness.
			Params.screenBrightness = iValue;
			iActivity.getWindow().setAttributes(Params);
		} else {
			Result = -1;
		}
		return Result;
	}
	
	/**
	 * Determines whether the application runs on emulator.
	 * @return true, if runs on emulator.
	 */
	public static boolean isEmulator() {
	    // True only when Build.PRODUCT exactly equals one of these two strings.
	    return "google_sdk".equals( Build.PRODUCT ) || "sdk".equals( Build.PRODUCT );
	}
	
	/**
	 * Shows a short animated message.
	 * @param iContext
	 * @param iMessage
	 */
	public static void showToast(Context iContext, String iMessage) {
		// Short duration, and text size 18 by way of the overload chain below.
		showToast(iContext, iMessage, false);
	}
	
	/**
	 * Shows an animated message.
	 * @param iContext
	 * @param iMessage
	 * @param iLongFlag - sets duration of a message.
	 */
	public static void showToast(Context iContext, String iMessage, boolean iLongFlag) {
		// Default size 18. TextView.setTextSize(float) treats it as sp.
		showToast(iContext, iMessage, 18, iLongFlag);
	}

	public static void showToast(Context iContext, String iMessage, int iTextSize, boolean iLongFlag) {
		showToast(iContext, iMessage, null, iTextSize, iLongFlag);
	}
	
	/**
	 * The optional text view gets the message even when iContext is null and no toast is shown.
	 */
	public static void showToast(Context iContext, String iMessage, TextView iTextView, int iTextSize, boolean iLongFlag) {
		if (iTextView != null) {
			iTextView.setText(iMessage);
		}
		if (iContext != null) {
			Toast toast = Toast.makeText(iContext, iMessage, iLongFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			// Relies on the toast's default view being a LinearLayout whose first child is the
			// message TextView; that child is resized to iTextSize sp.
			LinearLayout toastLayout = (LinearLayout) toast.getView();
			TextView toastTV = (TextView) toastLayout.getChildAt(0);
			toastTV.setTextSize(iTextSize);
			toast.show();
		}
	}
	
	/**
	 * Shows a modal Dialog box with specified title.
	 * @param iContext
	 * @param iTitle
	 * @param iMessage
	 */
	public static void showMessageBox(Context iContext, String iTitle, String iMessage) {
		// Defaults: not cancelable, so an OK button is added; text color -1 is opaque white as an
		// ARGB int; the shadow is black.
		showMessageBox(iContext, iTitle, iMessage, false, -1, Color.BLACK, true);
	}

	public static void showMessageBox(Context iContext, String iTitle, String iMessage, boolean iCancelableFlag,
									  int iTextColor, int iTextShadowColor, boolean iShadowFlag) {
		// ColorDrawable(0) is fully transparent, so the dialog window shows no frame color of its
		// own.
		showMessageBox(iContext, iTitle, iMessage, iCancelableFlag, iTextColor, iTextShadowColor, new ColorDrawable(0), iShadowFlag);
	}
	
	@SuppressLint("InflateParams")
	public static void showMessageBox(Context iContext, String iTitle, String iMessage, boolean iCancelableFlag,
			int iTextColor, int iTextShadowColor, Drawable iBkDrawable, boolean iShadowFlag) {
		if (iContext != null) {
			LayoutInflater linf = LayoutInflater.from(iContext);
			// Inflated without a parent because the AlertDialog hosts it through setView. The
			// layout must contain messageVertScrollView and messageText.
			final View inflator = linf.inflate(R.layout.message_area, null); // view from layout
			AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(iContext);	
			// An empty or null title sets no title, so the dialog has no title area.
			if (!isEmpty(iTitle)) DialogBuilder.setTitle(iTitle);
			View Background = inflator.findViewById(R.id.messageVertScrollView);
			Background.setBackgroundColor(Color.TRANSPARENT);
			TextView MessageText = (TextView)inflator.findViewById(R.id.messageText);
			// Focus and cursor are turned off so the message is shown read-only.
			MessageText.setFocusable(false);
			MessageText.setFocusableInTouchMode(false);
			MessageText.setText(iMessage);
			MessageText.setCursorVisible(false);
			MessageText.setTextColor(iTextColor);			
			MessageText.setBackgroundColor(Color.TRANSPARENT);
			if (iShadowFlag) MessageText.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);
			DialogBuilder.setCancelable(iCancelableFlag);
			// A dialog that back and outside taps cannot close needs a way out; the OK button with
			// a null listener just dismisses it.
			if (!iCancelableFlag) DialogBuilder.setPositiveButton("OK", null);
			Dialog Dlg = DialogBuilder.setView(inflator).create();
			// The animation style is set on the window attributes before show(), so the entrance
			// already uses it.
			Dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
			// A copy of the window attributes gets the wrap-content size. It is applied only after
			// show(), once the dialog has set up its window, so the dialog's own layout does not
			// replace it.
			LayoutParams lp = new LayoutParams();
			lp.copyFrom(Dlg.getWindow().getAttributes());
			lp.width  = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			Dlg.show();
			Dlg.getWindow().setAttributes(lp);
			Dlg.getWindow().setBackgroundDrawable(iBkDrawable);	
		}	
	}

	@SuppressLint("InflateParams")
	public static void showConfirmBox(Context iContext, String iTitle, String iMessage, int iTextColor,
			int iTextShadowColor, boolean iShadowFlag, DialogInterface.OnClickListener iOkListener) {
		// iContext must be non-null here; unlike showMessageBox there is no guard.
		LayoutInflater linf = LayoutInflater.from(iContext);
		final View inflator = linf.inflate(R.layout.message_area, null); // view from layout
		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(iContext);	
		// Always cancelable, and the title is set even when it is empty.
		DialogBuilder.setTitle(iTitle);
		DialogBuilder.setCancelable(true);	
		final View Background = inflator.findViewById(R.id.messageVertScrollView);
		Background.setBackgroundColor(Color.TRANSPARENT);
		final TextView MessageText = (TextView)inflator.findViewById(R.id.messageText);
		MessageText.setText(iMessage);	
		MessageText.setCursorVisible(false);
		MessageText.setTextColor(iTextColor);			
		MessageText.setBackgroundColor(Color.TRANSPARENT);
		if (iShadowFlag) MessageText.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);
		// Yes runs iOkListener. No has an empty listener, so the dialog simply closes; AlertDialog
		// buttons dismiss the dialog after their listener runs.
		DialogBuilder.setPositiveButton(R.string.yes_name, iOkListener);		
		DialogBuilder.setNegativeButton(R.string.no_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {}
	    });
		Dialog Dlg = DialogBuilder.setView(inflator).create();
		Dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
		Dlg.show();	
		// The window background is made transparent after show(), leaving only the inflated
		// content visible.
		Dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Works like showMessageBox, but paints iBkgColor on the message text view itself, stretches
	 * the window to full width and uses the R.color.translucent resource as the window background.
	 */
	@SuppressLint("InflateParams")
	public static void showMessage(Context iContext, String iTitle, String iMessage, boolean iCancelableFlag,
			int iTextColor, int iTextShadowColor, int iBkgColor, boolean iShadowFlag) {
		if (iContext != null) {
			LayoutInflater linf = LayoutInflater.from(iContext);
			final View inflator = linf.inflate(R.layout.message_area, null); // view from layout
			AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(iContext);
			if (!isEmpty(iTitle)) DialogBuilder.setTitle(iTitle);
			TextView messageView = (TextView)inflator.findViewById(R.id.messageText);
			messageView.setFocusable(false);
			messageView.setFocusableInTouchMode(false);
			messageView.setText(iMessage);
			messageView.setCursorVisible(false);
			messageView.setTextColor(iTextColor);
			messageView.setBackgroundColor(iBkgColor);
			if (iShadowFlag) messageView.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);
			DialogBuilder.setCancelable(iCancelableFlag);
			if (!iCancelableFlag) DialogBuilder.setPositiveButton("OK", null);
			Dialog Dlg = DialogBuilder.setView(inflator).create();
			Dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
			LayoutParams lp = new LayoutParams();
			lp.copyFrom(Dlg.getWindow().getAttributes());
			// Full width, with height following the content.
			lp.width  = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			Dlg.show();
			Dlg.getWindow().setAttributes(lp);
			Dlg.getWindow().setBackgroundDrawableResource(R.color.translucent);
		}
	}

	/**
	 * Works like showConfirmBox, but gives the message text view iBkgColor and leaves the window
	 * background at the dialog default.
	 */
	@SuppressLint("InflateParams")
	public static void showConfirmDialog(Context iContext, String iTitle, String iMessage, int iTextColor,
			int iTextShadowColor, int iBkgColor, boolean iShadowFlag, DialogInterface.OnClickListener iOkListener) {
		LayoutInflater linf = LayoutInflater.from(iContext);
		final View inflator = linf.inflate(R.layout.message_area, null); // view from layout
		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(iContext);	
		DialogBuilder.setTitle(iTitle);
		DialogBuilder.setCancelable(true);
		final TextView messageView = (TextView)inflator.findViewById(R.id.messageText);
		messageView.setText(iMessage);
		messageView.setCursorVisible(false);
		messageView.setTextColor(iTextColor);			
		messageView.setBackgroundColor(iBkgColor);
		if (iShadowFlag) messageView.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);
		DialogBuilder.setPositiveButton(R.string.yes_name, iOkListener);
		DialogBuilder.setNegativeButton(R.string.no_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {}
	    });
		Dialog Dlg = DialogBuilder.setView(inflator).create();
		Dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;		
		Dlg.show();		
	}
	
	/**
	 * Creates the shared lock at most once. Returns true only on the call that creates it; later
	 * calls and a null context return false even though a lock may exist. On failure the error
	 * text is shown through showMessageBox and mWakeLock stays null, so the next call tries again.
	 */
	public static boolean initWakeLock(Context iContext) {
		boolean Result = false;
		if (mWakeLock == null && iContext != null) {
			try {			
				PowerManager Mngr = (PowerManager)iContext.getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK keeps the screen on at full brightness while the lock is held.
				mWakeLock = Mngr.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKE_LOCK_TAG);
				Result = true;
			}
			catch (Exception e) {
				showMessageBox(iContext, "initWakeLock", e.getMessage());
			}
		}
		return Result;
	}

	/**
	 * Makes sure the lock exists first; the context-free overload does nothing while mWakeLock is
	 * null.
	 */
	public static void startWakeLock(Context iContext) {
		if (iContext != null) {
			initWakeLock(iContext);
			startWakeLock();
		}
	}
	
	public static void startWakeLock() {
		// Wake locks count references by default, so a second acquire would need a second release.
		// The isHeld check keeps it to one acquire, so one stopWakeLock call frees it.
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			// With no timeout the lock stays held until stopWakeLock releases it.
			mWakeLock.acquire();
		}
	}

	/**
	 * May create the lock only to find it is not held, in which case nothing is released.
	 */
	public static void stopWakeLock(Context iContext) {
		if (iContext != null) {
			initWakeLock(iContext);
			stopWakeLock();
		}
	}

	public static void stopWakeLock() {
		// Releases only a held lock, because releasing a reference-counted lock that is not held
		// throws.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
		
	public static void disablePhoneSleep(Activity iActivity) {
		// The flag keeps the screen on only while this window is visible, and no wake lock is
		// needed; nothing in this class clears it.
		if (iActivity != null) iActivity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public static void dummy() {
	};
	
	public static int getScreenOrientation(WindowManager iWindowManager)
	{
		// 0 is Configuration.ORIENTATION_UNDEFINED, returned when no window manager is given.
		int Result = 0;
	    if (iWindowManager != null) {
	        DisplayMetrics Metrics = new DisplayMetrics();
	        iWindowManager.getDefaultDisplay().getMetrics(Metrics);
	        // Decided from pixel size, not rotation: equal sides give square, taller gives
	        // portrait (1080x1920 is portrait), wider gives landscape.
	        if (Metrics.widthPixels == Metrics.heightPixels) {
	            Result = Configuration.ORIENTATION_SQUARE; 
	        } else {
	            if (Metrics.widthPixels < Metrics.heightPixels) {
	                Result = Configuration.ORIENTATION_PORTRAIT;
	            } else {
	                Result = Configuration.ORIENTATION_LANDSCAPE;
	            }
	        }
	    }
	    return Result;
	}
	
	public static boolean isEqualPaths(String iPath1, String iFileName1, String iPath2, String iFileName2) {
		// The parts are joined and compared ignoring case, with no normalizing: ("/a/", "b")
		// builds "/a//b" and does not equal ("/a", "b").
		String S1 = iPath1 + File.separator + iFileName1;
		String S2 = iPath2 + File.separator + iFileName2;
		return (S1.compareToIgnoreCase(S2) == 0);
	}
	
	public static boolean isDebuggable(Context iCtx, Class<?> iCls, String iDebugKey){
	    boolean Result = false;
	    try {
	        // The ComponentName is used only to find the package that iCls belongs to in iCtx.
	        ComponentName Comp = new ComponentName(iCtx, iCls);
	        PackageInfo pinfo = iCtx.getPackageManager().getPackageInfo(Comp.getPackageName(),
	                PackageManager.GET_SIGNATURES);
	        Signature[] signatures = pinfo.signatures;
	        // Signature.toCharsString gives the certificate as hex text, so iDebugKey must be the
	        // full string in that form. Any matching signer gives true; a missing package leaves
	        // false.
	        for ( int i = 0; i < signatures.length; i++)   {
	            if (iDebugKey.equals(signatures[i].toCharsString())) {
	                Result =  true;
	                break;
	            }
	        }
	    } catch (NameNotFoundException e) {
	        // Result remains false
	    }	       
	    return Result;
	}
	
	/**
	 * Extract bitmap from drawable and transfer it to the canvas for drawing.
	 * @param iCanvas
	 * @param iDrawable
	 * @param x
	 * @param y
	 * @param iHAlign
	 * @param iVAlign
	 */
	public static void drawDrawable(Canvas iCanvas, Drawable iDrawable, int x, int y, Paint iPaint, Paint.Align iHAlign, VertAlign iVAlign) {
		if (iCanvas == null || iDrawable == null) return;	
		Rect rt = iDrawable.getBounds();
		int W = rt.right - rt.left;
		int H = rt.bottom - rt.top;
		// The current bounds size is preferred and the intrinsic size is the fallback. If neither
		// gives a positive size, nothing is drawn.
		if (W <= 0) W = iDrawable.getIntrinsicWidth();
		if (H <= 0) H = iDrawable.getIntrinsicHeight();
		if (W <= 0 || H <= 0) return;
		// Empty bounds are set to (0, 0, W, H) and left that way on the drawable, so later calls
		// reuse that size.
		if (rt.isEmpty()) iDrawable.setBounds(0, 0, W, H);
		// An ARGB_8888 bitmap keeps the drawable's transparency. It is recycled as soon as
		// drawBitmap has drawn it.
		Bitmap Bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas BmpCanvas = new Canvas(Bmp);
		iDrawable.draw(BmpCanvas); // extract drawable to a bitmap
		drawBitmap(iCanvas, Bmp, x, y, iPaint, iHAlign, iVAlign);
		Bmp.recycle();
	}
	
	public static void drawBitmap(Canvas iCanvas, Bitmap iBitmap, int iX, int iY, Paint iPaint, Align iHAlign, VertAlign iVAlign) {
		if (iCanvas == null || iBitmap == null) return;
		int W = iBitmap.getWidth();
		int H = iBitmap.getHeight();
		if (W <= 0 || H <= 0) return;
		int x;
		// LEFT puts the bitmap fully left of iX, RIGHT fully right of it, and anything else
		// centers it. With W=40 and iX=100: LEFT spans 60..100, RIGHT 100..140, CENTER 80..120.
		if (iHAlign == Paint.Align.LEFT)
			x = iX - W;
		else if (iHAlign == Paint.Align.RIGHT)
			x = iX;
		else
			x = iX - W / 2;
		// TOP puts the bitmap above iY, BOTTOM below it, and anything else centers it. With H=20
		// and iY=50: TOP spans 30..50, BOTTOM 50..70, CENTER 40..60.
		if (iVAlign == VertAlign.TOP)
			iY -= H;
		else if (iVAlign != VertAlign.BOTTOM)
			iY -= H / 2;
		// A null source rect draws the whole bitmap into a target of the same size, so nothing is
		// scaled. iPaint may be null.
		iCanvas.drawBitmap(iBitmap, null, new Rect(x, iY, x + W, iY + H), iPaint);
	}
	
	/**
	 * Draws the text bar to the canvas using specified parameters.
	 * @param iCnv
	 * @param iX
	 * @param iY
	 * @param iHorzAlign
	 * @param iVertAlign
	 * @param iTextColors
	 * @param iTextSize
	 * @param iDrawBackgroundFlag indicates must be background drawn or not.
	 * @param iText	text to draw
	 */
	public static void drawText(Canvas iCnv, int iX, int iY, Paint.Align iHorzAlign,
			VertAlign iVertAlign, int[] iTextColors, int iTextShadowColor, float iTextSize, boolean iDrawBackgroundFlag, String iText) {
		TextPaint TPnt = new TextPaint();
	    TPnt.setTextSize(iTextSize);
	    if (iTextShadowColor != 0) TPnt.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);
	    Rect TextBounds = new Rect();
	    // getTextBounds gives the tight ink box of the glyphs, not the advance width, so the rect
	    // hugs the visible text.
	    TPnt.getTextBounds(iText, 0, iText.length(), TextBounds);
	    float TextHeight = TextBounds.height();
	    float TextWidth = TextBounds.width();
	    // Rt starts with its left edge at iX and its bottom at iY. CENTER and RIGHT shift it left
	    // by half or all of the width; vertical CENTER and TOP shift it down by half or all of the
	    // height. For example, width 40 at iX=100 with CENTER gives 80..120.
	    RectF Rt = new RectF(iX, iY - TextHeight, iX + TextWidth, iY);
	    if (iHorzAlign == Paint.Align.CENTER) Rt.offset(-TextWidth/2, 0);
	    else if (iHorzAlign == Paint.Align.RIGHT) Rt.offset(-TextWidth, 0);
	    if (iVertAlign == VertAlign.CENTER) Rt.offset(0, TextHeight/2);
	    else if (iVertAlign == VertAlign.TOP) Rt.offset(0, TextHeight);
	    // The background is a fixed half-dark rounded rect with 1 px corners, laid exactly over
	    // the text box.
	    if (iDrawBackgroundFlag) {
	    	Paint BPnt = new Paint();
	    	BPnt.setAntiAlias(true);
	    	BPnt.setStrokeWidth(1);
	    	BPnt.setStyle(Paint.Style.FILL_AND_STROKE);
	    	BPnt.setColor(Color.argb(160,0,0,0));
	    	iCnv.drawRoundRect(Rt, 1, 1, BPnt);
	    }
	    // The text is drawn centered on the rect's middle x, with its baseline 2 px above the
	    // rect's bottom, so alignment comes only from Rt and not from the paint.
	    int CX = (int)((Rt.left + Rt.right)/2);
	    int Y = (int)(Rt.bottom - 2);
	    TPnt.setTextAlign(Paint.Align.CENTER);
	    // One color draws solid text. More colors give a vertical gradient starting at Rt.top only
	    // when SDK_INT is 10 or lower, and the first color otherwise. An empty array leaves the
	    // paint's default color.
	    if (iTextColors.length == 1) {
	    	TPnt.setColor(iTextColors[0]);
	    } else
	    if (iTextColors.length > 1) { //drawing text gradient
	    	if (Build.VERSION.SDK_INT <= 10) {
	    		LinearGradient Shader1 = new LinearGradient((float)Rt.left, (float)Rt.top, (float)Rt.left,
	    				(float)(Rt.bottom - Rt.top + 1), iTextColors, null,
	    				Shader.TileMode.CLAMP);
	    		TPnt.setShader(Shader1);
	    	} else TPnt.setColor(iTextColors[0]);
	    }
	    iCnv.drawText(iText, CX, Y, TPnt);   	 
	}

	public static void drawTextNew(Canvas iCnv, int iX, int iY, Paint.Align iHorzAlign,
			VertAlign iVertAlign, int[] iTextColors, int iTextShadowColor, float iTextSize, int iBkColor, String iText) {
		TextPaint TPnt = new TextPaint();
	    TPnt.setTextSize(iTextSize);
	    // Monospace bold is used when Typeface.create returns one; otherwise the paint keeps its
	    // default typeface.
	    Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
	    if (tf != null) TPnt.setTypeface(tf);
	    if (iTextShadowColor != 0) TPnt.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);
	    Rect TextBounds = new Rect();
	    TPnt.getTextBounds(iText, 0, iText.length(), TextBounds);
	    float TextHeight = TextBounds.height();
	    float TextWidth = TextBounds.width();
	    RectF textRt = new RectF(iX, iY - TextHeight, iX + TextWidth, iY);
	    if (iHorzAlign == Paint.Align.CENTER) textRt.offset(-TextWidth/2, 0);
	    else if (iHorzAlign == Paint.Align.RIGHT) textRt.offset(-TextWidth, 0);
	    if (iVertAlign == VertAlign.CENTER) textRt.offset(0, TextHeight/2);
	    else if (iVertAlign == VertAlign.TOP) textRt.offset(0, TextHeight);
	    int cX = (int)((textRt.left + textRt.right)/2);
	    int y = (int)(textRt.bottom - 2);
	    // A background is drawn only when iBkColor is non-zero. Its rect grows the text box by 4
	    // px on the left, top and right and 2 px at the bottom. Text box 80..120 x 30..50 gives
	    // 76..124 x 26..52, a 48x26 gradient drawn centered at (100, 39) through drawDrawable.
	    if (iBkColor != 0) {
	    	RectF bkgRt = new RectF(textRt.left - 4, textRt.top - 4, textRt.right + 4, textRt.bottom + 2);
	    	Paint BPnt = new Paint();
	    	BPnt.setColor(iBkColor);
	    	BPnt.setStrokeWidth(1);
	    	BPnt.setStyle(Paint.Style.FILL_AND_STROKE);
	    	BPnt.setAntiAlias(true);
	    	// getTextBkDrawable gives a left-to-right gradient that is half transparent at the
	    	// sides and full color in the middle.
	    	Drawable g = getTextBkDrawable(iBkColor);
	    	g.setBounds(0, 0, (int)bkgRt.width(), (int)bkgRt.height());
	    	int cY = (int)((bkgRt.top + bkgRt.bottom)/2);
	    	drawDrawable(iCnv, g, cX, cY, BPnt, Paint.Align.CENTER, VertAlign.CENTER);
	    }
	    TPnt.setTextAlign(Paint.Align.CENTER);
	    TPnt.setUnderlineText(false);
	    // Same color choice as in drawText: solid, gradient only on SDK_INT 10 and lower, or the
	    // first color.
	    if (iTextColors.length == 1) {
	    	TPnt.setColor(iTextColors[0]);
	    } else
	    if (iTextColors.length > 1) { //drawing text gradient
	    	if (Build.VERSION.SDK_INT <= 10) {
	    		LinearGradient Shader1 = new LinearGradient((float)textRt.left, (float)textRt.top, (float)textRt.left,
	    				(float)(1 + textRt.bottom - textRt.top), iTextColors, null,
	    				Shader.TileMode.CLAMP);
	    		TPnt.setShader(Shader1);
	    	} else TPnt.setColor(iTextColors[0]);
	    }
	    iCnv.drawText(iText, cX, y, TPnt);
	}		
	
	/**
	 * Draws the measure line to the canvas using specified parameters.
	 * @param iCanvas
	 * @param iBeginX
	 * @param iMinX
	 * @param iY
	 * @param iMaxX
	 * @param iEndX
	 * @param iFaceColor
	 * @param iRangeColor
	 * @param iShadowColor
	 */
	public static void drawMeasure(Canvas iCanvas, int iBeginX, int iMinX, int iY, 
			int iMaxX, int iEndX, int iFaceColor, int iRangeColor, int iShadowColor) {
		if (iCanvas == null) return;
		// The end and max positions are moved in by one before use; iBeginX 0 and iEndX 201 make
		// the scale span 0..200.
		iEndX--; iMaxX--;
		Paint Pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		Pnt.setStyle(Paint.Style.FILL_AND_STROKE);
		// The scale has 20 intervals; a span of 200 gives Step 10, so ticks fall at 0, 10, ...,
		// 200.
		float Step = (iEndX - iBeginX)/(float)(20);
		int Color = iShadowColor;
		// The loop runs one pass (pass 0), so every +pass offset is zero and the baseline and
		// ticks use iShadowColor.
		for (int pass = 0; pass < 1; pass++) {
			Pnt.setColor(Color);
			Pnt.setStrokeWidth(1);
			// The baseline is dashed, 2 px on and 3 px off. The effect is cleared before the ticks
			// so they are solid.
			PathEffect DashPath = new DashPathEffect(new float[]{2, 3}, 0);
			Pnt.setPathEffect(DashPath);
			iCanvas.drawLine(iBeginX + pass, iY + pass, iEndX + pass, iY + pass, Pnt);
			Pnt.setPathEffect(null);
			for (int j=0; j<=20; j++) {
				int X = iBeginX + pass + (int)(j*Step);
				// Ticks at j 0, 10 and 20 reach 3 px each side, with a 2 px stroke at 0 and 20 and
				// 1 px at 10. Other even ticks reach 2 px and odd ticks 1 px.
				if (j % 10 == 0) {
					Pnt.setStrokeWidth((j % 20 == 0)? 2 : 1);
					iCanvas.drawLine(X + pass, iY + pass - 3, X + pass, iY + pass + 3, Pnt);
				} else if (j % 2 == 0) {
					Pnt.setStrokeWidth(1);
					iCanvas.drawLine(X + pass, iY + pass - 2, X + pass, iY + pass + 2, Pnt);
				} else {
					Pnt.setStrokeWidth((j % 2 == 0)? 2 : 1);
					iCanvas.drawLine(X + pass, iY + pass - 1, X + pass, iY + pass + 1, Pnt);
				}
			}					
			Color = iFaceColor;
		}
		// The 7 px range bar from iMinX to the reduced iMaxX is drawn last, over the scale.
		Pnt.setStrokeWidth(7);
		Pnt.setColor(iRangeColor);
		iCanvas.drawLine(iMinX, iY + 0, iMaxX, iY + 0, Pnt); 
	}
	
	/**
	 * Generates an intent for the calling activity to view iFile
	 * @param iActivity
	 * @return
	 */
	static Intent getActivityIntent(Activity iActivity, File iFile, String iType) {
		// The intent targets the caller's own activity class with ACTION_VIEW and a file: URI for
		// iFile with MIME type iType. NEW_TASK and CLEAR_TOP let a launcher start it and bring an
		// existing instance forward.
		Intent ResultIntent = new Intent(iActivity, iActivity.getClass());
		ResultIntent.setAction(Intent.ACTION_VIEW);
		ResultIntent.setDataAndType(Uri.fromFile(iFile), iType);
		ResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return ResultIntent; 
	}
	
	public static void createShortcut(Activity iActivity, String iShortcutName, File iFile, String iType, 
			Bitmap iBitmap, int iWidth, int iHeight, boolean iDuplicate, List<StringsPair> iExtras, int iLauncherId) {
		Intent shortcutIntent = getActivityIntent(iActivity, iFile, iType);
		// Extras go on the launch intent, so the activity gets them when it is started from the
		// shortcut.
		if (iExtras != null) {
			for (StringsPair Extra : iExtras) {
				shortcutIntent.putExtra(Extra.getKey(), Extra.getValue());
			}
		}
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, iShortcutName);
		// The "duplicate" flag is read by the launcher that receives the broadcast.
		addIntent.putExtra("duplicate", iDuplicate);
		// A given bitmap is scaled with filtering to iWidth x iHeight. Without one, the icon is
		// resource iLauncherId from the activity's package.
		if (iBitmap != null) {
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(iBitmap, iWidth, iHeight, true);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
		} else {
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
				ShortcutIconResource.fromContext(iActivity, iLauncherId));
		}
		// The result depends on the launcher that handles this action; sendBroadcast returns
		// nothing to confirm it.
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		iActivity.sendBroadcast(addIntent);
	}

	public static void createShortcutTest(Activity iActivity, String iShortcutName, String iType,
									  Bitmap iBitmap, int iWidth, int iHeight, boolean iDuplicate, List<StringsPair> iExtras, int iLauncherId) {
		// The target here is ACTION_MAIN on the activity class, with no data or type, unlike
		// createShortcut.
		Intent targetIntent = new Intent(Intent.ACTION_MAIN);
		targetIntent.setClassName(iActivity, iActivity.getClass().getName());
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		shortcutIntent.putExtra("duplicate", iDuplicate);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, iShortcutName);
		// Here the extras go on the broadcast intent, not on targetIntent, so the launched
		// activity does not receive them.
		if (iExtras != null) {
			for (StringsPair Extra : iExtras) {
				shortcutIntent.putExtra(Extra.getKey(), Extra.getValue());
			}
		}
		if (iBitmap != null) {
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(iBitmap, iWidth, iHeight, true);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
		} else {
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					ShortcutIconResource.fromContext(iActivity, iLauncherId));
		}
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
		iActivity.sendBroadcast(shortcutIntent);
	}

	/**
	 * The launch intent is built exactly as in createShortcut, so pass the same name, file and type
	 * used when the shortcut was created.
	 */
	public static void removeShortcut(Activity iActivity, String iShortcutName, File iFile, String iType) {
		Intent shortcutIntent = getActivityIntent(iActivity, iFile, iType);
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, iShortcutName);
		addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		iActivity.sendBroadcast(addIntent);
	}

	
	public static Bitmap getShadedBitmap(int iWidth, int iHeight, int iOffset, float iRound, Bitmap iSourceBitmap) {
		// The result is iWidth x iHeight. The image fills the top-left (iWidth-iOffset) x
		// (iHeight-iOffset) area with rounded corners of radius iRound, and a half-transparent
		// dark copy of that shape, moved by iOffset, forms a drop shadow.
		Bitmap ResultBitmap = Bitmap.createBitmap(iWidth, iHeight, Config.ARGB_8888);
		if (ResultBitmap.isMutable()) {
			Canvas Cnv = new Canvas(ResultBitmap);
			Rect ResRect = new Rect(0, 0, iSourceBitmap.getWidth(), iSourceBitmap.getHeight()); 
			Rect TmpRect = new Rect(0, 0, iWidth - iOffset, iHeight - iOffset);
			RectF TmpRectF = new RectF(TmpRect);
			Paint Pnt = new Paint();
			Pnt.setStrokeWidth(1);
			Pnt.setAntiAlias(true);
			// The bitmap is cleared to fully transparent so only the shapes drawn next have alpha.
			Cnv.drawARGB(0, 0, 0, 0);
			// The shadow shape is drawn first at the offset, then an opaque black mask at the
			// origin.
			Pnt.setColor(Color.argb(128, 16, 16, 16));
			TmpRectF.offset(iOffset, iOffset);
			Cnv.drawRoundRect(TmpRectF, iRound, iRound, Pnt);
			Pnt.setColor(Color.BLACK);
			TmpRectF.offset(-iOffset, -iOffset);
			Cnv.drawRoundRect(TmpRectF, iRound, iRound, Pnt);
			
			// SRC_IN keeps source pixels only where the bitmap already has alpha, scaled by that
			// alpha, so the whole source, scaled into TmpRect, takes the rounded shape.
			Pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			Cnv.drawBitmap(iSourceBitmap, ResRect, TmpRect, Pnt);
		}
		return ResultBitmap;
	}

	/**
	 * Gets the angle between two lines.
	 * 
	 * @param fX1 line 1 start x position
	 * @param fY1 line 1 start y position
	 * @param fX2 line 1 end x position
	 * @param fY2 line 1 end y position
	 * @param sX1 line 2 start x position
	 * @param sY1 line 2 start y position
	 * @param sX2 line 2 end x position
	 * @param sY2 line 2 end y position   
	 * @return
	 */
	public static float angleBtwLines(float fX1, float fY1, float fX2, float fY2, float sX1, float sY1, float sX2, float sY2) {
	    // Each angle is atan2 of start minus end, and the result is their difference in degrees,
	    // not folded, so it lies between -360 and 360. Example: (0,0)->(1,0) gives 180,
	    // (0,0)->(0,1) gives -90, result 270.
	    float angle1 = (float) Math.atan2( (fY1 - fY2), (fX1 - fX2) );
	    float angle2 = (float) Math.atan2( (sY1 - sY2), (sX1 - sX2) );
		return (float)Math.toDegrees(angle1 - angle2);
	}

	public static float findAngleDelta(float iAngle1, float iAngle2) {
		// From is the second argument and To the first, so the result is the signed turn from
		// iAngle2 to iAngle1. Example: iAngle1=10, iAngle2=350 gives -340, which is folded by +360
		// to 20.
		float From = clipAngleTo360(iAngle2);
		float To = clipAngleTo360(iAngle1);
		float Dist = To - From;
		// A single fold by 360 is applied.
		if (Dist < -180)
			Dist += 360;
		else if (Dist > 180) Dist -= 360;
		return Dist;
	}
	
	public static float clipAngleTo360(float iAngle) {
		float Angle = iAngle;
		// Java % keeps the sign: 370 becomes 10 but -30 stays -30, so results lie between -360 and
		// 360.
		return Angle % 360;
	}

	/**
	 * Null-safe wrappers, so callers can pass views or menu items that may be missing.
	 */
	public static void setEnabled(View iView, boolean iEnableFlag) {
		if (iView != null) iView.setEnabled(iEnableFlag);
	}
	
	public static void setEnabled(MenuItem iMenuItem, boolean iEnableFlag) {
		if (iMenuItem != null) iMenuItem.setEnabled(iEnableFlag);
	}
	
	/**
	 * Sets controls enabled or disabled states
	 * @param iViewGroup
	 * @param iState
	 * @param iEnabledStatesList
	 * @param iFirstFlag
	 */
	private static void setControlsEnabled(ViewGroup iViewGroup, boolean iState, SparseBooleanArray iEnabledStatesList,
			boolean iFirstFlag) {
		// A null list means no view is changed at all.
		if (iEnabledStatesList == null) return;
		if (iFirstFlag) 
			iEnabledStatesList.clear(); // clear state when run for the first time (not recursively)
        if (iViewGroup != null && iViewGroup instanceof ViewGroup) {
            for (int i = 0; i < iViewGroup.getChildCount(); i++) {
                final View Child = iViewGroup.getChildAt(i);
                // Each child's id and enabled state is saved before any change, and nested groups
                // are walked before their parent group is changed. SparseBooleanArray keeps one
                // value per key, so views that share an id, including views with no id, overwrite
                // each other's entry.
                Integer Id = Child.getId();
                Boolean EnabledState = Child.isEnabled();
                iEnabledStatesList.append(Id, EnabledState); // saving current state
                if (Child instanceof ViewGroup) 
                    setControlsEnabled((ViewGroup)Child, iState, iEnabledStatesList, false);
                // setEnabled is called only when the state actually changes.
                if (Child.isEnabled() != iState) Child.setEnabled(iState);
            }
        }
	}

	/**
	 * Enables or disables controls while saving their previous state.
	 * @param iViewGroup
	 * @param iState
	 * @param iEnabledStatesList
	 */
	public static void setControlsEnabled(ViewGroup iViewGroup, boolean iState, SparseBooleanArray iEnabledStatesList) {
		// The list is cleared first, so a second call before restoring saves the already changed
		// states.
		setControlsEnabled(iViewGroup, iState, iEnabledStatesList, true);
	}

	/**
	 * Restores controls enabled states
	 * @param iEnabledStatesList
	 */
	public static void restoreControlsEnabled(ViewGroup root, SparseBooleanArray iEnabledStatesList) {
		if  (iEnabledStatesList != null && root != null)
		for (int Ndx = 0; Ndx < iEnabledStatesList.size(); Ndx++) {
			// Each saved id is looked up under root, and ids not found are skipped. The list is
			// cleared afterwards, so a second restore does nothing.
			Integer Id = iEnabledStatesList.keyAt(Ndx);
			View Child = root.findViewById(Id);
			if  (Child != null) Child.setEnabled(iEnabledStatesList.get(Id));
		}
		if  (iEnabledStatesList != null) iEnabledStatesList.clear();
	}

	public static void drawPlume(Canvas iCanvas, Bitmap iBitmap, int iAmount, int iColor,
			int iX, int iY, Paint.Align iHorzAlign, VertAlign iVertAlign, boolean iFiltersFlag) {
		// CENTER moves the start left by half the total width of the iAmount copies.
		if (iHorzAlign == Paint.Align.CENTER) 
			iX = iX - iBitmap.getWidth()*iAmount/2;
		int Alpha = Color.alpha(iColor);
		int Red = Color.red(iColor);
		int Green = Color.green(iColor);
		int Blue = Color.blue(iColor);
		// The per-copy fade is a fraction of each channel. The (int) cast applies to A before the
		// multiply, so the step is cut to a whole number: alpha 255 and iAmount 4 give A=63.75,
		// step 63, alphas 255, 192, 129, 66.
		float A = (float)Alpha/iAmount;
		float R = (float)Red/iAmount;
		float G = (float)Green/iAmount;
		float B = (float)Blue/iAmount;
		for (int i = 0; i < iAmount; i++) {
			int BlendColor = Color.argb(Alpha - (int)A*i, Red - (int)R*i, Green - (int)G*i, Blue - (int)B*i);
			// Each copy is drawn through its own filter paint built from its faded color.
			drawBlendBitmap(iCanvas, iBitmap, iX, iY, iHorzAlign, iVertAlign,
					getFilterPaint(BlendColor));
			// LEFT moves the next copy one width to the left; any other alignment moves it right.
			iX = (iHorzAlign == Paint.Align.LEFT)? iX - iBitmap.getWidth() : iX + iBitmap.getWidth();
		}
	}
	
	public static ColorFilter getBlendFilter(int iBlendColor) {
		ColorFilter Filter;
		int a = Color.alpha(iBlendColor);
		// An opaque color uses a LightingColorFilter that multiplies RGB by color/255 and adds 1
		// to blue, leaving alpha alone. Otherwise a matrix scales all four channels, alpha
		// included, by the color's components over 255; alpha 128 scales source alpha by about
		// 0.502.
		if (a == 255) {
			Filter = new LightingColorFilter(iBlendColor, 1);
		} else {
			final float alpha = (float)a/255;
			final float red = (float)Color.red(iBlendColor)/255;
			final float green = (float)Color.green(iBlendColor)/255;
			final float blue = (float)Color.blue(iBlendColor)/255;
			float[] matrix= {
					red, 0, 		0, 		0, 0,
					0, 	 green, 	0, 		0, 0,
					0, 	 0, 		blue, 	0, 0,
					0,   0,			0,		alpha, 0};
			Filter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
		}
		return Filter;
	}
	
	public static void drawBlendBitmap(Canvas iCanvas, Bitmap iBitmap, int iX, int iY,
			Paint.Align iHorzAlign, VertAlign iVertAlign, Paint iFilterPaint) {
		// The filter paint is handed straight to drawBitmap, with the same anchor rules.
		drawBitmap(iCanvas, iBitmap, iX, iY, iFilterPaint, iHorzAlign, iVertAlign);
	}
	
	public static void drawBlendDrawable(Canvas iCanvas, Drawable iDrawable, int iX, int iY,
			Paint.Align iHorzAlign, VertAlign iVertAlign, Paint iFilterPaint) {
		if  (iDrawable == null) return; 
		Bitmap bmp;
		boolean recycleFlag = false;
		// A BitmapDrawable is drawn from its own bitmap. Any other drawable is drawn into a
		// temporary bitmap at its intrinsic size, with its bounds changed for the draw and then
		// restored, and that bitmap is recycled afterwards. No intrinsic size means nothing is
		// drawn.
		if (iDrawable instanceof BitmapDrawable) 
			bmp = ((BitmapDrawable)iDrawable).getBitmap();
		else {
			int w = iDrawable.getIntrinsicWidth();
			int h = iDrawable.getIntrinsicHeight();
			if (w <= 0 || h <= 0) return;
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			recycleFlag = true;
			Canvas cnv = new Canvas(bmp);
			cnv.drawColor(android.graphics.Color.TRANSPARENT);
			Rect oldBounds = iDrawable.copyBounds();
			iDrawable.setBounds(0, 0, w, h);
			iDrawable.draw(cnv);
			iDrawable.setBounds(oldBounds);
		}
		drawBlendBitmap(iCanvas, bmp, iX, iY, iHorzAlign, iVertAlign, iFilterPaint);
		if (recycleFlag) bmp.recycle();
	}
	
	public static void drawBlendBitmap(Canvas iCanvas, Bitmap iBitmap, int iBlendColor, int iX, int iY,
			Paint.Align iHorzAlign, VertAlign iVertAlign, boolean iFilterFlag) {
		Paint filterPaint = null;
		if (iFilterFlag) {
			// The color filter multiplies RGB by the blend color only when iFilterFlag is set;
			// otherwise a null paint draws the bitmap unchanged.
			ColorFilter Filter = new LightingColorFilter(iBlendColor, 1);
			filterPaint = new Paint();
			filterPaint.setColorFilter(Filter);
		}
		drawBitmap(iCanvas, iBitmap, iX, iY, filterPaint, iHorzAlign, iVertAlign);
	}
	
	public static void drawBlendDrawable(Canvas iCanvas, Drawable iDrawable, int iBlendColor, int iX, int iY,
			Paint.Align iHorzAlign, VertAlign iVertAlign, boolean iFilterFlag) {
		Paint filterPaint = null;
		if (iFilterFlag) {
			ColorFilter Filter = new LightingColorFilter(iBlendColor, 1);
			filterPaint = new Paint();
			filterPaint.setColorFilter(Filter);
		}
		drawBlendDrawable(iCanvas, iDrawable, iX, iY, iHorzAlign, iVertAlign, filterPaint);
	}
	
	/**
	 * Gets a distance between two touch points.
	 * @param iEvent
	 * @param iWrongLength - length that will be returned if there are fewer than two touch points.
	 * @return a distance between two touch points or <b>iWrongLength</b> if it can't be measured.
	 */
	public static double getPitchLength(MotionEvent iEvent, double iWrongLength) {
		double Length = iWrongLength;
		// Only pointers 0 and 1 are measured, as a straight-line distance: (0,0) and (3,4) give 5.
		if  (iEvent != null && iEvent.getPointerCount() > 1) {
			float X0 = iEvent.getX(0);
			float Y0 = iEvent.getY(0);
			float X1 = iEvent.getX(1);
			float Y1 = iEvent.getY(1);
			float DX = X0 - X1;
			float DY = Y0 - Y1;
			Length = Math.sqrt(DX*DX + DY*DY);
		}
		return Length;
	}
	
	public static int dt2Int(Context iContext, String iDt) {
		int ret = 0;
	    // Sizes are multiplied by the screen density: "12dp" at density 2 gives 24.
	    float density = iContext.getResources().getDisplayMetrics().density;
		// "sp" is also multiplied by density, not by the font scale. Parse errors in the unit
		// branches are not caught; only the plain-number branch, which takes the number as pixels,
		// falls back to 0.
		if (iDt.indexOf("dip") >= 0)
			ret = (int)(density * Float.valueOf(iDt.replace("dip", "")));
		else 
		if (iDt.indexOf("dp") >= 0)
			ret = (int)(density * Float.valueOf(iDt.replace("dp", "")));
		else 
		if (iDt.indexOf("sp") >= 0)
			ret = (int)(density * Float.valueOf(iDt.replace("sp", "")));
		else
			try {ret = Integer.valueOf(iDt);} catch (Exception e) {}
		return ret;
	}

	public static int dt2Int(Context iContext, int iValue) {
	    float density = iContext.getResources().getDisplayMetrics().density;
		return (int)(iValue*density);		
	}
	
	public static int colorToInt(Context iContext, String iColorText) {
		int ret;
		// "@color/name" is looked up by name among the app's color resources. Anything else goes
		// to Color.parseColor, which accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on
		// text it cannot parse.
		if (iColorText.indexOf("@color/") == 0) {
			int id = iContext.getResources().getIdentifier(
					iColorText.replace("@color/", ""), "color", iContext.getPackageName());
			ret = iContext.getResources().getColor(id); 
		} else ret = Color.parseColor(iColorText);
		return ret;
	}
	
	public static void drawGradientRect(Canvas iCanvas, int iX, int iY, int iW, int iH, int iRound, int[] iColors) {
		if (iCanvas == null || iColors == null || iColors.length <= 0) return;
		Paint Pnt = new Paint();
		Pnt.setAntiAlias(true);
		Pnt.setStrokeWidth(1);
		Pnt.setStyle(Paint.Style.FILL_AND_STROKE);
		// Several colors give a vertical gradient from iY to iY+iH with even stops; one color
		// fills solid; a null or empty array draws nothing.
		if (iColors.length > 1) {
			LinearGradient Shader1 = new LinearGradient(iX, iY, iX, (iY + iH), iColors, null, Shader.TileMode.CLAMP);
			Pnt.setShader(Shader1);
		} else Pnt.setColor(iColors[0]);
		RectF Area = new RectF(iX, iY, iX + iW, iY + iH);
		iCanvas.drawRoundRect(Area, iRound, iRound, Pnt);
	}
	
	@SuppressWarnings("deprecation")
	public static void lockScreenOrientation(Activity iActivity) {
		if (iActivity != null) {
			// Rotation tells the normal from the reversed orientation: portrait at ROTATION_180
			// requests reverse portrait, landscape at ROTATION_270 reverse landscape. The SDK
			// check covers the reverse constants, which exist from API 8. Other orientations leave
			// the request unchanged.
			int Rotation = iActivity.getWindowManager().getDefaultDisplay().getRotation();
			int Orientation = iActivity.getResources().getConfiguration().orientation;
			switch (Orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (Rotation == Surface.ROTATION_180 && android.os.Build.VERSION.SDK_INT >= 8)
					iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (Rotation == Surface.ROTATION_270 && android.os.Build.VERSION.SDK_INT >= 8)
					iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
		}
	}

	public static void unlockScreenOrientation(Activity iActivity) {
		// SENSOR lets the sensor choose again; it does not restore any earlier requested
		// orientation.
		if (iActivity != null) iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	public static int[] getGradientColors(int iColor) {
		int Alpha = Color.alpha(iColor);
		float Red = Color.red(iColor);
		float Green = Color.green(iColor);
		float Blue = Color.blue(iColor);
		// The factors are symmetric and brightest in the middle, and alpha is scaled too.
		// argb(255,200,100,50) gives a middle of (178,140,70,35) and ends of (51,40,20,10).
		float[] factors = {0.2f, 0.4f, 0.7f, 0.4f, 0.2f};
		int[] ResultColors = new int[factors.length];
		for (int Ndx = 0; Ndx < factors.length; Ndx++)
			ResultColors[Ndx] = Color.argb((int)(Alpha*factors[Ndx]),
					(int)(factors[Ndx]*Red), (int)(factors[Ndx]*Green), (int)(factors[Ndx]*Blue));
		return ResultColors;
	}
	
	public static void drawButtonBackround(Canvas iCanvas, View iView, Drawable iDrawable, int iGradientColor) {
		int CX = iView.getWidth()/2;
		int CY = iView.getHeight()/2;
		// The rect is the padded inner area minus 4 px, grown to fit the drawable plus 4, centered
		// in the view, with a corner radius of a quarter of the smaller side. A 100x60 view with
		// no padding gives 96x56 at (2,2) with radius 14.
		int W = iView.getWidth() - iView.getPaddingRight() - iView.getPaddingLeft() - 4;
		int H = iView.getHeight() - iView.getPaddingBottom() - iView.getPaddingTop() - 4;
		if (iDrawable != null) {
			W = Math.max(iDrawable.getIntrinsicWidth() + 4, W);
			H = Math.max(iDrawable.getIntrinsicHeight() + 4, H);
		}
		drawGradientRect(iCanvas, CX - W/2, CY - H/2, W, H, Math.min(W, H)/4, getGradientColors(iGradientColor));
	}

	public static int scaleColor(float iFactor, int iColor) {
		// Alpha is kept and RGB is multiplied and truncated: 0.5 on (200,100,50) gives
		// (100,50,25).
		return Color.argb(Color.alpha(iColor), (int)(iFactor*Color.red(iColor)),
				(int)(iFactor*Color.green(iColor)), (int)(iFactor*Color.blue(iColor)));
	}

	public static int alphaColor(int iAlpha, int iColor) {
		return Color.argb(iAlpha,Color.red(iColor),Color.green(iColor),Color.blue(iColor));
	}
	
	public static int strToInt(String iValue, int iDefValue) {
		int Result;
		try {
			// Null and non-numeric text such as "12a" both throw NumberFormatException here, so
			// they return iDefValue.
			Result = Integer.parseInt(iValue);
		} catch (NumberFormatException e) { Result = iDefValue; }
		return Result;
	}
	
	public static int convertDpToPixels(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // The cast truncates: 1.5 dp at density 1.5 gives 2.25, which becomes 2.
	    int px = (int)(dp * metrics.density);       
	    return px;
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / metrics.density;
	    return dp;
	}

	/**
	 * An instance method, unlike the rest of the class. Decoded resources can be immutable, so a
	 * mutable copy is drawn on. getConfig can be null for some decoded formats, in which case
	 * ARGB_8888 is used.
	 */
	public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
		Config bitmapConfig = bitmap.getConfig();
		if  (bitmapConfig == null) bitmapConfig = Bitmap.Config.ARGB_8888;
		bitmap = bitmap.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(61, 61, 61));
		// Text size is 14 times the density, truncated to whole pixels.
		paint.setTextSize((int) (14 * scale));
		paint.setShadowLayer(ShadowRadius, 1, 1, Color.WHITE);
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		// The text is centered by its ink box: a 100x50 bitmap with 40x10 text puts x at 30 and
		// the baseline at 30.
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = (bitmap.getHeight() + bounds.height()) / 2;
		canvas.drawText(gText, x, y, paint);
		return bitmap;
	}
	
	public static boolean isEmpty(String iString) {
		return iString == null || iString.isEmpty();
	}
	
	public static boolean isEmpty(Object[] iArray) {
		return iArray == null || iArray.length <= 0;
	}
	
	public static boolean isEmpty(List<?> iList) {
		return iList == null || iList.isEmpty();
	}
	
	public static String[] stringToStrings(String iString, String iSeparator) {
		if (iString != null) {
			List<String> Strings = new ArrayList<>();
			// String.split takes a regular expression, so separators such as "|" or "." must be
			// escaped. Items are trimmed and empty ones dropped: "a, ,b" with "," gives {"a","b"}.
			// Null input gives an empty array.
			for (String S : iString.split(iSeparator)) {
				String Item = S.trim();
				if (!isEmpty(Item)) Strings.add(Item);
			}
			return stringsToStrings(Strings);
		}
		return new String[0];
	}
	
	public static boolean stringToStrings(String iString, String iSeparator, List<String> ioList) {
		// ioList is cleared and refilled; the result is true when it ends up non-empty.
		return stringsToStrings(stringToStrings(iString, iSeparator), ioList);
	}
	
	public static String stringsToString(String[] iStrings, String iSeparator, int iNewLineMultiplicity) {
		String Result;
		StringBuilder SB = new StringBuilder();
		// The separator is added after every kept item, the last one included. Line breaks count
		// positions in the full array, empty items included: {"a","b","c"} with "," and 2 gives
		// "a,b,\nc,".
		for (int Ndx = 0; Ndx < iStrings.length; Ndx++) {
			String Item = iStrings[Ndx].trim();
			if (!isEmpty(Item)) {
				SB.append(Item);
				if (!isEmpty(iSeparator)) SB.append(iSeparator);
				if (iNewLineMultiplicity > 0	&& (Ndx + 1) % iNewLineMultiplicity == 0) 
					SB.append("\n");
			}
		}
		Result = SB.toString();
		return Result;
	}
	
	public static String stringsToString(List<String> iStrings, String iSeparator, int iNewLineMultiplicity) {
		return stringsToString(stringsToStrings(iStrings), iSeparator, iNewLineMultiplicity);
	}
	
	public static boolean stringsToStrings(String[] iStrings, List<String> ioStrings) {
		boolean Result = false;
		if (ioStrings != null) {
			// The list is cleared even when iStrings is empty. Items are not trimmed; only null
			// and "" are skipped. A null ioStrings returns false.
			ioStrings.clear();
			if (!isEmpty(iStrings))
				for (String Item : iStrings)
					if (!isEmpty(Item)) ioStrings.add(Item);		
			Result = !ioStrings.isEmpty();
		}
		return Result;
	}
	
	public static String[] stringsToStrings(List<String> iStrings) {
		String[] Result;
		if (!isEmpty(iStrings)) {
			// Copies in order; a null or empty list gives a zero-length array, never null.
			Result = new String[iStrings.size()];
			for (int Ndx = 0; Ndx < iStrings.size(); Ndx++)
				Result[Ndx] = iStrings.get(Ndx);
		} else
			Result = new String[0];
		return Result;
	}
	
	public static int find(String[] iList, String iFindText) {
		// Matching ignores case and the first match wins; -1 when there is none or either input is
		// missing.
		if (!isEmpty(iList) && iFindText != null) 
			for (int Ndx = 0; Ndx < iList.length; Ndx++)
				if (iList[Ndx].equalsIgnoreCase(iFindText))
					return Ndx;
		return -1;
	}
	
	public static int find(List<String> iList, String iFindText) {
		return find(stringsToStrings(iList), iFindText);
	}
	
	public static void showKeyboard(Context iContext, View v) {
	    InputMethodManager imm = (InputMethodManager) iContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_IMPLICIT asks for the keyboard without forcing it; the view should be able to take
	    // input focus.
	    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void hideKeyboard(Context iContext, View v) {
		InputMethodManager imm = (InputMethodManager) iContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);        
	}
	
	public static void showView(final Context iContext, final View iView, final AnimationStyle iAnimationStyle,
			final int iDuration, final int iVisibilityMode) {
		// Same as below with no end callback.
		showView(iContext, iView, iAnimationStyle, iDuration, iVisibilityMode, null);
	}
	
	public static void showView(final Context iContext, final View iView, final AnimationStyle iAnimationStyle,
			final int iDuration, final int iVisibilityMode, final EndAnimationListener iOnAnimationEndListener) {
	    // Acts only when the visibility actually changes. The animation is attached with
	    // setAnimation, not started, and the visibility is set right after. When it ends, the
	    // caller's listener runs first and then the animation is removed from the view.
	    if  (iView != null && iView.getVisibility() != iVisibilityMode) {
			viewAnimation(iContext, iView, iAnimationStyle, iDuration, false,
					new EndAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							if  (iOnAnimationEndListener != null)
								iOnAnimationEndListener.onAnimationEnd(animation);
							iView.setAnimation(null);
						}
			});
			iView.setVisibility(iVisibilityMode);
	    }
	}
	
	public static Animation viewAnimation(Context iContext, View iView, AnimationStyle iAnimationStyle,
			final int iDuration,	boolean iShowAnimation, Animation.AnimationListener iListener) {
		Animation ResultAnimation = null;
		if (iContext != null && iView != null) {
			// Starts at fade_out, which is also the switch default; the != 0 check below then
			// guards the load.
			int AnimationId = R.anim.fade_out;
			switch (iAnimationStyle) {
			case ARRIVE_LEFT: AnimationId = R.anim.arrive_left; break;
			case ARRIVE_UP: AnimationId = R.anim.arrive_up; break;
			case ARRIVE_RIGHT: AnimationId = R.anim.arrive_right; break;
			case ARRIVE_DOWN: AnimationId = R.anim.arrive_down; break;
			case ARRIVE_LEFT_FADE_IN: AnimationId = R.anim.arrive_left_fade_in; break;
			case ARRIVE_UP_FADE_IN: AnimationId = R.anim.arrive_up_fade_in; break;
			case ARRIVE_RIGHT_FADE_IN: AnimationId = R.anim.arrive_right_fade_in; break;
			case ARRIVE_DOWN_FADE_IN: AnimationId = R.anim.arrive_down_fade_in; break;
			case FADE_IN: AnimationId = R.anim.fade_in; break;
			case FADE_OUT: AnimationId = R.anim.fade_out; break;
			case HIDE_LEFT: AnimationId = R.anim.hide_left; break;
			case HIDE_UP: AnimationId = R.anim.hide_up; break;
			case HIDE_RIGHT: AnimationId = R.anim.hide_right; break;
			case HIDE_DOWN: AnimationId = R.anim.hide_down; break;
			case SHIFT_UP: AnimationId = R.anim.shift_up; break;
			case SHIFT_DOWN: AnimationId = R.anim.shift_down; break;
			case SLIDE_LEFT: AnimationId = R.anim.slide_left; break;
			case SLIDE_UP: AnimationId = R.anim.slide_up; break;
			case SLIDE_RIGHT: AnimationId = R.anim.slide_right; break;
			case SLIDE_DOWN: AnimationId = R.anim.slide_down; break;
			case SLIDE_LEFT_FADE_IN: AnimationId = R.anim.slide_left_fade_in; break;
			case SLIDE_LEFT_FADE_OUT: AnimationId = R.anim.slide_left_fade_out; break;
			case SLIDE_UP_FADE_IN: AnimationId = R.anim.slide_up_fade_in; break;
			case SLIDE_UP_FADE_OUT: AnimationId = R.anim.slide_up_fade_out; break;
			case SLIDE_RIGHT_FADE_IN: AnimationId = R.anim.slide_right_fade_in; break;
			case SLIDE_RIGHT_FADE_OUT: AnimationId = R.anim.slide_right_fade_out; break;
			case SLIDE_DOWN_FADE_IN: AnimationId = R.anim.slide_down_fade_in; break;
			case SLIDE_DOWN_FADE_OUT: AnimationId = R.anim.slide_down_fade_out; break;
			default: AnimationId = R.anim.fade_out; break;
			}
			if (AnimationId != 0) {
				ResultAnimation = AnimationUtils.loadAnimation(iContext, AnimationId);
				if  (ResultAnimation != null) {
					ResultAnimation.setAnimationListener(iListener);
					// The duration set here replaces the one in the resource, and iListener
					// replaces any listener the animation had.
					ResultAnimation.setDuration(iDuration);
					iView.setAnimation(ResultAnimation);
					// Started at once only when iShowAnimation is true; otherwise it stays
					// attached to the view.
					if  (iShowAnimation)
						iView.startAnimation(ResultAnimation);
				}
			}
		}
		return ResultAnimation;
	}
	
	public static Drawable createBackgroundDrawable(int iBkColor, int iFaceColor, int iOffset) {
		// Each call wraps a new ColorRoundRectShape, built from the two colors, iOffset and the
		// fixed values 2 and 8f, in a new ShapeDrawable.
		return new ShapeDrawable(new ColorRoundRectShape(iBkColor, iFaceColor, iOffset, 2, 8f));
	}
	
	public static Drawable createLinesDrawable(int iColor) {
		return new ShapeDrawable(new ColorLineShape(iColor, 1, 1));
	}
	
	public static void drawCropRect(Context iContext, Canvas iCanvas,
			Rect iBoundsRect, Rect iCropRect, int iColor, float iRadiusDp, boolean iDrawCornersFlag) {
		// Both rects are put in order in place, so the caller's objects are changed.
		correctRect(iBoundsRect);
		correctRect(iCropRect);
		// Radius in pixels, handle side twice that, and Offset the handle side plus 4 dp: 8 dp at
		// density 2 gives 16, 32 and 40.
		int Radius = convertDpToPixels(iRadiusDp, iContext);
		float BigRadius = Math.min(iCropRect.right - iCropRect.left,
								   iCropRect.bottom - iCropRect.top)/5f; 
		int RectSide = Radius*2;
		int Offset = RectSide + convertDpToPixels(4f, iContext); // 4dp
		boolean EqualFlag = isEqual(iBoundsRect, iCropRect);
		Paint Pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		Pnt.setStyle(Paint.Style.FILL_AND_STROKE);
		Pnt.setStrokeWidth(1);
		Pnt.setColor(iColor);
		Pnt.setPathEffect(null);
		Pnt.setAntiAlias(true);
		Rect[] ResizeAreas = getCropRectResizeAreas(iContext, iCropRect, iRadiusDp);
		int ndx = 0;
		// Filled handles: all eight when iDrawCornersFlag is set, otherwise only the odd indices,
		// which are the edge midpoints.
		for (Rect Rt : ResizeAreas) {
			if  (iDrawCornersFlag || ndx % 2 != 0)
				iCanvas.drawRect(Rt, Pnt);
			ndx++;
		} 
		Pnt.setStyle(Paint.Style.STROKE);
		Pnt.setStrokeWidth(2);
		// The center circle, with radius one fifth of the smaller crop side, is drawn only when
		// the crop differs from the bounds; hitTestCropRect treats the same circle as the move
		// target.
		if  (!EqualFlag) {
			iCanvas.drawCircle((iCropRect.left + iCropRect.right)/2,
					(iCropRect.top + iCropRect.bottom)/2, BigRadius, Pnt);
		}
		Pnt.setStrokeWidth(1);
		// Each edge is drawn dashed in two pieces, leaving a gap of Offset around the midpoint
		// handle and skipping i px at each corner. Top edge 0..200 with Offset 40 and corners on
		// gives 40..80 and 120..160.
		PathEffect DashPath = new DashPathEffect(new float[]{2, 6}, 0);
		Pnt.setPathEffect(DashPath);
		int i = (iDrawCornersFlag)? Offset : 2;
		iCanvas.drawLine(iCropRect.left + i, iCropRect.top, 
				(iCropRect.left + iCropRect.right - Offset)/2, iCropRect.top, Pnt);
		iCanvas.drawLine((iCropRect.left + iCropRect.right + Offset)/2, iCropRect.top,
				iCropRect.right - i, iCropRect.top, Pnt);
		iCanvas.drawLine(iCropRect.right, iCropRect.top + i,
				iCropRect.right, (iCropRect.top + iCropRect.bottom - Offset)/2, Pnt);
		iCanvas.drawLine(iCropRect.right, (iCropRect.top + iCropRect.bottom + Offset)/2,
				iCropRect.right, iCropRect.bottom - i, Pnt);
		iCanvas.drawLine(iCropRect.right - i, iCropRect.bottom,
				(iCropRect.left + iCropRect.right + Offset)/2, iCropRect.bottom, Pnt);
		iCanvas.drawLine((iCropRect.left + iCropRect.right - Offset)/2, iCropRect.bottom,
				iCropRect.left + i, iCropRect.bottom, Pnt);
		iCanvas.drawLine(iCropRect.left, iCropRect.bottom - i,
				iCropRect.left, (iCropRect.top + iCropRect.bottom + Offset)/2, Pnt);
		iCanvas.drawLine(iCropRect.left, (iCropRect.top + iCropRect.bottom - Offset)/2,
				iCropRect.left, iCropRect.top+i, Pnt);	
		// The bounds outline is drawn dashed only when it differs from the crop.
		if  (!EqualFlag) {
			Pnt.setStrokeWidth(1);
			iCanvas.drawRect(iBoundsRect, Pnt);
		}		
		Pnt.setPathEffect(null);
	}
	
	public static Rect[] getCropRectResizeAreas(Context iContext, Rect iCropRect, float iRadiusDp) {
		// The crop rect is put in order in place before the areas are built.
		correctRect(iCropRect);
		int Radius = convertDpToPixels(iRadiusDp, iContext);
		int RectSide = Radius*2;
		// Order runs clockwise from the top-left: 0 top-left, 1 top middle, 2 top-right, 3 right
		// middle, 4 bottom-right, 5 bottom middle, 6 bottom-left, 7 left middle. Right and bottom
		// handles are moved in by 1 px. hitTestCropRect returns these indices.
		Rect[] ResizeAreas = {
				new Rect(	iCropRect.left,	iCropRect.top,		iCropRect.left + RectSide,	iCropRect.top + RectSide),
				new Rect(	(iCropRect.left + iCropRect.right - RectSide)/2,  iCropRect.top,
							(iCropRect.left + iCropRect.right + RectSide)/2,  iCropRect.top  + RectSide),
				new Rect(	iCropRect.right - RectSide- 1,	iCropRect.top,
													iCropRect.right - 1,	  iCropRect.top    + RectSide),
				new Rect(	iCropRect.right - RectSide- 1,	(iCropRect.top  + iCropRect.bottom - RectSide)/2,
													iCropRect.right - 1,	  (iCropRect.top  + iCropRect.bottom + RectSide)/2),
				new Rect(	iCropRect.right - RectSide- 1,	iCropRect.bottom - RectSide - 1,
													iCropRect.right - 1,	  iCropRect.bottom - 1),
				new Rect(	(iCropRect.left + iCropRect.right - RectSide)/2,  iCropRect.bottom - RectSide - 1,
							(iCropRect.left + iCropRect.right + RectSide)/2,  iCropRect.bottom - 1),
				new Rect(	iCropRect.left,				iCropRect.bottom - RectSide- 1,
							iCropRect.left + RectSide,  iCropRect.bottom- 1),
				new Rect(	iCropRect.left,				(iCropRect.top  + iCropRect.bottom - RectSide)/2,	
							iCropRect.left + RectSide,	(iCropRect.top  + iCropRect.bottom + RectSide)/2)};	
		return ResizeAreas;
	}
	
	public static boolean hitTestRectCenter(int iX, int iY, Rect iRect, float iHitRadius) {
		// The test is a circle around the rect's center, not the rect's area, with a 1e-05
		// tolerance.
		float cX = (iRect.left + iRect.right)/2f;
		float cY = (iRect.top  + iRect.bottom)/2f;
		float dX = iX - cX;
		float dY = iY - cY;
		float radius = (float)Math.sqrt(dX*dX + dY*dY);
		return radius <= (iHitRadius + 1e-05);
	}

	public static int hitTestCropRect(int iX, int iY, Context iContext, Rect iBoundsRect,
			Rect iCropRect, float iRadiusDp, boolean iDrawCornersFlag) {
		boolean EqualFlag = isEqual(iBoundsRect, iCropRect);
		Rect[] ResizeAreas = getCropRectResizeAreas(iContext, iCropRect, iRadiusDp);
		// Handles are tested in index order and the first hit wins where circles overlap; without
		// corners only odd indices are tested.
		for (int ndx = 0; ndx < ResizeAreas.length; ndx++) {
			if  (iDrawCornersFlag || ndx % 2 != 0) {
				Rect Rt = ResizeAreas[ndx];
				// The hit radius is the larger of the handle side and 20 dp: a 32 px handle at
				// density 2 gets 40 px.
				float hitRadius = Math.max(Math.min(Rt.right - Rt.left, Rt.bottom - Rt.top), convertDpToPixels(20f, iContext));
				if  (hitTestRectCenter(iX, iY, Rt, hitRadius))
					return ndx;
			}
		}
		// Tested after the handles, so handles take priority. A hit on the center circle returns 8
		// (the array length); no hit returns -1.
		if  (!EqualFlag && hitTestRectCenter(iX, iY, iCropRect,
			 Math.min(iCropRect.right - iCropRect.left, iCropRect.bottom - iCropRect.top)/5f))
			return ResizeAreas.length;
		return -1;
	}

	public static boolean isEqual(Rect iRect1, Rect iRect2) {
		return iRect1.left   == iRect2.left &&
			   iRect1.top	 == iRect2.top &&
			   iRect1.right  == iRect2.right &&
			   iRect1.bottom == iRect2.bottom;
	}
	
	public static Rect correctRect(Rect ioRect) {
		// Fixed in place; the same object is returned so calls can be chained.
		correctRectLeftRight(ioRect);
		correctRectTopBottom(ioRect);
		return ioRect;
	}
	
	public static RectF correctRect(RectF ioRect) {
		correctRectLeftRight(ioRect);
		correctRectTopBottom(ioRect);
		return ioRect;
	}
	
	public static boolean correctRectLeftRight(Rect ioRect) {
		boolean Result = false;
		if (ioRect.left > ioRect.right) {
			int aux = ioRect.left; ioRect.left = ioRect.right; ioRect.right = aux;
			Result = true;
		}
		return Result;
	}
	
	public static boolean correctRectLeftRight(RectF ioRect) {
		boolean Result = false;
		// Swaps only when left exceeds right by more than CompEps, so nearly equal edges are left
		// as they are.
		if (ioRect.left > (ioRect.right + CompEps)) {
			float aux = ioRect.left; ioRect.left = ioRect.right; ioRect.right = aux;
			Result = true;
		}
		return Result;
	}

	public static boolean correctRectTopBottom(Rect ioRect) {
		boolean Result = false;
		if (ioRect.top > ioRect.bottom) {
			int aux = ioRect.top; ioRect.top = ioRect.bottom; ioRect.bottom = aux;
			Result = true;
		}
		return Result;
	}

	public static boolean correctRectTopBottom(RectF ioRect) {
		boolean Result = false;
		// Same CompEps tolerance as for left and right.
		if (ioRect.top > (ioRect.bottom + CompEps)) {
			float aux = ioRect.top; ioRect.top = ioRect.bottom; ioRect.bottom = aux;
			Result = true;
		}
		return Result;
	}

	public static void adjustRect(final Rect iBoundsRect, Rect iCropRect) {
		// The crop is moved, never resized. Bounds 0..100 and crop 90..130 shift by -30 to
		// 60..100. If the crop is wider than the bounds, the later right and bottom checks win, so
		// it lines up with the right or bottom edge.
		if  (iCropRect.left < iBoundsRect.left)
			iCropRect.offset(iBoundsRect.left - iCropRect.left, 0);
		if  (iCropRect.right > iBoundsRect.right)
			iCropRect.offset(iBoundsRect.right - iCropRect.right, 0);
		if  (iCropRect.top < iBoundsRect.top)
			iCropRect.offset(0, iBoundsRect.top - iCropRect.top);
		if  (iCropRect.bottom > iBoundsRect.bottom)
			iCropRect.offset(0, iBoundsRect.bottom - iCropRect.bottom);
	}
	
	public static boolean checkDirectory(File iDir) {
		boolean Result = false;
		// True only for an existing, writable directory.
		if  (iDir != null && iDir.exists() &&
			 iDir.isDirectory() && iDir.canWrite()) Result = true;
		return Result;
	}
	
	public static boolean clearDirectory(File iDir) {
		boolean Result = false;
		if  (checkDirectory(iDir)) {
			// Subdirectories are cleared recursively and then deleted. The first failure returns
			// false and leaves earlier deletions in place. Success also needs the directory
			// listing to be empty afterwards.
			for (File f : iDir.listFiles()) {
				if  (f.isDirectory() && !clearDirectory(f) ||
					 !f.delete()) return Result;
			}
			Result = iDir.listFiles().length == 0;
		}
		return Result;
	}
	
	public static boolean deleteDirectory(File iDir) {
		boolean Result = false;
		// The directory itself is deleted only after its contents are gone, since a non-empty
		// directory cannot be deleted.
		if  (checkDirectory(iDir) && clearDirectory(iDir)) {
			Result = iDir.delete();
		}
		return Result;
	}
	
	public static boolean checkFileName(String iFileName) {
		boolean Result = false;
		// Empty names and names with any character from ILLEGAL_CHARACTERS return false: "a:b"
		// fails, "photo.jpg" passes.
		if  (iFileName.length() > 0) {
			for (char c : ILLEGAL_CHARACTERS) {
				int n = iFileName.length();
				for (int i = 0; i < n; i++) if  (iFileName.charAt(i) == c) return Result;
			}
			Result = true;
		}
		return Result;
	}
	
	public static String getCorrectPath(String iPath) {
		// Walks up to the nearest existing directory by cutting off the last part:
		// "/sd/pics/x.jpg" with /sd/pics present gives "/sd/pics". Null or empty gives "", and so
		// does a path whose only separator is the leading one, because the recursion reaches "".
		String path = (iPath != null)? iPath : "";
		if  (path.length() <= 0) return "";
		File dir = new File(path);
		if  (dir.exists() && dir.isDirectory()) return path;
		int ndx = path.lastIndexOf(File.separator);
		return (ndx >= 0)? getCorrectPath(path.substring(0, ndx)) : "";
	}
	
	public static boolean copyfile(File iSrc, File ioDst) {
		boolean Result = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(iSrc);
			// FileOutputStream creates or truncates ioDst, and data is copied in 1 KB chunks. The
			// result is true only if every read, write and close succeeds; errors are ignored and
			// leave false. The finally block closes both streams again, which has no effect on
			// streams already closed.
			out = new FileOutputStream(ioDst);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
			in.close();
			out.close();
			Result = true;
		} catch (FileNotFoundException e) { 
		} catch(IOException e){
		} finally {
			closeStream(in);
			closeStream(out);
		}
		return Result;
	}
	
	private static void closeStream(Closeable iStream) {
		// Null streams are skipped and close errors are ignored.
		if (iStream != null) try { iStream.close(); } catch (IOException e) {}
	}
	
	public static String extractFileExtension(String iFilePath) {
		String Result = "";
		try {
			if  (iFilePath != null && iFilePath.length() > 0) {
				// Text after the last dot: "archive.tar.gz" gives "gz"; no dot gives "".
				int ndx = iFilePath.lastIndexOf('.');
				if  (ndx >= 0) return iFilePath.substring(ndx + 1);
			}
		} catch (Exception e) { Result = ""; }
		return Result;
	}
	
	public static String extractFileName(String iFilePath) {
		String Result = iFilePath;
		try {
			if  (iFilePath != null && iFilePath.length() > 0) {
				// Only the last dot part is removed: "archive.tar.gz" gives "archive.tar". Null,
				// empty or dot-free input is returned unchanged.
				int ndx = iFilePath.lastIndexOf('.');
				if  (ndx >= 0) Result = iFilePath.substring(0 ,ndx);
			}
		} catch (Exception e) {}
		return Result;
	}
	
	public static String removeExcessLastSeparators(String iPath) {
		String path = iPath;
		// Strips separators from the end one at a time: "/a/b//" gives "/a/b" and "/" gives "".
		for (int ndx = path.lastIndexOf(File.separator);
			 ndx >= 0 && ndx == path.length() - 1;
			 ndx = path.lastIndexOf(File.separator)) path = path.substring(0, ndx);
		return path;
	}

	public static void hideKeyboard(Context iContext) { 
		InputMethodManager imm = (InputMethodManager) iContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// An Activity is handled through its decor view's window token. Any other context uses
		// toggleSoftInput, which shows the keyboard if it is hidden and hides it if it is shown.
		if (iContext instanceof Activity)
			hideKeyboard(iContext, ((Activity)iContext).getWindow().getDecorView());
		else
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
	
	public static int getResourseIdByName(String packageName, String className, String name) {
		int id = 0;
		Class[] classes;
		Class<?> desireClass = null;
		try {
			// Reflects on the nested classes of packageName + ".R", whose names look like
			// "pkg.R$drawable"; the part after '$' is compared with className, and the named field
			// is read as a static int. ("com.app", "drawable", "icon") reads R.drawable.icon. The
			// result is 0 when nothing matches; the listed exceptions go to
			// ExHelper.processException.
			classes = Class.forName(packageName + ".R").getClasses();
			for (int i = 0; i < classes.length; i++) {
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}
			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);
		} catch (ClassNotFoundException e) {
			ExHelper.processException(e);
		} catch (IllegalArgumentException e) {
			ExHelper.processException(e);
		} catch (SecurityException e) {
			ExHelper.processException(e);
		} catch (IllegalAccessException e) {
			ExHelper.processException(e);
		} catch (NoSuchFieldException e) {
			ExHelper.processException(e);
		}
		return id;
	}
	
	public static Drawable getTextBkDrawable(int iTextBkColor) {
		// The edges use half the color's alpha (alpha 200 gives 100) and the middle uses the full
		// color, across a left-to-right gradient.
		int a = (int)(0.5f*Color.alpha(iTextBkColor));
		int r = Color.red(iTextBkColor);
		int g = Color.green(iTextBkColor);
		int b = Color.blue(iTextBkColor);
		
		// Colors gradient
		GradientDrawable result = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { Color.argb(a, r, g, b), iTextBkColor, Color.argb(a, r, g, b),});
		result.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		result.setShape(GradientDrawable.RECTANGLE);
		return result;
	}
	
	public static Drawable getBlendDrawable(Resources iResources, int iDrawableId, Paint iFilterPaint) {
		Drawable blendDrawable;
		// Id 0 gives null; any other id is resolved and passed to the Drawable overload.
		if (iDrawableId != 0) {
			Drawable drawable = iResources.getDrawable(iDrawableId);
			blendDrawable = getBlendDrawable(iResources, drawable, iFilterPaint);
		} else
			blendDrawable = null;
		return blendDrawable;
	}
	
	public static Drawable getBlendDrawable(Resources iResources, Drawable iDrawable, Paint iFilterPaint) {
		Drawable blendDrawable;
		if (iDrawable != null) {
			Bitmap bmp;
			boolean recycleFlag = false;
			// Like drawBlendDrawable, but non-bitmap drawables are drawn at their minimum size
			// rather than their intrinsic size, and a zero size returns null. The temporary bitmap
			// is recycled once the blended copy exists.
			if (iDrawable instanceof BitmapDrawable)
				bmp = ((BitmapDrawable)iDrawable).getBitmap();
			else {
				int w = iDrawable.getMinimumWidth();
				int h = iDrawable.getMinimumHeight();
				if (w <= 0 || h <= 0) return null;
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				recycleFlag = true;
				Canvas cnv = new Canvas(bmp);
				cnv.drawColor(Color.TRANSPARENT);
				Rect oldBounds = iDrawable.copyBounds();
				iDrawable.setBounds(0, 0, w, h);
				iDrawable.draw(cnv);
				iDrawable.setBounds(oldBounds);
			}
			blendDrawable = getBlendDrawable(iResources, bmp, iFilterPaint);
			if (recycleFlag) bmp.recycle();
		} else
			blendDrawable = null; 
		return blendDrawable;
	}
	
	public static Drawable getBlendDrawable(Resources iResources, Bitmap iBitmap, Paint iFilterPaint) {
		Drawable drawable;
		if (iBitmap != null) {
			// A new bitmap of the same size receives the filtered copy, and the source is left
			// unchanged. RIGHT and BOTTOM make drawBitmap place the top-left exactly at (0,0), so
			// the copy fills it.
			Bitmap resultBitmap = Bitmap.createBitmap(
				iBitmap.getWidth(), iBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cnv = new Canvas(resultBitmap);
			drawBlendBitmap(cnv, iBitmap, 0, 0, Paint.Align.RIGHT, VertAlign.BOTTOM, iFilterPaint);
			drawable = new BitmapDrawable(iResources, resultBitmap);
		} else drawable = null;
		return drawable;
	}
	
	public static Paint getGrayscalePaint() { 
		Paint bmpPaint = new Paint();
		ColorMatrix cm = new ColorMatrix(); 
		// Saturation 0 turns each pixel into a weighted gray and keeps alpha.
		cm.setSaturation(0);  
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		bmpPaint.setColorFilter(f);
		return bmpPaint;
	}
	
	public static Bitmap getGrayscaleBitmap(Bitmap bmpOriginal) {
	   Bitmap bitmap;
	   try {
		   int width = bmpOriginal.getWidth();
		   int height = bmpOriginal.getHeight();
		   // RGB_565 has no alpha and new pixels start black, so transparent areas of the source
		   // come out black. Any exception, a null source included, returns null.
		   bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		   Canvas c = new Canvas(bitmap);
		   c.drawBitmap(bmpOriginal, 0, 0, getGrayscalePaint());
	   } catch (Exception e) { bitmap = null; } 
	   return bitmap;
	}
	
	public static BitmapDrawable getBitmapDrawable(Context iContext, int iDrawableId) {
		return getBitmapDrawable(iContext.getResources(), iDrawableId);
	}
	
	public static BitmapDrawable getBitmapDrawable(Resources iResources, int iDrawableId) {
		// The resource is decoded again on each call; nothing is cached.
		BitmapDrawable drawable = new BitmapDrawable(
				iResources,
				BitmapFactory.decodeResource(iResources, iDrawableId));
		return drawable;
	}
	
	public static int getImageWidth(Bitmap iImage) {
		return (iImage != null)? iImage.getWidth() : 0; 
	}
	
	public static int getImageHeight(Bitmap iImage) {
		return (iImage != null)? iImage.getHeight() : 0; 
	}
	
	public static int getImageWidth(Drawable iImage) {
		// A BitmapDrawable reports its bitmap's pixel size, which can differ from its
		// density-scaled intrinsic size; other drawables report their intrinsic size, and null
		// gives 0.
		return iImage != null? 
			(iImage instanceof BitmapDrawable)? ((BitmapDrawable)iImage).getBitmap().getWidth() :
												iImage.getIntrinsicWidth() : 0;
	}
	
	public static int getImageHeight(Drawable iImage) {
		return iImage != null? 
			(iImage instanceof BitmapDrawable)? ((BitmapDrawable)iImage).getBitmap().getHeight() :
												iImage.getIntrinsicHeight() : 0;
	}
	
	public static void recycleBitmap(Bitmap iBitmap) {
		if  (iBitmap != null) iBitmap.recycle();
	}
	
	public static Paint getFilterPaint(int iBlendColor) {
		// Each call returns a new Paint carrying the filter from getBlendFilter.
		Paint filterPaint = new Paint();
		filterPaint.setColorFilter(getBlendFilter(iBlendColor));
		return filterPaint;
	}
}
