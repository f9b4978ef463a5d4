/*
 * Static Android utilities used across the app: canvas drawing of bitmaps, drawables, text, rulers
 * and crop-rectangle handles; colour filters and bitmap conversions; dialogs, toasts, keyboard and
 * view helpers; string, path and file helpers; and executor shutdown. Several drawing helpers
 * funnel into drawBitmap, which turns an anchor point plus Align and VertAlign into a destination
 * rectangle. The crop helpers share getCropRectResizeAreas, so drawing and hit testing use the
 * same handle squares. Shared static state is the wake lock, the emulator flag computed once at
 * class load, and tunables such as CompEps and ShadowRadius that the comparison and shadow code
 * read. The wake lock must be created by initWakeLock, directly or through the Context overloads,
 * before the no-argument start and stop calls do anything.
 */
package ua.taltetec.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import ua.taltetec.common.ExHelper;

// ===========================================================================
// Helper functions...
// ===========================================================================
public class Helpers
{
  /**
   * Vertical placement relative to an anchor y, and its meaning depends on the caller. In
   * drawBitmap, TOP puts the image above the anchor and BOTTOM puts it below. In drawText and
   * drawTextNew, TOP puts the text's top edge at the anchor and BOTTOM puts its bottom edge there.
   */
  public enum VertAlign
  {
    TOP,
    CENTER,
    BOTTOM
  }

  /**
   * Tag given to the one wake lock that initWakeLock creates.
   */
  private static final String WAKE_LOCK_TAG = "HelpersWakeLock";

  /**
   * Each value selects one anim resource with a matching name in viewAnimation. A new value needs
   * a matching case there, or it falls to the fade_out default.
   */
  public enum AnimationStyle
  {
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
    SLIDE_DOWN_FADE_OUT
  }

  /**
   * Frame aspect-ratio modes. Declaration order is also the index into Coefficients, and each
   * nativeInt equals that order, so the constants, the array and convert(int) must be edited
   * together to stay in step.
   */
  public enum ERatioMode
  {
    RM_Free(0),
    RM_Square(1),
    RM_Web(2),
    RM_Tele(3),
    RM_Academy(4),
    RM_Flat(5),
    RM_Tele_HD(6),
    
    RM_Wide(7),
    RM_Cinema(8),
    RM_Panavision(9);
    
    final int nativeInt;
    /**
     * Width-to-height ratios indexed by ordinal. RM_Free has 0 for no fixed ratio, RM_Web is 11:9,
     * RM_Tele 4:3, RM_Academy 3:2, RM_Flat 16:10 and RM_Tele_HD 16:9, as the labels in
     * convert(float) show. The last three are n:1 ratios.
     */
    public final static float[] Coefficients = {0, 1, 1.2222222f, 1.3333334f, 1.5f, 1.6f, 1.7777778f, 1.85f, 2.39f, 2.75f};

    private ERatioMode(int avalue)
    {
      nativeInt = avalue;
    }

    /**
     * Looks the value up by ordinal, so a null mode throws NullPointerException.
     */
    public static float getCoefficient(ERatioMode aRatioMode)
    {
      return Coefficients[aRatioMode.ordinal()];
    }

    /**
     * Maps a stored integer code back to a mode. Any value outside 0..9, negatives included, gives
     * RM_Free.
     */
    public static ERatioMode convert(int value)
    {
      switch(value)
      {
        case 0: return RM_Free;
        case 1: return RM_Square;
        case 2: return RM_Web;
        case 3: return RM_Tele;
        case 4: return RM_Academy;
        case 5: return RM_Flat;
        case 6: return RM_Tele_HD;
        case 7: return RM_Wide;
        case 8: return RM_Cinema;
        case 9: return RM_Panavision;
        default: return RM_Free;
      }
    }

    /**
     * Formats a ratio for display by testing bands of ±0.03 around each coefficient, widened by
     * CompEps inside checkRange, starting from the widest ratio; no two bands overlap. A ratio
     * equal to the coefficient within CompEps prints the canonical label, while a nearby one keeps
     * the numerator and recomputes the denominator. Example: 1.78 falls in 1.7478..1.8078 and
     * differs from 1.7777778 by more than CompEps, so it prints 16:8.99 (16/1.78).
     */
    public static String convert(float ratio)
    {
      if (checkRange(getCoefficient(RM_Panavision) - 0.03f, ratio, getCoefficient(RM_Panavision) + 0.03f))
        return String.format("%.2f:1", ratio);

      if (checkRange(getCoefficient(RM_Cinema) - 0.03f, ratio, getCoefficient(RM_Cinema) + 0.03f))
        return String.format("%.2f:1", ratio);
      
      if (checkRange(getCoefficient(RM_Wide) - 0.03f, ratio, getCoefficient(RM_Wide) + 0.03f))
        return String.format("%.2f:1", ratio);

      if (checkRange(getCoefficient(RM_Tele_HD) - 0.03f, ratio, getCoefficient(RM_Tele_HD) + 0.03f))
        return compareValues(getCoefficient(RM_Tele_HD), ratio) == 0 ? String.format("16:9") : String.format("16:%.2f", 16/ratio);
        
      if (checkRange(getCoefficient(RM_Flat) - 0.03f, ratio, getCoefficient(RM_Flat) + 0.03f))
        return compareValues(getCoefficient(RM_Flat), ratio) == 0 ? String.format("16:10") : String.format("16:%.2f", 16/ratio);

      // Academy keeps 3 as numerator, so 1.49 prints 3:2.01.
      if (checkRange(getCoefficient(RM_Academy) - 0.03f, ratio, getCoefficient(RM_Academy) + 0.03f))
        return compareValues(getCoefficient(RM_Academy), ratio) == 0 ? String.format("3:2") : String.format("3:%.2f", 3/ratio);

      if (checkRange(getCoefficient(RM_Tele) - 0.03f, ratio, getCoefficient(RM_Tele) + 0.03f))
        return compareValues(getCoefficient(RM_Tele), ratio) == 0 ? String.format("4:3") : String.format("4:%.2f", 4/ratio);

      if (checkRange(getCoefficient(RM_Web) - 0.03f, ratio, getCoefficient(RM_Web) + 0.03f))
        return compareValues(getCoefficient(RM_Web), ratio) == 0 ? String.format("11:9") : String.format("11:%.2f", 11/ratio);

      // The square band uses x instead of a colon; 1.02 prints 0.98x1 because 1/1.02 is about
      // 0.98.
      if (checkRange(getCoefficient(RM_Square) - 0.03f, ratio, getCoefficient(RM_Square) + 0.03f))
        return compareValues(getCoefficient(RM_Square), ratio) == 0 ? String.format("1x1") : String.format("%.2fx1", 1/ratio);

      // Ratios outside every band, including 0 from RM_Free, print as a plain two-decimal number.
      return String.format("%.2f", ratio);
    }

    /**
     * Fixed modes return their table ratio and ignore the size. RM_Web, RM_Free and any other mode
     * measure width/height, giving 0 when height is 0 or negative. Example: RM_Free with 1920×1080
     * gives 1.7777778.
     */
    public static float getRatio(ERatioMode RatioMode, int width, int height)
    {
      switch (RatioMode)
      {
        case RM_Square:
        case RM_Tele:
        case RM_Academy:
        case RM_Flat:
        case RM_Tele_HD:
        case RM_Wide:
        case RM_Cinema:
        case RM_Panavision:
          return getCoefficient(RatioMode);

        default:
        case RM_Web:
        case RM_Free:
          return (height > 0) ? (float)width/height : 0;
      }
    }
  }

  /**
   * Tolerance for float comparisons in checkRange(double), compareValues(double) and the crop
   * choice in getShadedBitmap. It is a mutable static, so changing it affects every caller.
   */
  public static float CompEps = 0.00001f;
  /**
   * Blur radius for the text shadows set in showMessage, showConfirmDialog, drawText, drawTextNew
   * and drawTextToBitmap.
   */
  public static float ShadowRadius = 0.1f;
  public static boolean SilentMode = false;

  public final static int ErrorTextColor = Color.argb(255, 241, 68, 18);
  public final static int TextColor = Color.argb(255, 192, 192, 255);
  public final static int TextShadowColor = Color.argb(160, 0, 0, 0);

  public static int ElectricLightGreenColor = Color.rgb(184, 228, 115);
  public static int ElectricGreenColor = Color.rgb(105, 201, 47);
  public static int ElectricDarkGreenColor = Color.rgb(78, 173, 37);

  public static int HarmanLightBlueColor = Color.rgb(59, 139, 252);
  public static int HarmanBlueColor = Color.rgb(4, 93, 255);
  public static int HarmanDarkBlueColor = Color.rgb(9, 52, 157);

  /**
   * Default three-step colour list in the int[] form that drawText and drawTextNew accept. More
   * than one colour only produces a gradient on API levels up to GINGERBREAD_MR1.
   */
  public final static int[] TextColors = {Color.argb(255, 192, 192, 255), Color.argb(255, 160, 160, 192), Color.argb(255, 64, 64, 128)};

  /**
   * Runs at class load and assigns mEmulatorFlag before its declaration. That declaration has no
   * initializer, so the value set here survives; adding "= false" there would run afterwards and
   * overwrite it.
   */
  static
  {
    mEmulatorFlag = determineEmulator();
  }

  /**
   * Single wake lock shared by all callers. It is null until initWakeLock creates it, and nothing
   * here replaces it after that.
   */
  private static PowerManager.WakeLock mWakeLock = null;
  
  /**
   * Characters that make checkFileName reject a name: entries given by numeric code plus the
   * literal punctuation marks.
   */
  private static final char[] ILLEGAL_CHARACTERS = { 10, 13, 9, 0, 12, 96, '?', '*', '<', '>', '|', '\"', ':' };

  public static int getSystemVersion()
  {
    return Build.VERSION.SDK_INT;
  }
  
  /**
   * Also returns true for directories, since File.exists does not tell files and directories
   * apart.
   */
  public static boolean isFileExists(String iFilePath)
  {
    File F = new File(iFilePath);
    return F.exists();
  }

  /**
   * Plays the pattern once (repeat index -1), using Vibrator's alternating off/on millisecond
   * durations. A null context or a missing vibrator service does nothing.
   */
  public static void vibrate(Context iContext, long[] iPattern)
  {
    if (iContext != null)
    {
      Vibrator vibrator = (Vibrator)iContext.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null)
        vibrator.vibrate(iPattern, -1);
    }
  }

  /**
   * Returns the brightness override from the window's layout params, or -1 when there is no
   * activity. The window itself reports a negative value when no override is set.
   */
  public static float getScreenBrightness(Activity iActivity)
  {
    float Result;
    if (iActivity != null)
    {
      WindowManager.LayoutParams params = iActivity.getWindow().getAttributes();
      Result = params.screenBrightness;
    }
    else
      Result = -1;
    
    return Result;
  }
  
  /**
   * Returns the previous override, which a caller can pass back later to restore it, or -1 without
   * an activity. FLAG_KEEP_SCREEN_ON is OR-ed in and not cleared here, so the screen also stays on
   * from then on.
   */
  public static float setScreenBrightness(Activity iActivity, float iValue)
  {
    float Result;
    if (iActivity != null)
    {
      WindowManager.LayoutParams params = iActivity.getWindow().getAttributes();
      Result = params.screenBrightness;
      params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      params.screenBrightness = iValue;
      iActivity.getWindow().setAttributes(params);
    }
    else
      Result = -1;
    
    return Result;
  }
  
  /**
   * Set only by the static initializer; see the note there about keeping this declaration without
   * an initializer.
   */
  private static boolean mEmulatorFlag;
  
  public static boolean isEmulator()
  {
    return mEmulatorFlag;
  }
  
  /**
   * Runs once at class load. The result is true when Build.PRODUCT contains "sdk" anywhere,
   * because the last regex accepts any such name. Otherwise it is true only when Build.BRAND is
   * "generic" in any letter case.
   */
  public static boolean determineEmulator()
  {
    String product = Build.PRODUCT;
    String brand = Build.BRAND;

    boolean Result = false;
    if (product != null)
      Result = product.equals("sdk")  || product.contains("_sdk") || product.contains("sdk_") || "google_sdk".equals(product) || "sdk".equals( product ) || product.matches(".*_?sdk_?.*" );
    
    if (!Result && brand != null)
      Result = brand.equalsIgnoreCase("generic");

    return Result;
  }
  
  /**
   * Defaults to a short toast with text size 18. Each overload fills in one more default and ends
   * in the five-argument form.
   */
  public static void showToast(Context iContext, String iMessage) { showToast(iContext, iMessage, false); }
  public static void showToast(Context iContext, String iMessage, boolean iLongFlag) { showToast(iContext, iMessage, 18, iLongFlag); }
  public static void showToast(Context iContext, String iMessage, float iTextSize, boolean iLongFlag) { showToast(iContext, iMessage, null, iTextSize, iLongFlag); }
  
  /**
   * Also writes the message into iTextView when one is given. The toast is centred; its text is
   * sized when its view is a LinearLayout whose first child is a TextView. Cast and platform
   * errors go to ExHelper.
   */
  public static void showToast(Context  iContext,
                               String   iMessage,
                               TextView iTextView,
                               float    iTextSize,
                               boolean  iLongFlag)
  {
    // The casts of the toast view to LinearLayout and of its first child to TextView sit inside
    // the same try. A toast view with another layout therefore raises ClassCastException, the
    // error goes to ExHelper, and the toast is not shown.
    try
    {
      // The text view is updated even when iContext is null.
      if (iTextView != null)
        iTextView.setText(iMessage);

      if (iContext != null)
      {
        Toast toast = Toast.makeText(iContext, iMessage, iLongFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
      
        if (toast != null)
        {
          toast.setGravity(Gravity.CENTER, 0, 0);
          LinearLayout toastLayout = (LinearLayout)toast.getView();
          
          if (toastLayout != null)
          {
            TextView toastTV = (TextView)toastLayout.getChildAt(0);
            
            if (toastTV != null)
            {
              toastTV.setTextSize(iTextSize);
              toastTV.setGravity(Gravity.CENTER);
            }
          }
          toast.show();
        }
      }
    }
    catch (Throwable e) { ExHelper.processException(e); }
  }
  
  /**
   * Shows a non-cancelable message in white on transparent with a black shadow, closed by an OK
   * button.
   */
  public static void showMessage(Context iContext, String iTitle, String iMessage)
  {
    Helpers.showMessage(iContext, iTitle, iMessage, false, Color.WHITE, Color.BLACK, Color.TRANSPARENT, true);
  }

  /**
   * Builds an AlertDialog around the message_area layout, styles its messageText view, and shows
   * it at full width over a translucent window background with the fade animation.
   */
  @SuppressLint("InflateParams")
  public static void showMessage(Context iContext,
                                 String iTitle,
                                 String iMessage,
                                 boolean iCancelableFlag,
                                 int iTextColor, int iTextShadowColor, int iBkgColor, boolean iShadowFlag)
  {
    // A null context makes the call a no-op.
    if (iContext != null)
    {
      LayoutInflater linf = LayoutInflater.from(iContext);
      final View inflator = linf.inflate(R.layout.message_area, null);
      AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(iContext);

      // An empty or null title leaves the dialog without a title.
      if (!isEmpty(iTitle))
        DialogBuilder.setTitle(iTitle);

      TextView messageView = (TextView)inflator.findViewById(R.id.messageText);
      // The message view cannot take focus or show a caret, so it behaves as display-only text.
      messageView.setFocusable(false);
      messageView.setFocusableInTouchMode(false);
      messageView.setText(iMessage);
      messageView.setCursorVisible(false);
      messageView.setTextColor(iTextColor);
      messageView.setBackgroundColor(iBkgColor);
      
      if (iShadowFlag)
        messageView.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);

      // A non-cancelable dialog cannot be closed by back or by an outside touch. It therefore gets
      // an OK button with a null listener, relying on AlertDialog buttons dismissing the dialog by
      // default.
      DialogBuilder.setCancelable(iCancelableFlag);
      
      if (!iCancelableFlag)
      {
        DialogBuilder.setPositiveButton("OK", null);
      }
      
      // Window.getAttributes returns the window's live params, so the animation set on Params is
      // carried into lp by copyFrom and applied along with it.
      final Dialog Dlg = DialogBuilder.setView(inflator).create();
      Window DlgWnd = Dlg.getWindow();
      WindowManager.LayoutParams Params = DlgWnd.getAttributes();
      Params.windowAnimations = R.style.FadeDialogAnimation;

      // lp starts as a copy of those params, then widens the dialog to full width and lets its
      // height follow the content.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(Dlg.getWindow().getAttributes());
      lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

      // setAttributes runs after show, so the full width and the copied fade animation are applied
      // to the dialog as shown.
      Dlg.show();
      Dlg.getWindow().setAttributes(lp);

      // The translucent colour resource replaces the dialog's default window background.
      Dlg.getWindow().setBackgroundDrawableResource(R.color.translucent);
    }
  }

  /**
   * Shows a Yes/No dialog in which iOkListener runs only for the positive button; No and
   * cancelling just close it. iContext must not be null here, and the title is set even when
   * empty.
   */
  @SuppressLint("InflateParams")
  public static void showConfirmDialog(Context iContext,
                                       String iTitle,
                                       String iMessage,
                                       int iTextColor, int iTextShadowColor, int iBkgColor, boolean iShadowFlag,
                                       DialogInterface.OnClickListener iOkListener)
  {
    LayoutInflater linf = LayoutInflater.from(iContext);
    final View inflator = linf.inflate(R.layout.message_area, null);
    AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(iContext);

    DialogBuilder.setTitle(iTitle);

    DialogBuilder.setCancelable(true);

    TextView messageView = (TextView)inflator.findViewById(R.id.messageText);
    messageView.setText(iMessage);
    messageView.setCursorVisible(false);
    messageView.setTextColor(iTextColor);
    messageView.setBackgroundColor(iBkgColor);

    if (iShadowFlag)
      messageView.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);

    DialogBuilder.setPositiveButton(R.string.yes_name, iOkListener);
    // Choosing No closes the dialog without any further action.
    DialogBuilder.setNegativeButton(R.string.no_name, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int arg1)
      {
      }
    });

    Dialog Dlg = DialogBuilder.setView(inflator).create();
    Window DlgWnd = Dlg.getWindow();
    WindowManager.LayoutParams Params = DlgWnd.getAttributes();
    // Only the fade animation is set, so this dialog keeps its default width, unlike showMessage.
    Params.windowAnimations = R.style.FadeDialogAnimation;

    Dlg.show();
  }
  
  /**
   * Creates the shared FULL_WAKE_LOCK once. It returns true on the call that attempts creation
   * without an exception, even if the power service was unavailable. It returns false when a lock
   * already exists or the context is null. Exceptions are shown in a message dialog titled with
   * the method name.
   */
  public static boolean initWakeLock(Context iContext)
  {
    boolean Result = false;
    if ((mWakeLock == null) && (iContext != null))
    {
      try
      {
        PowerManager pm = (PowerManager)iContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
          mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKE_LOCK_TAG);

        Result = true;
      }
      catch (Exception e)
      {
        Helpers.showMessage(iContext, "initWakeLock", e.getMessage());
      }
    }

    return Result;
  }
  
  /**
   * Creates the lock on demand and then acquires it, so callers need not call initWakeLock first.
   * With a null context nothing happens, even if a lock already exists.
   */
  public static void startWakeLock(Context iContext)
  {
    if (iContext != null)
    {
      initWakeLock(iContext);
      startWakeLock();
    }
  }

  /**
   * The isHeld check keeps at most one acquisition outstanding, so one stopWakeLock releases the
   * lock even after repeated starts. acquire has no timeout, so the lock stays until released.
   */
  public static void startWakeLock()
  {
    if ((mWakeLock != null) && !mWakeLock.isHeld())
      mWakeLock.acquire();
  }

  /**
   * Calls initWakeLock first. With a context but no existing lock, this creates one and then finds
   * nothing to release.
   */
  public static void stopWakeLock(Context iContext)
  {
    if (iContext != null)
    {
      initWakeLock(iContext);
      stopWakeLock();
    }
  }

  /**
   * Releases only when held, which avoids the exception a reference-counted wake lock throws on an
   * unbalanced release.
   */
  public static void stopWakeLock()
  {
    if ((mWakeLock != null) && mWakeLock.isHeld())
      mWakeLock.release();
  }
  
  /**
   * Keeps the screen on while this activity's window is visible; nothing here clears the flag
   * again.
   */
  public static void disablePhoneSleep(Activity iActivity)
  {
    if (iActivity != null)
    {
      iActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
  
  public static void dummy()
  {
  }

  /**
   * Compares the default display's pixel width and height. Equal sizes give ORIENTATION_SQUARE,
   * taller gives portrait and wider gives landscape. A null window manager gives 0, the undefined
   * orientation.
   */
  public static int getScreenOrientation(WindowManager iWindowManager)
  {
    int Result = 0;
    if (iWindowManager != null)
    {
      DisplayMetrics metrics = new DisplayMetrics();
      iWindowManager.getDefaultDisplay().getMetrics(metrics);
      if (metrics.widthPixels == metrics.heightPixels)
        Result = Configuration.ORIENTATION_SQUARE;
      else if (metrics.widthPixels < metrics.heightPixels)
        Result = Configuration.ORIENTATION_PORTRAIT;
      else
        Result = Configuration.ORIENTATION_LANDSCAPE;
    }

    return Result;
  }
  
  /**
   * Joins each directory and name with the platform separator and compares case-insensitively,
   * without normalising. "/a" + "B.txt" equals "/A" + "b.TXT". "/a/" + "b" does not equal "/a" +
   * "b", because the first yields a doubled separator.
   */
  public static boolean isEqualPaths(String iPath1, String iFileName1, String iPath2, String iFileName2)
  {
    String sCompLeft  = iPath1+File.separator+iFileName1;
    String sCompRight = iPath2+File.separator+iFileName2;
    return sCompLeft.compareToIgnoreCase(sCompRight) == 0;
  }
  
  /**
   * The \A delimiter matches only at the start of input, so next() returns the whole stream as one
   * token. An empty or null stream makes Scanner throw, which is caught, so it returns "" like any
   * other failure. Closing the Scanner also closes the stream.
   */
  public static String streamToString(InputStream is) 
  {
    String Result;
    Scanner scanner = null;
    try 
    {
        scanner = new Scanner(is);
        Result = scanner.useDelimiter("\\A").next();
    } 
    catch (Throwable e)
    {
      Result = null;
    }
    finally 
    {
      try {if (scanner != null) scanner.close(); } catch (Throwable ignored) { }
    }
    
    if (Result == null) Result = "";
    
    return Result;
  }
  
  /**
   * Returns true when any signing certificate of the package owning iCls matches iDebugKey as its
   * hex char string; an unknown package gives false. ret stays false, so a match returns from
   * inside the loop.
   */
  public static boolean isDebuggable(Context iCtx, Class<?> iCls, String iDebugKey)
  {
    boolean ret = false;
    try
    {
      ComponentName Comp = new ComponentName(iCtx, iCls);
      PackageInfo pinfo = iCtx.getPackageManager().getPackageInfo(Comp.getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] signatures = pinfo.signatures;
      for (int i = 0; i < signatures.length; i++)
        if (iDebugKey.equals(signatures[i].toCharsString()))
          return true;
     }
     catch (PackageManager.NameNotFoundException e)
     {
     }
    
    return ret;
  }
  
  /**
   * Renders the drawable into a temporary ARGB bitmap of its intrinsic size, places it with
   * drawBitmap, then recycles it. The drawable draws within its current bounds, so those bounds
   * need to be (0, 0, W, H), as drawTextNew sets them. Drawables without a positive intrinsic size
   * are skipped.
   */
  public static void drawDrawable(Canvas      iCanvas,
                                  Drawable    iDrawable,
                                  int         x,
                                  int         y,
                                  Paint       iPaint,
                                  Align       iHAlign,
                                  VertAlign   iVAlign)
  {
    if (iCanvas != null && iDrawable != null)
    {
      int W = iDrawable.getIntrinsicWidth();
      int H = iDrawable.getIntrinsicHeight();

      if (W > 0 && H > 0)
      {
        Bitmap Bmp = Bitmap.createBitmap(W, H, Config.ARGB_8888);
        Canvas BmpCanvas = new Canvas(Bmp);
        iDrawable.draw(BmpCanvas);
        drawBitmap(iCanvas, Bmp, x, y, iPaint, iHAlign, iVAlign);
        Bmp.recycle();
      }
    }
  }
  
  /**
   * Uses the bitmap's own size; a null bitmap draws nothing.
   */
  public static void drawBitmap(Canvas     iCanvas,
                                Bitmap     iBitmap,
                                int        iX,
                                int        iY,
                                Paint      iPaint,
                                Align      iHAlign,
                                VertAlign  iVAlign)
  {
    if (iBitmap != null)
    {
      drawBitmap(iCanvas, iBitmap, iX, iY, iBitmap.getWidth(), iBitmap.getHeight(), iPaint, iHAlign, iVAlign);
    }
  }

  /**
   * Align and VertAlign name the side of the anchor the image lies on. LEFT puts its right edge at
   * iX, RIGHT puts its left edge there, and anything else centres it. TOP puts its bottom edge at
   * iY, BOTTOM its top edge, and CENTER or null centres it. Example: iX 100, iW 40 with CENTER
   * spans 80..120. Non-positive sizes draw nothing.
   */
  public static void drawBitmap(Canvas     iCanvas,
                                Bitmap     iBitmap,
                                int        iX,
                                int        iY,
                                int        iW,
                                int        iH,
                                Paint      iPaint,
                                Align      iHAlign,
                                VertAlign  iVAlign)
  {
    if (iCanvas != null && iBitmap != null && iW > 0 && iH > 0)
    {
      int x = 0;
      if (iHAlign == Align.LEFT)
        x = iX - iW;
      else
      if (iHAlign == Align.RIGHT)
        x = iX;
      else
        x = iX - iW/2;
      
      int y = iY;
      if (iVAlign == VertAlign.TOP)
        y = iY - iH;
      else
      if (iVAlign == VertAlign.BOTTOM)
        y = iY;
      else
        y = iY - iH/2;
      
      // A null source rectangle means the whole bitmap is scaled into the destination rectangle.
      iCanvas.drawBitmap(iBitmap,
                         null,
                         new Rect(x, y, x + iW, y + iH),
                         iPaint);
    }
  }

  /**
   * Draws one line of text positioned by its measured bounds. The box starts with its bottom-left
   * at (iX, iY) and is shifted by the alignments. The text is then drawn centred in the box with
   * its baseline 2 px above the box bottom. An optional rounded translucent black box is drawn
   * behind it first.
   */
  @SuppressWarnings("deprecation")
  public static void drawText(Canvas     iCnv,
                              int        iX,
                              int        iY,
                              Align      iHorzAlign,
                              VertAlign  iVertAlign,
                              int[]      iTextColors,
                              int        iTextShadowColor,
                              float      iTextSize,
                              boolean    iDrawBackgroundFlag,
                              String     iText)
  {
    TextPaint textPaint = new TextPaint();
    textPaint.setTextSize(iTextSize);
    if (iTextShadowColor != 0)
      textPaint.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);

    Rect TextBounds = new Rect();
    textPaint.getTextBounds(iText, 0, iText.length(), TextBounds);
    
    float TextHeight = TextBounds.height();
    float TextWidth = TextBounds.width();
    RectF Rt = new RectF(iX, iY - TextHeight, iX + TextWidth, iY);

    // LEFT and null keep the box starting at iX; CENTER centres it on iX; RIGHT makes it end
    // there.
    if (iHorzAlign == Align.CENTER)
      Rt.offset(-TextWidth/2, 0);
    else if (iHorzAlign == Align.RIGHT)
      Rt.offset(-TextWidth, 0);

    // BOTTOM and null keep the box bottom at iY. CENTER moves it down half a height so it is
    // centred on iY, and TOP moves it a full height so its top sits at iY. Example: height 20, iY
    // 100 and TOP give a box spanning 100..120.
    if (iVertAlign == VertAlign.CENTER)
      Rt.offset(0, TextHeight/2);
    else if (iVertAlign == VertAlign.TOP)
      Rt.offset(0, TextHeight);

    if (iDrawBackgroundFlag)
    {
      Paint BPnt = new Paint();
      BPnt.setAntiAlias(true);
      BPnt.setStrokeWidth(1);
      BPnt.setStyle(Paint.Style.FILL_AND_STROKE);
      BPnt.setColor(Color.argb(160, 0, 0, 0));
      iCnv.drawRoundRect(Rt, 1, 1, BPnt);
    }
    
    int CX = (int)((Rt.left + Rt.right) / 2);
    int Y = (int)(Rt.bottom - 2);
      
    textPaint.setTextAlign(Paint.Align.CENTER);
    // One colour is a plain fill. Several colours give a vertical gradient only on API levels up
    // to GINGERBREAD_MR1; newer levels use the first colour. An empty array leaves the paint's
    // default colour.
    if (iTextColors.length == 1)
      textPaint.setColor(iTextColors[0]);
    else if (iTextColors.length > 1)
    {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
      {
        LinearGradient TextShader = new LinearGradient(Rt.left, Rt.top, Rt.left, Rt.bottom - Rt.top + 1, iTextColors, null,  Shader.TileMode.CLAMP);
        textPaint.setShader(TextShader);
      }
      else
        textPaint.setColor(iTextColors[0]);
    }

    iCnv.drawText(iText, CX, Y, textPaint);
  }

  /**
   * Works like drawText, but draws bold monospace text left-aligned from the box's left edge. The
   * optional background comes from getTextBkDrawable rather than a flat box, and a background
   * colour of 0 draws none, which is how getTextBitmap calls it.
   */
  public static void drawTextNew(Canvas     iCnv,
                                 int        iX,
                                 int        iY,
                                 Align      iHorzAlign,
                                 VertAlign  iVertAlign,
                                 int[]      iTextColors,
                                 int        iTextShadowColor,
                                 float      iTextSize,
                                 int        iBkColor,
                                 String     iText)
  {
    TextPaint TPnt = new TextPaint();
    TPnt.setTextSize(iTextSize);
    Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    if (tf != null)
      TPnt.setTypeface(tf);
    
    if (iTextShadowColor != 0)
      TPnt.setShadowLayer(ShadowRadius, 1, 1, iTextShadowColor);

    Rect TextBounds = new Rect();
    TPnt.getTextBounds(iText, 0, iText.length(), TextBounds);

    float TextWidth = TextBounds.width();
    float TextHeight = TextBounds.height();
    
    RectF textRt = new RectF(iX, iY - TextHeight, iX + TextWidth, iY);
    
    if (iHorzAlign == Align.CENTER)
      textRt.offset(-TextWidth/2, 0);
    else if (iHorzAlign == Align.RIGHT)
      textRt.offset(-TextWidth, 0);

    if (iVertAlign == VertAlign.CENTER)
      textRt.offset(0, TextHeight/2);
    else if (iVertAlign == VertAlign.TOP)
      textRt.offset(0, TextHeight);
    
    int cX = (int)textRt.left;
    int cY; 
    
    int y = (int)(textRt.bottom - 2);
    
    if (iBkColor != 0)
    {
      // The background extends 4 px past the text on the left, right and top, and 2 px below.
      // Example: a text box of 10,80..110,100 gives 6,76..114,102, centred at (60, 89).
      RectF bkgRt = new RectF(textRt.left - 4, textRt.top - 4, textRt.right + 4, textRt.bottom + 2); 
      
      // drawDrawable draws through this paint, and a bitmap drawn with a paint takes that paint's
      // alpha. The alpha of iBkColor therefore also scales the background drawable's own colours.
      Paint BPnt = new Paint();
      BPnt.setColor(iBkColor);
      BPnt.setStrokeWidth(1);
      BPnt.setStyle(Paint.Style.FILL_AND_STROKE);
      BPnt.setAntiAlias(true);
      
      Drawable g = Helpers.getTextBkDrawable(iBkColor);
      // drawDrawable renders within the drawable's bounds, so the bounds are set to the background
      // size. setSize also gives the gradient that size as its intrinsic width and height, which
      // drawDrawable uses for its bitmap and needs to be positive.
      g.setBounds(0, 0, (int)bkgRt.width(), (int)bkgRt.height());
      if (g instanceof GradientDrawable)
        ((GradientDrawable)g).setSize((int)bkgRt.width(), (int)bkgRt.height());
      cY = (int) ((bkgRt.top + bkgRt.bottom) / 2);
      
      drawDrawable(iCnv, g, (int)((textRt.left+textRt.right) / 2), cY, BPnt, Paint.Align.CENTER, Helpers.VertAlign.CENTER);
    }
    
    TPnt.setTextAlign(Paint.Align.LEFT);
    TPnt.setUnderlineText(false);
      
    // Colour selection works as in drawText.
    if (iTextColors.length == 1)
      TPnt.setColor(iTextColors[0]);
    else if (iTextColors.length > 1)
    {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
      {
        LinearGradient TextShader = new LinearGradient(textRt.left, textRt.top, textRt.left, textRt.bottom - textRt.top + 1, iTextColors, null,  Shader.TileMode.CLAMP);
        TPnt.setShader(TextShader);
      }
      else
        TPnt.setColor(iTextColors[0]);
    }
    
    iCnv.drawText(iText, cX, y, TPnt);
  }

  /**
   * Draws a horizontal ruler from iBeginX to iEndX at height iY, with a thick bar marking the
   * range iMinX..iMaxX.
   */
  public static void drawMeasure(Canvas     iCanvas,
                                 int        iBeginX,
                                 int        iMinX,
                                 int        iY,
                                 int        iMaxX,
                                 int        iEndX,
                                 int        iFaceColor,
                                 int        iRangeColor,
                                 int        iShadowColor)
  {
    if (iCanvas != null)
    {
      // Both right ends move one pixel left, so the ruler stops at iEndX-1 and the range bar at
      // iMaxX-1.
      iEndX--;
      iMaxX--;
      
      Paint Pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
      Pnt.setStyle(Paint.Style.FILL_AND_STROKE);
      Pnt.setStrokeWidth(1);

      // Twenty equal steps give 21 ticks. Example: iBeginX 0 and iEndX 201 give Step 10 and ticks
      // at 0, 10, ..., 200.
      float Step = (float)(iEndX - iBeginX) / (float)20;
      int Color = iShadowColor;
      // The loop body runs only with i = 0, drawing the dashed base line and the ticks in
      // iShadowColor.
      for (int i = 0; i < 1; i++)
      {
        Pnt.setColor(Color);

        PathEffect DashPath = new DashPathEffect(new float[] {2, 3}, 0);
        Pnt.setPathEffect(DashPath);
        iCanvas.drawLine(iBeginX+i, iY+i, iEndX+i, iY+i, Pnt);
        Pnt.setPathEffect(null);
        
        for (int j = 0; j <= 20; j++)
        {
          int X = iBeginX+i + (int)(j * Step);
          // Ticks at j = 0, 10 and 20 reach 3 px either side of the line, other even ticks 2 px,
          // and odd ticks 1 px.
          if (j % 10 == 0)
            iCanvas.drawLine(X+i, iY+i-3, X+i, iY+i+3, Pnt);
          else if (j % 2 == 0)
            iCanvas.drawLine(X+i, iY+i-2, X+i, iY+i+2, Pnt);
          else
            iCanvas.drawLine(X+i, iY+i-1, X+i, iY+i+1, Pnt);
        }
        
        Color = iFaceColor;
      }
      
      // The 7-px bar in iRangeColor is drawn last, so it covers the ticks inside iMinX..iMaxX.
      Pnt.setStrokeWidth(7);
      Pnt.setColor(iRangeColor);
      
      iCanvas.drawLine(iMinX, iY + 0, iMaxX, iY + 0, Pnt);
    }
  }
  
  /**
   * Builds a new iWidth×iHeight bitmap. It holds the source cut to a centred square and stretched
   * into a rounded rectangle of radius iRound, with a dark shadow offset by iOffset. The result is
   * optionally grey and optionally mirrored left to right, and it is null on any error.
   */
  public static Bitmap getShadedBitmap(int        iWidth,
                                       int        iHeight,
                                       int        iOffset,
                                       float      iRound,
                                       Bitmap     iSourceBitmap,
                                       boolean     isMirroredFlag,
                                       boolean     isColoredFlag)
  {
    Bitmap resultBitmap = null;

    try
    {
      resultBitmap = Bitmap.createBitmap(iWidth, iHeight, Config.ARGB_8888);
      if (resultBitmap != null && resultBitmap.isMutable())
      {
        Canvas Cnv = new Canvas(resultBitmap);

        // The shape covers the bitmap minus iOffset on the right and bottom, leaving room for the
        // shadow copy shifted by iOffset.
        Rect TmpRect = new Rect(0, 0, iWidth - iOffset, iHeight - iOffset);
        RectF TmpRectF = new RectF(TmpRect);

        Paint Pnt = new Paint();
        Pnt.setStrokeWidth(1);
        Pnt.setAntiAlias(true);

        // drawing shaded rectangle as shape and border for photo 
        Cnv.drawARGB(0, 0, 0, 0);
        // A half-transparent dark copy shifted by iOffset forms the shadow. The opaque black shape
        // at the origin is the mask the photo is drawn into.
        Pnt.setColor(Color.argb(128, 16, 16, 16));
        TmpRectF.offset(iOffset, iOffset);
        Cnv.drawRoundRect(TmpRectF, iRound, iRound, Pnt);
        Pnt.setColor(Color.BLACK);
        TmpRectF.offset(-iOffset, -iOffset);
        Cnv.drawRoundRect(TmpRectF, iRound, iRound, Pnt);

        // drawing photo in shape 
        Pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN the photo keeps only the pixels where the destination already has alpha, so
        // it is clipped to the rounded shapes drawn above.
        Rect ResRect = new Rect(0, 0, iSourceBitmap.getWidth(), iSourceBitmap.getHeight());
          
        // fx and fy are the source-to-target scale on each axis. The source is then cut to a
        // centred square: its full width when fx < fy, otherwise its full height. Example: a
        // 400×600 source into 200×200 gives fx 2 and fy 3, so rows 100..500 are used. The square
        // is then stretched to the target rectangle.
        float fx = (float)ResRect.width() / (float)TmpRect.width();
        float fy = (float)ResRect.height() / (float)TmpRect.height();
        
        if (fx < fy - CompEps)
        {
          int h = ResRect.width();
          int cy = (ResRect.top + ResRect.bottom) / 2;
          ResRect.top = cy - h/2;
          ResRect.bottom = ResRect.top + h;
        }
        else
        {
          int w = ResRect.height();
          int cx = (ResRect.left + ResRect.right) / 2;
          ResRect.left = cx - w/2;
          ResRect.right = ResRect.left + w;
        }

        // getGrayscalePaint returns a new paint, so SRC_IN must be set again; the antialiasing of
        // Pnt is not carried over.
        if (!isColoredFlag)
        {
          Pnt = getGrayscalePaint();
          Pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        Cnv.drawBitmap(iSourceBitmap, ResRect, TmpRect, Pnt);
        
        // The flip builds a new bitmap from the drawn one through a -1 horizontal scale.
        if (isMirroredFlag)
        {
          Matrix m = new Matrix();
          m.preScale(-1, 1);
          resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), m, false);
        }
      }
    }
    catch (Throwable e)
    { 
      // On any error, including a null source bitmap, the partly drawn bitmap is recycled and null
      // is returned.
      ExHelper.processException(e);
      if (resultBitmap != null)
      {
        resultBitmap.recycle();
        resultBitmap = null;
      }
    }
    
    return resultBitmap;
  }

  /**
   * Each line's direction is atan2 of its first point minus its second. The result is the first
   * angle minus the second in degrees, between -360 and 360 and not normalised. Example: a first
   * line pointing along +x (0°) and a second along +y (90°) give -90.
   */
  public static float angleBtwLines(float fX1, float fY1, float fX2, float fY2, float sX1, float sY1, float sX2, float sY2)
  {
    float angle1 = (float) Math.atan2( fY1 - fY2, fX1 - fX2);
    float angle2 = (float) Math.atan2( sY1 - sY2, sX1 - sX2);
    return (float) Math.toDegrees(angle1-angle2);
  }
  
  /**
   * Returns iAngle1 minus iAngle2, brought into -180..180 by a single ±360 correction. Example: 10
   * and 350 give -340, which is corrected to 20. Clipped inputs lie in -360..360, and one
   * correction covers differences within ±540.
   */
  public static float findAngleDelta(float iAngle1, float iAngle2)
  {
    float Result;
    
    float From = clipAngleTo360(iAngle2);
    float To = clipAngleTo360(iAngle1);
    
    Result = To - From;
    if (Result < -180)
      Result +=360;
    else if (Result > 180)
      Result -=360;
    
    return Result;
  }
  
  /**
   * Java's % keeps the sign: 370 gives 10 and -370 gives -10, so results lie strictly between -360
   * and 360.
   */
  public static float clipAngleTo360(float iAngle)
  {
    return iAngle % 360;
  }
  
  private static void setControlsEnabled(ViewGroup iViewGroup, boolean iState, 
                                         SparseBooleanArray iEnabledStatesList, 
                                         boolean iFirstFlag)
  {
    if (iEnabledStatesList != null)
    {
      if (iFirstFlag)
        iEnabledStatesList.clear();
      
      if (iViewGroup != null && iViewGroup instanceof ViewGroup)
      {
        for (int i = 0; i < iViewGroup.getChildCount(); i++)
        {
          View Child = iViewGroup.getChildAt(i);
          // Entries are keyed by view id. Views with the same id, including views without one,
          // share a single saved state, and the last one recorded wins.
          Integer Id = Child.getId();
          Boolean EnabledState = Child.isEnabled();
          iEnabledStatesList.append(Id, EnabledState);
          // A child group's descendants are recorded before the child itself is switched. The list
          // is cleared only on the outermost call.
          if (Child instanceof ViewGroup)
              setControlsEnabled((ViewGroup)Child, iState, iEnabledStatesList, false);
          Child.setEnabled(iState);
        }
      }
    }
  }

  public static void setEnabled(View iView, boolean iEnableFlag)
  {
    if (iView != null)
    {
      iView.setEnabled(iEnableFlag);
    }
  }

  @SuppressLint("NewApi")
  public static void setEnabled(MenuItem iMenuItem, boolean iEnableFlag)
  {
    if (iMenuItem != null)
    {
      iMenuItem.setEnabled(iEnableFlag);
    }
  }

  /**
   * Saves the enabled state of every descendant of iViewGroup, but not of the group itself, and
   * sets all of them to iState. Passing the same array to restoreControlsEnabled undoes it.
   */
  public static void setControlsEnabled(ViewGroup iViewGroup, boolean iState, SparseBooleanArray iEnabledStatesList)
  {
    setControlsEnabled(iViewGroup, iState, iEnabledStatesList, true);
  }
  
  /**
   * Looks up each saved id under root and restores its state, skipping ids no longer found.
   * findViewById returns only the first view with an id. The array is cleared afterwards, so a
   * second restore changes nothing.
   */
  public static void restoreControlsEnabled(ViewGroup root, SparseBooleanArray iEnabledStatesList)
  {
    if (iEnabledStatesList != null && root != null)
    {
      for (int Ndx = 0; Ndx < iEnabledStatesList.size(); Ndx++)
      {
        Integer Id = iEnabledStatesList.keyAt(Ndx);
        View Child = root.findViewById(Id);
        if (Child != null)
          Child.setEnabled(iEnabledStatesList.get(Id));
      }
    }
    
    if (iEnabledStatesList != null)
      iEnabledStatesList.clear();
  }
  
  /**
   * Draws iAmount copies of iBitmap edge to edge in a row. Each copy is tinted by a colour that
   * steps from iColor towards 0 in every channel, but only when iFilterFlag is set. iAmount must
   * be positive for anything to be drawn.
   */
  public static void drawPlume(Canvas    iCanvas,
                               Bitmap    iBitmap,
                               int       iAmount,
                               int       iColor,
                               int       iX,
                               int       iY,
                               Align     iHorzAlign,
                               VertAlign iVertAlign,
                               boolean   iFilterFlag)
  {
    // CENTER starts the row half its total width left of iX; LEFT and RIGHT start at iX.
    int X = (iHorzAlign != Paint.Align.CENTER) ? iX : iX - (iBitmap.getWidth() * iAmount / 2);
    
    int Alpha = Color.alpha(iColor);
    int Red   = Color.red(iColor);
    int Green = Color.green(iColor);
    int Blue  = Color.blue(iColor);
    
    // Per-copy fade steps, truncated to int before multiplying. Example: alpha 255 and iAmount 4
    // give step 63, so the copies use alpha 255, 192, 129 and 66.
    float A = (float)Alpha / (float)iAmount;
    float R = (float)Red / (float)iAmount;
    float G = (float)Green / (float)iAmount;
    float B = (float)Blue / (float)iAmount;
    int BlendColor;
    for (int i = 0; i < iAmount; i++)
    {
      BlendColor = Color.argb(Alpha - (int)A * i,
                              Red - (int)R * i,
                              Green - (int)G * i,
                              Blue - (int)B * i);
      drawBlendBitmap(iCanvas,
                      iBitmap,
                      BlendColor,
                      X,
                      iY,
                      iHorzAlign,
                      iVertAlign,
                      iFilterFlag);
      
      // LEFT grows the row leftwards by one bitmap width per copy; other alignments grow it
      // rightwards.
      X += (iHorzAlign == Paint.Align.LEFT ? -iBitmap.getWidth() : iBitmap.getWidth());
    }
  }
  
  public static void drawBlendBitmap(Canvas     iCanvas,
                                     Bitmap     iBitmap,
                                     int        iBlendColor,
                                     int        iX,
                                     int        iY,
                                     Align      iHorzAlign,
                                     VertAlign  iVertAlign,
                                     boolean    iFilterFlag)
  {
    if (iBitmap != null)
    {
      Helpers.drawBlendBitmap(iCanvas,
                              iBitmap,
                              iBlendColor,
                              iX,
                              iY,
                              iBitmap.getWidth(),
                              iBitmap.getHeight(),
                              iHorzAlign,
                              iVertAlign,
                              iFilterFlag);
    }
  }
  
  /**
   * Tinting happens only with iFilterFlag; otherwise the bitmap is drawn plain and iBlendColor is
   * ignored.
   */
  public static void drawBlendBitmap(Canvas     iCanvas,
                                     Bitmap     iBitmap,
                                     int        iBlendColor,
                                     int        iX,
                                     int        iY,
                                     int        iW,
                                     int        iH,
                                     Align      iHorzAlign,
                                     VertAlign  iVertAlign,
                                     boolean    iFilterFlag)
  {
    Helpers.drawBitmap(iCanvas,
                       iBitmap,
                       iX,
                       iY,
                       iW,
                       iH,
                       iFilterFlag ? getFilterPaint(iBlendColor) : null,
                       iHorzAlign,
                       iVertAlign);
  }
  
  @SuppressLint("NewApi")
  public static void drawBlendDrawable(Canvas     iCanvas,
                                       Drawable   iDrawable,
                                       int        iBlendColor,
                                       int        iX,
                                       int        iY,
                                       Align      iHorzAlign,
                                       VertAlign  iVertAlign,
                                       boolean    iFilterFlag)
  {
    Helpers.drawBlendDrawable(iCanvas,
                              iDrawable,
                              iX,
                              iY,
                              iHorzAlign,
                              iVertAlign,
                              iFilterFlag ? getFilterPaint(iBlendColor) : null);
  }

  /**
   * A BitmapDrawable returns its own bitmap, shared and untinted, so iBlendColor applies only to
   * other drawables. Those are rendered into a new ARGB bitmap at intrinsic size through a
   * LightingColorFilter, skipped when iBlendColor is 0, and need a positive intrinsic size or
   * createBitmap throws. The filter is removed afterwards, but the drawable keeps the new bounds.
   */
  public static Bitmap drawableToBitmap (Drawable drawable, int iBlendColor) 
  {
    Bitmap bitmap = null;

    if (drawable instanceof BitmapDrawable) 
    {
        bitmap = ((BitmapDrawable) drawable).getBitmap();
    } 
    else 
    {
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        ColorFilter Filter = iBlendColor != 0 ? new LightingColorFilter(iBlendColor, 1) : null;
        drawable.setColorFilter(Filter);
        drawable.draw(canvas);
        drawable.setColorFilter(null);
    }

    return bitmap;
  }

  /**
   * A BitmapDrawable's own bitmap is drawn directly and left alone. Other drawables are rendered
   * at intrinsic size into a temporary bitmap that is recycled after drawing, so they need a
   * positive intrinsic size. A null iFilterPaint draws without tint.
   */
  public static void drawBlendDrawable(Canvas     iCanvas,
                                       Drawable   iDrawable,
                                       int        iX,
                                       int        iY,
                                       Align      iHorzAlign,
                                       VertAlign  iVertAlign,
                                       Paint      iFilterPaint)
  {
    if (iDrawable != null)
    {
      Bitmap Bmp;
      boolean recycleFlag = false;
      if (iDrawable instanceof BitmapDrawable)
        Bmp = ((BitmapDrawable)iDrawable).getBitmap();
      else
      {
        Bmp = Bitmap.createBitmap(iDrawable.getIntrinsicWidth(), iDrawable.getIntrinsicHeight(), Config.ARGB_8888);
        recycleFlag = true;
        Canvas cnv = new Canvas(Bmp);
        cnv.drawColor(Color.TRANSPARENT);
        iDrawable.setBounds(0, 0, Bmp.getWidth(), Bmp.getHeight());
        iDrawable.draw(cnv);
      }
      drawBitmap(iCanvas,
                 Bmp,
                 iX,
                 iY,
                 iFilterPaint,
                 iHorzAlign,
                 iVertAlign);
      if (recycleFlag)
        Bmp.recycle();
    }
  }
  
  /**
   * Returns the distance between the first two pointers. With fewer than two pointers the fallback
   * is returned unchanged. Example: pointers at (0,0) and (3,4) give 5.
   */
  public static double getPitchLength(MotionEvent iEvent, double iWrongLength)
  {
    if (iEvent != null && iEvent.getPointerCount() > 1)
    {
      float X0 = iEvent.getX(0);
      float Y0 = iEvent.getY(0);
      float X1 = iEvent.getX(1);
      float Y1 = iEvent.getY(1);
      float DX = X0 - X1;
      float DY = Y0 - Y1;
      iWrongLength = Math.sqrt((double)(DX * DX + DY * DY));
    }
    
    return iWrongLength;
  }
  
  public static int dt2Int(Context iContext, String iDt)
  {
      int ret = 0;
      float density = iContext.getResources().getDisplayMetrics().density;

      // The suffix is removed and the number multiplied by density; sp is scaled by density too,
      // not by font scale. Example: "16dp" at density 2 gives 32. A suffix with an unparsable
      // number throws NumberFormatException, since only the plain branch catches.
      if (iDt.indexOf("dip") >= 0)
      {
          ret = (int) (Float.valueOf(iDt.replace("dip", "")) * density);
      }
      else if (iDt.indexOf("dp") >= 0)
      {
          ret = (int) (Float.valueOf(iDt.replace("dp", "")) * density);
      }
      else if (iDt.indexOf("sp") >= 0)
      {
          ret = (int) (Float.valueOf(iDt.replace("sp", "")) * density);
      }
      else
      {
          // Text without a unit is read as a whole number of pixels; anything unparsable gives 0.
          try
          {
              ret = (Integer.valueOf(iDt));
          }
          catch (Exception e) {}
      }

      return ret;
  }
  
  /**
   * Truncates the result: 3 at density 1.5 gives 4.
   */
  public static int dt2Int(Context iContext, int iValue)
  {
    return  (int)(iValue * iContext.getResources().getDisplayMetrics().density);
  }

  public static int colorToInt(Context iContext, String iColorText)
  {
      int ret = 0;
      if (iColorText.indexOf("@color/") == 0)
      {
          int id = iContext.getResources().getIdentifier(iColorText.replace("@color/", ""), "color", iContext.getPackageName());
          ret = iContext.getResources().getColor(id);
      }
      else
      {
          ret = Color.parseColor(iColorText);
      }
      return ret;
  }

  /**
   * Fills a rounded rectangle. A single colour fills it flat, and several colours are spread
   * evenly from top to bottom. A null or empty array draws nothing.
   */
  public static void drawGradientRect(Canvas  iCanvas,
                                      int     iX,
                                      int     iY,
                                      int     iW,
                                      int     iH,
                                      int     iRound,
                                      int[]   iColors)
  {
    if (iCanvas != null && iColors != null && iColors.length > 0)
    {
      Paint Pnt = new Paint();
      Pnt.setAntiAlias(true);
      Pnt.setStrokeWidth(1);
      Pnt.setStyle(Paint.Style.FILL_AND_STROKE);
      
      if (iColors.length > 1)
      {
        LinearGradient GradShader = new LinearGradient(iX, iY, iX, iY + iH, iColors, null,  Shader.TileMode.CLAMP);
        Pnt.setShader(GradShader);
      }
      else
        Pnt.setColor(iColors[0]);
        
      
      RectF Area = new RectF(iX, iY, iX + iW, iY + iH);
      iCanvas.drawRoundRect(Area, iRound, iRound, Pnt);
    }
  }

  public static void lockScreenOrientation(Activity iActivity)
  {
    if (iActivity != null)
    {
      int Rotation = iActivity.getWindowManager().getDefaultDisplay().getRotation();
      // Square or undefined configurations leave the requested orientation unchanged.
      switch (iActivity.getResources().getConfiguration().orientation)
      {
          case Configuration.ORIENTATION_PORTRAIT:
            // ROTATION_180 while in portrait is the upside-down position, so the reverse constant
            // locks that exact rotation. Below API level 8 the plain constant is used instead.
            if (Rotation == Surface.ROTATION_180 && Build.VERSION.SDK_INT >= 8)
              iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            else
              iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
      
          case Configuration.ORIENTATION_LANDSCAPE:
            if (Rotation == Surface.ROTATION_270 && Build.VERSION.SDK_INT >= 8)
              iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            else
              iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
      }
    }
  }

  /**
   * SENSOR lets the sensor choose again, whatever the activity requested before it was locked.
   */
  public static void unlockScreenOrientation(Activity iActivity)
  {
    if (iActivity != null)
    {
      iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
  }
  
  /**
   * Clamps value to min..max, and min wins if it is above max. Example: trim(0, 300, 255) gives
   * 255.
   */
  public static int trim(int min, int value, int max)
  {
    return Math.max(min, Math.min(value, max));
  }

  /**
   * Returns five colours scaled by 0.2, 0.4, 0.7, 0.4 and 0.2 in every channel including alpha, so
   * the middle is strongest and both ends fade. Example: an opaque colour gives alphas 51, 102,
   * 178, 102 and 51.
   */
  public static int[] getGradientColors(int iColor)
  {
    int[] ResultColors;
    
    int Alpha = Color.alpha(iColor);
    float Red = Color.red(iColor);
    float Green = Color.green(iColor);
    float Blue = Color.blue(iColor);
    
    float[] factors = {0.2f, 0.4f, 0.7f, 0.4f, 0.2f};
    ResultColors = new int[factors.length];
    
    for (int Ndx = 0; Ndx < factors.length; Ndx++)
    {
      ResultColors[Ndx] = Color.argb((int)((float)Alpha * factors[Ndx]),
                                     (int)(factors[Ndx] * Red),
                                     (int)(factors[Ndx] * Green),
                                     (int)(factors[Ndx] * Blue));
    }

    return ResultColors;
  }

  /**
   * Centres a rounded gradient rectangle in the view. Its size is the view minus padding and 4 px,
   * grown to at least the drawable's intrinsic size plus 4, with a corner radius of a quarter of
   * the shorter side. Example: a 100×40 view without padding or drawable gives 96×36 at (2,2) with
   * radius 9.
   */
  public static void drawButtonBackround(Canvas iCanvas, View iView, Drawable iDrawable, int iGradientColor)
  {
    int CX = iView.getWidth() / 2;
    int CY = iView.getHeight() / 2;

    int W = iView.getWidth() - iView.getPaddingRight() - iView.getPaddingLeft() - 4;
    int H = iView.getHeight() - iView.getPaddingBottom() - iView.getPaddingTop() - 4;

    if (iDrawable != null)
    {
      W = Math.max(iDrawable.getIntrinsicWidth()+4, W);
      H = Math.max(iDrawable.getIntrinsicHeight()+4, H);
    }

    Helpers.drawGradientRect(iCanvas,
                             CX - W / 2,
                             CY - H / 2,
                             W,
                             H,
                             Math.min(W, H) / 4,
                             getGradientColors(iGradientColor));
  }
  
  /**
   * Multiplies red, green and blue by iFactor and clamps each to 0..255, keeping alpha. Example:
   * red 200 with factor 1.5 gives 300, clamped to 255.
   */
  public static int scaleColor(float iFactor, int iColor)
  {
    return Color.argb(Color.alpha(iColor),
                     trim(0, (int)((float)Color.red(iColor) * iFactor), 255),
                     trim(0, (int)((float)Color.green(iColor) * iFactor), 255),
                     trim(0, (int)((float)Color.blue(iColor) * iFactor), 255));
  }
  
  public static int alphaColor(int iAlpha, int iColor)
  {
    return Color.argb(iAlpha, Color.red(iColor), Color.green(iColor), Color.blue(iColor));
  }

  /**
   * Scales the existing alpha: 200 with 0.5 gives 100.
   */
  public static int alphaColor(float iAlphaFactor, int iColor)
  {
    return Color.argb((int)((float)Color.alpha(iColor) * iAlphaFactor), Color.red(iColor), Color.green(iColor), Color.blue(iColor));
  }
  
  /**
   * parseInt(null) also throws NumberFormatException, so null gives the default as well.
   */
  public static int strToInt(String iValue, int iDefValue)
  {
    int Result;
    try
    {
      Result = Integer.parseInt(iValue);
    }
    catch(NumberFormatException e)
    {
      Result = iDefValue;
    }
    
    return Result;
  }
  
  /**
   * Unlike the other helpers this is an instance method, so it needs a Helpers object. It decodes
   * the resource, copies it to a mutable bitmap, and draws gText centred in dark grey at 14 dp
   * with a white shadow.
   */
  public Bitmap drawTextToBitmap(Context gContext, int  gResId, String gText)
  {
    Resources resources = gContext.getResources();
    float scale = resources.getDisplayMetrics().density;
    Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

    Config bitmapConfig = bitmap.getConfig();
    // set default bitmap config if none
    if (bitmapConfig == null) 
    {
        bitmapConfig = Config.ARGB_8888;
    }
    // resource bitmaps are imutable, so we need to convert it to mutable one
    bitmap = bitmap.copy(bitmapConfig, true);

    Canvas canvas = new Canvas(bitmap);
    // new antialiased Paint
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // text color - #3D3D3D
    paint.setColor(Color.rgb(61, 61, 61));
    // text size in pixels
    paint.setTextSize((int)(14 * scale));
    // text shadow
    paint.setShadowLayer(ShadowRadius, 1, 1, Color.WHITE);

    // draw text to the Canvas center
    Rect bounds = new Rect();
    paint.getTextBounds(gText, 0, gText.length(), bounds);
    // Centres using the text bounds, with y as the baseline. Example: a 100×50 bitmap and 40×10
    // text bounds give x 30 and baseline 30.
    int x = (bitmap.getWidth() - bounds.width())/2;
    int y = (bitmap.getHeight() + bounds.height())/2;

    canvas.drawText(gText, x, y, paint);
    return bitmap;
  }

  /**
   * Null or empty strings never compare equal, not even two empty strings.
   */
  public static boolean isEqual(String str1, String str2, boolean isIgnoreCase)
  {
    if (isEmpty(str1) || isEmpty(str2))
      return false;

    if (isIgnoreCase)
      return str1.compareToIgnoreCase(str2) == 0;
    else
      return str1.compareTo(str2) == 0;
  }

  /**
   * Each overload treats null the same as an empty value.
   */
  public static boolean isEmpty(String iString) { return (iString == null) || (iString.length() <= 0); }
  public static boolean isEmpty(Object[] iArray) { return (iArray == null) || (iArray.length <= 0); }
  public static boolean isEmpty(float[] iArray) { return (iArray == null) || (iArray.length <= 0); }
  public static boolean isEmpty(List<?> iList) { return (iList == null) || iList.isEmpty(); }
  public static boolean isEmpty(SparseArray<?> iList) { return (iList == null) || (iList.size() <= 0); }
  
  /**
   * iSeparator is a regular expression for String.split, so characters such as '|' or '.' need
   * escaping. Items are trimmed and empty ones dropped. Example: "a, b,,c" with "," gives [a, b,
   * c]; null gives an empty array.
   */
  public static String[] stringToStrings(String iString, String iSeparator)
  {
    if (iString != null)
    {
      List<String> Strings = new ArrayList<String>();
      String[] sList = iString.split(iSeparator);
      for (String S : sList)
      {
        String Item = S.trim();
        if (!isEmpty(Item))
          Strings.add(Item);
      }

      return stringsToStrings(Strings);
    }
    else
      return new String[0];
  }

  /**
   * Fills ioList with the split items and returns true when at least one remains. A null list
   * gives false.
   */
  public static boolean stringToStrings(String iString, String iSeparator, List<String> ioList)
  {
    return stringsToStrings(stringToStrings(iString, iSeparator), ioList);
  }
  
  /**
   * Appends each trimmed non-empty item followed by the separator, so the result ends with a
   * separator. A newline follows an item when Ndx+1, counted over all items including skipped
   * ones, is a multiple of iNewLineMultiplicity. Example: [a, b, c] with "," and 2 gives
   * "a,b,\nc,".
   */
  public static String stringsToString(String[] iStrings, String iSeparator, int iNewLineMultiplicity)
  {
    StringBuilder SB = new StringBuilder();
    for (int Ndx = 0; Ndx < iStrings.length; Ndx++)
    {
      String Item = iStrings[Ndx].trim();
      if (!isEmpty(Item))
      {
        SB.append(Item);
        if (!isEmpty(iSeparator))
          SB.append(iSeparator);
        
        if (iNewLineMultiplicity > 0)
        {
          if (((Ndx + 1) % iNewLineMultiplicity) == 0)
            SB.append("\n");
        }
      }
    }
    
    String Result = SB.toString();
    return Result;
  }
  
  public static String stringsToString(List<String> iStrings, String iSeparator, int iNewLineMultiplicity)
  {
    return stringsToString(stringsToStrings(iStrings), iSeparator, iNewLineMultiplicity);
  }
  
  /**
   * Clears ioStrings, then copies every non-empty item without trimming. Returns whether anything
   * was copied, and false for a null list.
   */
  public static boolean stringsToStrings(String[] iStrings, List<String> ioStrings)
  {
    if (ioStrings != null)
    {
      ioStrings.clear();
      if (!isEmpty(iStrings))
      {
        for (String Item : iStrings)
        {
          if (!isEmpty(Item))
            ioStrings.add(Item);
        }
      }
      
      return !ioStrings.isEmpty();
    }
    
    return false;
  }
  
  /**
   * Copies the list into a new array in order, keeping empty items; null or empty gives a
   * zero-length array.
   */
  public static String[] stringsToStrings(List<String> iStrings)
  {
    String[] Result;
    
    if (!isEmpty(iStrings))
    {
      Result = new String[iStrings.size()];
      for (int Ndx = 0; Ndx < iStrings.size(); Ndx++)
        Result[Ndx] = iStrings.get(Ndx);
    }
    else
      Result = new String[0];
    
    return Result;
  }

  /**
   * Searches case-insensitively and returns the first matching index or -1; null text gives -1.
   */
  public static int find(String[] iList, String iFindText)
  {
    if (!isEmpty(iList) && (iFindText != null))
    {
      for (int Ndx = 0; Ndx < iList.length; Ndx++)
        if (iList[Ndx].equalsIgnoreCase(iFindText))
          return Ndx;
    }
    
    return -1;
  }

  public static int find(List<String> iList, String iFindText)
  {
    return find(stringsToStrings(iList), iFindText);
  }

  public static void showView(Context iContext, View iView, AnimationStyle iAnimationStyle, int iDuration, int iVisibilityMode)
  {
    showView(iContext, iView, iAnimationStyle, iDuration, iVisibilityMode, null);
  }
  
  /**
   * Acts only when the view's visibility differs from iVisibilityMode; otherwise no listener is
   * called. The animation is attached but not started and the visibility changes at once, so the
   * animation runs from the view's next drawn frame. When it ends, the caller's listener runs
   * first and then the view drops the animation.
   */
  public static void showView(final Context           iContext,
                              final View              iView,
                              AnimationStyle          iAnimationStyle,
                              int                     iDuration,
                              int                     iVisibilityMode,
                              final EndAnimationListener iOnAnimationEndListener)
  {
    if ((iView != null) && (iView.getVisibility() != iVisibilityMode))
    {
      Helpers.viewAnimation(iContext, iView, iAnimationStyle, iDuration, false,
                            new EndAnimationListener()
                            {
                              @Override
                              public void onAnimationEnd(Animation animation)
                              {
                                if (iOnAnimationEndListener != null)
                                  iOnAnimationEndListener.onAnimationEnd(animation);
                                iView.setAnimation(null);
                              }
                            });
      iView.setVisibility(iVisibilityMode);
    }
  }

  /**
   * Loads the anim resource for the style, sets its listener and duration, attaches it to the
   * view, and starts it only when iShowAnimation is true. Returns null when the context or view is
   * null. A null style makes the switch throw NullPointerException.
   */
  public static Animation viewAnimation(Context iContext, View iView, AnimationStyle iAnimationStyle, int iDuration, boolean iShowAnimation, Animation.AnimationListener iListener)
  {
    Animation ResultAnimation = null;
    
    if (iContext != null && iView != null)
    {
      int AnimationId = 0;
      
      switch (iAnimationStyle)
      {
        case ARRIVE_LEFT:
          AnimationId = R.anim.arrive_left;
          break;
          
        case ARRIVE_UP:
          AnimationId = R.anim.arrive_up;
          break;

        case ARRIVE_RIGHT:
          AnimationId = R.anim.arrive_right;
          break;

        case ARRIVE_DOWN:
          AnimationId = R.anim.arrive_down;
          break;
          
        case ARRIVE_LEFT_FADE_IN:
          AnimationId = R.anim.arrive_left_fade_in;
          break;
          
        case ARRIVE_UP_FADE_IN:
          AnimationId = R.anim.arrive_up_fade_in;
          break;
          
        case ARRIVE_RIGHT_FADE_IN:
          AnimationId = R.anim.arrive_right_fade_in;
          break;
          
        case ARRIVE_DOWN_FADE_IN:
          AnimationId = R.anim.arrive_down_fade_in;
          break;
          
        case FADE_IN:
          AnimationId = R.anim.fade_in;
          break;
          
        case FADE_OUT:
          AnimationId = R.anim.fade_out;
          break;
          
        case HIDE_LEFT:
          AnimationId = R.anim.hide_left;
          break;
          
        case HIDE_UP:
          AnimationId = R.anim.hide_up;
          break;

        case HIDE_RIGHT:
          AnimationId = R.anim.hide_right;
          break;

        case HIDE_DOWN:
          AnimationId = R.anim.hide_down;
          break;

        case SHIFT_UP:
          AnimationId = R.anim.shift_up;
          break;

        case SHIFT_DOWN:
          AnimationId = R.anim.shift_down;
          break;

        case SLIDE_LEFT:
          AnimationId = R.anim.slide_left;
          break;
          
        case SLIDE_UP:
          AnimationId = R.anim.slide_up;
          break;

        case SLIDE_RIGHT:
          AnimationId = R.anim.slide_right;
          break;

        case SLIDE_DOWN:
          AnimationId = R.anim.slide_down;
          break;

        case SLIDE_LEFT_FADE_IN:
          AnimationId = R.anim.slide_left_fade_in;
          break;
          
        case SLIDE_LEFT_FADE_OUT:
          AnimationId = R.anim.slide_left_fade_out;
          break;
          
        case SLIDE_UP_FADE_IN:
          AnimationId = R.anim.slide_up_fade_in;
          break;
          
        case SLIDE_UP_FADE_OUT:
          AnimationId = R.anim.slide_up_fade_out;
          break;
          
        case SLIDE_RIGHT_FADE_IN:
          AnimationId = R.anim.slide_right_fade_in;
          break;
          
        case SLIDE_RIGHT_FADE_OUT:
          AnimationId = R.anim.slide_right_fade_out;
          break;
          
        case SLIDE_DOWN_FADE_IN:
          AnimationId = R.anim.slide_down_fade_in;
          break;
          
        case SLIDE_DOWN_FADE_OUT:
          AnimationId = R.anim.slide_down_fade_out;
          break;
            
        default:
          AnimationId = R.anim.fade_out;
          break;
      }
      
      if (AnimationId != 0)
      {
        ResultAnimation = AnimationUtils.loadAnimation(iContext, AnimationId);
        if (ResultAnimation != null)
        {
          // Listener and duration are set before attaching, so they apply from the first frame.
          ResultAnimation.setAnimationListener(iListener);
          ResultAnimation.setDuration(iDuration);
          iView.setAnimation(ResultAnimation);
          if (iShowAnimation)
          {
            iView.startAnimation(ResultAnimation);
          }
        }
      }
    }
    
    return ResultAnimation;
  }
  
  public static int getImageWidth(Bitmap iImage)
  {
    return iImage != null ? iImage.getWidth() : 0;
  }
  
  public static int getImageHeight(Bitmap iImage)
  {
    return iImage != null ? iImage.getHeight() : 0;
  }
  
  /**
   * A BitmapDrawable reports its bitmap's pixel size rather than its density-scaled intrinsic
   * size. Other drawables report their intrinsic size, which can be -1, and null gives 0.
   */
  public static int getImageWidth(Drawable iImage)
  {
    return (iImage != null) ? (iImage instanceof BitmapDrawable ? ((BitmapDrawable)iImage).getBitmap().getWidth() : iImage.getIntrinsicWidth()) : 0;
  }
  
  public static int getImageHeight(Drawable iImage)
  {
    return (iImage != null) ? (iImage instanceof BitmapDrawable ? ((BitmapDrawable)iImage).getBitmap().getHeight() : iImage.getIntrinsicHeight()) : 0;
  }
  
  public static void recycleBitmap(Bitmap iBitmap)
  {
    if (iBitmap != null)
      iBitmap.recycle();
  }
  
  /**
   * Swaps coordinates in place so that left <= right and top <= bottom, and returns the same
   * object. Example: (10, 0, 5, 8) becomes (5, 0, 10, 8).
   */
  public static Rect correctRect(Rect ioRect)
  {
    correctRectLeftRight(ioRect);
    correctRectTopBottom(ioRect);
    return ioRect;
  }
  
  public static RectF correctRect(RectF ioRect)
  {
    correctRectLeftRight(ioRect);
    correctRectTopBottom(ioRect);
    return ioRect;
  }
  
  /**
   * Returns true only when a swap happened.
   */
  public static boolean correctRectLeftRight(Rect ioRect)
  {
    boolean Result;
    if (ioRect.left > ioRect.right)
    {
      int aux = ioRect.left;
      ioRect.left = ioRect.right;
      ioRect.right = aux;
      Result = true;
    }
    else
      Result = false;
    
    return Result; 
  }
  
  /**
   * The float version swaps only when left exceeds right by more than 0.00001, so nearly equal
   * values stay as they are.
   */
  public static boolean correctRectLeftRight(RectF ioRect)
  {
    boolean Result;
    if (ioRect.left > ioRect.right + 0.00001)
    {
      float aux = ioRect.left;
      ioRect.left = ioRect.right;
      ioRect.right = aux;
      Result = true;
    }
    else
      Result = false;
    
    return Result; 
  }
  
  public static boolean correctRectTopBottom(Rect ioRect)
  {
    boolean Result;
    if (ioRect.top > ioRect.bottom)
    {
      int aux = ioRect.top;
      ioRect.top = ioRect.bottom;
      ioRect.bottom = aux;
      Result = true;
    }
    else
      Result = false;
    
    return Result; 
  }
  
  public static boolean correctRectTopBottom(RectF ioRect)
  {
    boolean Result;
    if (ioRect.top > ioRect.bottom + 0.00001)
    {
      float aux = ioRect.top;
      ioRect.top = ioRect.bottom;
      ioRect.bottom = aux;
      Result = true;
    }
    else
      Result = false;
    
    return Result; 
  }
  
  /**
   * Strips every leading separator: "///a/b" gives "a/b", and a separator-only string or null
   * gives "".
   */
  public static String removeFirstExcessedPathSeparators(String iPath)
  {
    String Result = iPath != null ? iPath : "";
    if (!isEmpty(Result))
    {
      int Index;
      while (true)
      {
        Index = Result.indexOf(File.separator);
        if (Index != 0)
          break;
        
        if (Result.length() > 1)
          Result = Result.substring(1);
        else
        {
          Result = "";
          break;
        }
      }
    }
    
    return Result;
  }
  
  /**
   * Strips every trailing separator: "a/b//" gives "a/b" and "/" gives "". Separators inside the
   * path are kept.
   */
  public static String removeLastExcessedPathSeparators(String iPath)
  {
    String Result = iPath != null ? iPath : "";
    if (!isEmpty(Result))
    {
      int Index;
      while (true)
      {
        Index = Result.lastIndexOf(File.separator);
        // Stops when there is no separator or the last one is not the final character.
        if (Index < 0 || Index < Result.length() - 1)
          break;
        
        if (Result.length() > 1)
          Result = Result.substring(0, Index);
        else
        {
          Result = "";
          break;
        }
      }
    }
    
    return Result;
  }
  
  /**
   * Adds one separator only when neither side provides one, and never removes any. With '/': "a"
   * and "b" give "a/b", "a/" and "b" give "a/b", "a/" and "/b" give "a//b", and "" and "b" give
   * "b". Nulls count as empty.
   */
  public static String makePath(String iPath, String iFile)
  {
    String path = iPath != null ? iPath : "";
    String file = iFile != null ? iFile : "";
    
    String Result;
    if (path.endsWith(File.separator) || file.startsWith(File.separator))
    {
      Result = path+file;
    }
    else
    {
      Result = (!isEmpty(path) ? path+File.separator : "")+file;
    }
    
    return Result;
  }
  
  /**
   * Moves iCropRect back inside iBoundsRect without resizing it. The right and bottom checks run
   * after the left and top ones, so a crop larger than the bounds ends up aligned to the right and
   * bottom edges. Example: bounds 0..100 and crop 90..130 shift by -30 to 60..100.
   */
  public static void adjustRect(Rect iBoundsRect, Rect iCropRect)
  {
    if (iCropRect.left < iBoundsRect.left)
      iCropRect.offset(iBoundsRect.left - iCropRect.left, 0);
    
    if (iCropRect.right > iBoundsRect.right)
      iCropRect.offset(iBoundsRect.right - iCropRect.right, 0);

    if (iCropRect.top < iBoundsRect.top)
      iCropRect.offset(0, iBoundsRect.top - iCropRect.top);
    
    if (iCropRect.bottom > iBoundsRect.bottom)
      iCropRect.offset(0, iBoundsRect.bottom - iCropRect.bottom);
  }

  /**
   * All four edges count as inside, unlike Rect.contains, which excludes right and bottom. A null
   * rectangle never hits.
   */
  public static boolean hitTest(float x, float y, Rect r)
  {
    boolean result = r != null;
    if (result)
    {
      result &= x >= r.left;
      result &= y >= r.top;
      result &= x <= r.right;
      result &= y <= r.bottom;
    }
    
    return result;
  }
  
  public static boolean hitTest(float x, float y, RectF r)
  {
    boolean result = r != null;
    if (result)
    {
      result &= x >= r.left;
      result &= y >= r.top;
      result &= x <= r.right;
      result &= y <= r.bottom;
    }
    
    return result;
  }
  
  /**
   * Returns the index of the first handle hit, in getCropRectResizeAreas order: 0 top-left, then
   * clockwise through top middle, top-right, right middle, bottom-right, bottom middle,
   * bottom-left and left middle. It returns 8 for the centre circle and -1 otherwise. Corner
   * handles, the even indices, count only with iDrawCornersFlag, matching drawCropRect.
   */
  public static int hitTestCropRect(int iX, int iY, Context iContext, Rect iBoundsRect, Rect iCropRect, float iRadiusDp, boolean iDrawCornersFlag)
  {
    // Equality is checked before getCropRectResizeAreas normalises iCropRect in place.
    boolean EqualFlag = isEqual(iBoundsRect, iCropRect);
    Rect[] ResizeAreas = getCropRectResizeAreas(iContext, iCropRect, iRadiusDp);

    for (int ndx = 0; ndx < ResizeAreas.length; ndx++)
    {
      if (iDrawCornersFlag || (ndx % 2 != 0))
      {
        Rect Rt = ResizeAreas[ndx];
        // The touch radius is the handle's shorter side or 20 dp, whichever is larger, measured
        // from the handle centre. Example: 40-px handles at density 3 use 60 px.
        float hitRadius = Math.max(Math.min(Rt.right - Rt.left, Rt.bottom - Rt.top), Helpers.convertDpToPixels(20.0f, iContext));
        if (Helpers.hitTestRectCenter(iX, iY, Rt, hitRadius))
          return ndx;
      }
    }

    if (!EqualFlag)
    {
      // The centre-circle radius, a fifth of the crop's shorter side, matches BigRadius in
      // drawCropRect; the centre is tested only when the crop differs from the bounds.
      if (Helpers.hitTestRectCenter(iX, iY, iCropRect, Math.min(iCropRect.right - iCropRect.left, iCropRect.bottom - iCropRect.top) / 5f))
        return ResizeAreas.length;
    }

    return -1;
  }
  
  /**
   * Normalises iCropRect in place, then builds eight square handles with a side of twice the
   * radius in pixels, starting top-left and going clockwise. Right and bottom handles are inset by
   * one pixel. Example: radius 20 px and crop (0,0,200,100) give top-left (0,0,40,40), top middle
   * (80,0,120,40) and top-right (159,0,199,40).
   */
  public static Rect[] getCropRectResizeAreas(Context iContext, Rect iCropRect, float iRadiusDp)
  {
    correctRect(iCropRect);
    
    int Radius = Helpers.convertDpToPixels(iRadiusDp, iContext);
    
    int RectSide = Radius * 2;
    Rect[] ResizeAreas = {new Rect(iCropRect.left,  
                                   iCropRect.top,
                                   iCropRect.left + RectSide, 
                                   iCropRect.top  + RectSide), 
                          new Rect(((iCropRect.left + iCropRect.right) - RectSide) / 2, 
                                   iCropRect.top, 
                                   ((iCropRect.left + iCropRect.right) + RectSide) / 2, 
                                   iCropRect.top + RectSide), 
                          new Rect(iCropRect.right - RectSide - 1, 
                                   iCropRect.top, 
                                   iCropRect.right - 1, 
                                   iCropRect.top + RectSide), 
                          new Rect(iCropRect.right - RectSide - 1, 
                                   ((iCropRect.top + iCropRect.bottom) - RectSide) / 2, 
                                   iCropRect.right -1, 
                                   ((iCropRect.top + iCropRect.bottom) + RectSide) / 2), 
                          new Rect(iCropRect.right - RectSide - 1, 
                                   iCropRect.bottom - RectSide - 1, 
                                   iCropRect.right - 1, 
                                   iCropRect.bottom -1), 
                          new Rect(((iCropRect.left + iCropRect.right) - RectSide) / 2, 
                                   iCropRect.bottom - RectSide - 1, 
                                   ((iCropRect.left + iCropRect.right) + RectSide) / 2, 
                                   iCropRect.bottom - 1), 
                          new Rect(iCropRect.left, 
                                   iCropRect.bottom - RectSide - 1, 
                                   iCropRect.left + RectSide, 
                                   iCropRect.bottom - 1), 
                          new Rect(iCropRect.left,  
                                   ((iCropRect.top + iCropRect.bottom) - RectSide) / 2, 
                                   iCropRect.left + RectSide, 
                                   ((iCropRect.top + iCropRect.bottom) + RectSide) / 2)};
    return ResizeAreas;
  }
  
  /**
   * Measures the distance from the rectangle's centre, with a 0.00001 tolerance at the boundary.
   */
  public static boolean hitTestRectCenter(int iX, int iY, Rect iRect, float iHitRadius)
  {
    float cX = (iRect.left + iRect.right) / 2f;
    float cY = (iRect.top + iRect.bottom) / 2f;
    float dX = iX - cX;
    float dY = iY - cY;
    float radius = (float)Math.sqrt(dX*dX + dY*dY);
    return radius <= iHitRadius + 0.00001;
  }
  
  /**
   * Rect.contains excludes the right and bottom edges, unlike hitTest.
   */
  public static boolean hitTestRect(int x, int y, Rect rect)
  {
    return (rect != null) ? rect.contains(x, y) : false;
  }
  
  /**
   * Compares all four edges; both rectangles must be non-null.
   */
  public static boolean isEqual(Rect iRect1, Rect iRect2)
  {
    return (iRect1.left  == iRect2.left) &&
           (iRect1.top   == iRect2.top) &&
           (iRect1.right == iRect2.right) && 
           (iRect1.bottom == iRect2.bottom);
  }
  
  public static void drawCropRect(Context iContext, Canvas iCanvas, Rect iBoundsRect, Rect iCropRect, int iColor, float iRadiusDp, boolean iDrawCornersFlag)
  {
    // Both rectangles are normalised in place, so callers see the swapped coordinates afterwards.
    correctRect(iBoundsRect);
    correctRect(iCropRect);
    
    int Radius = Helpers.convertDpToPixels(iRadiusDp, iContext);
    float BigRadius = Math.min(iCropRect.right - iCropRect.left, iCropRect.bottom - iCropRect.top) / 5f;
    int RectSide = Radius * 2;

    // Dashed edge segments stop Offset (handle side plus 4 dp) from the middle and from the
    // corners, or 2 px from the corners when corner handles are hidden. Example: handle side 40
    // and 4 dp = 8 px give Offset 48, so a 200-wide top edge is dashed from 48 to 76 and from 124
    // to 152.
    int Offset = RectSide + Helpers.convertDpToPixels(4, iContext);
    boolean EqualFlag = isEqual(iBoundsRect, iCropRect);
    
    Paint Pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    Pnt.setStyle(Paint.Style.FILL_AND_STROKE);
    Pnt.setStrokeWidth(1);
    Pnt.setColor(iColor);
    Pnt.setPathEffect(null);
    Pnt.setAntiAlias(true);
    
    Rect[] ResizeAreas = Helpers.getCropRectResizeAreas(iContext, iCropRect, iRadiusDp);
    
    int ndx = 0;
    for (Rect Rt: ResizeAreas)
    {
      // Middle handles, the odd indices, are always drawn; corners only with iDrawCornersFlag,
      // matching hitTestCropRect.
      if (iDrawCornersFlag || (ndx % 2 != 0))
        iCanvas.drawRect(Rt, Pnt);
      ndx++;
    }
    
    Pnt.setStyle(Paint.Style.STROKE);
    Pnt.setStrokeWidth(2);

    // The centre circle, and later the dashed bounds outline, appear only when the crop differs
    // from the bounds.
    if (!EqualFlag)
      iCanvas.drawCircle((iCropRect.left + iCropRect.right) / 2, (iCropRect.top + iCropRect.bottom) / 2, BigRadius, Pnt);
    
    Pnt.setStrokeWidth(1);

    // Uses a pattern of 2 px drawn and 6 px gap for the eight edge segments and the bounds
    // outline.
    PathEffect DashPath = new DashPathEffect(new float[] {2, 6}, 0);
    Pnt.setPathEffect(DashPath);
    iCanvas.drawLine(iCropRect.left + (iDrawCornersFlag ? Offset : 2),
                     iCropRect.top, 
                     (iCropRect.left + iCropRect.right - Offset) / 2, 
                     iCropRect.top, Pnt);
    iCanvas.drawLine((iCropRect.left + iCropRect.right + Offset) / 2,
                     iCropRect.top, 
                     iCropRect.right - (iDrawCornersFlag ? Offset : 2), 
                     iCropRect.top, Pnt);
    
    iCanvas.drawLine(iCropRect.right,
                     iCropRect.top + (iDrawCornersFlag ? Offset : 2), 
                     iCropRect.right, 
                     (iCropRect.top + iCropRect.bottom - Offset) / 2, Pnt);
    iCanvas.drawLine(iCropRect.right,
                     (iCropRect.top + iCropRect.bottom + Offset) / 2,
                     iCropRect.right,
                     iCropRect.bottom - (iDrawCornersFlag ? Offset : 2), Pnt);

    iCanvas.drawLine(iCropRect.right - (iDrawCornersFlag ? Offset : 2),
                     iCropRect.bottom, 
                     (iCropRect.left + iCropRect.right + Offset) / 2, 
                     iCropRect.bottom, Pnt);
    iCanvas.drawLine((iCropRect.left + iCropRect.right - Offset) / 2,
                     iCropRect.bottom, 
                     iCropRect.left + (iDrawCornersFlag ? Offset : 2), 
                     iCropRect.bottom, Pnt);
    
    iCanvas.drawLine(iCropRect.left,
                     iCropRect.bottom - (iDrawCornersFlag ? Offset : 2), 
                     iCropRect.left, 
                     (iCropRect.top + iCropRect.bottom + Offset) / 2, Pnt);
    iCanvas.drawLine(iCropRect.left,
                     (iCropRect.top + iCropRect.bottom - Offset) / 2,
                     iCropRect.left,
                     iCropRect.top + (iDrawCornersFlag ? Offset : 2), Pnt);

    if (!EqualFlag)
    {
      Pnt.setStrokeWidth(1);
      iCanvas.drawRect(iBoundsRect, Pnt);
    }
    Pnt.setPathEffect(null);
  }
  
  /**
   * Builds a horizontal three-stop gradient with full iTextBkColor in the middle and half its
   * alpha at both ends. Example: alpha 200 gives 100 at the edges. The drawable has no size until
   * setSize or setBounds is called, as drawTextNew does.
   */
  public static Drawable getTextBkDrawable(int iTextBkColor)
  {
    int a = (int)(Color.alpha(iTextBkColor) * 0.5f);
    int r = Color.red(iTextBkColor);
    int g = Color.green(iTextBkColor);
    int b = Color.blue(iTextBkColor);
    
    GradientDrawable result = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                   new int[] {Color.argb(a, r, g, b),
                                                   iTextBkColor,
                                                   Color.argb(a, r, g, b)});
    result.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    result.setShape(GradientDrawable.RECTANGLE);

    return result;
  }
  
  public static Drawable createBackgroundDrawable(int iBkColor, int iFaceColor, int iOffset)
  {
    return new ShapeDrawable(new ColorRoundRectShape(iBkColor, iFaceColor, iOffset, 2, 6f));
  }
  
  public static Drawable createBackgroundDrawable(int iFaceColor, int iOffset, ColorRectShape.IGetBackgroundListener getBackgroundListener)
  {
    return new ShapeDrawable(new ColorRoundRectShape(iFaceColor, iOffset, 2, 8f, getBackgroundListener));
  }
  
  public static Drawable createLinesDrawable(int iColor, int iWidth)
  {
    return new ShapeDrawable(new ColorLineShape(iColor, iWidth, 1));
  }
  
  public static BitmapDrawable getBitmapDrawable(Context iContext, int iDrawableId)
  {
    return getBitmapDrawable(iContext.getResources(), iDrawableId);
  }
  
  /**
   * BitmapFactory.decodeResource returns null when the resource cannot be decoded, which gives a
   * drawable without a bitmap.
   */
  @SuppressWarnings("deprecation")
  public static BitmapDrawable getBitmapDrawable(Resources iResources, int iDrawableId)
  {
    return new BitmapDrawable(iResources, BitmapFactory.decodeResource(iResources, iDrawableId));
  }
  
  /**
   * True only for an existing, writable directory; deleteDirectory and clearDirectory refuse
   * anything else.
   */
  public static boolean checkDirectory(File iDir)
  {
    return ((iDir != null) && iDir.exists() && iDir.isDirectory() && iDir.canWrite());
  }

  /**
   * Returns the text after the last '.' anywhere in the path: "a/photo.jpg" gives "jpg", "photo."
   * gives "", and "/dir.v2/file" gives "v2/file". No dot, null or empty gives "".
   */
  public static String extractFileExtension(String iFilePath)
  {
    try
    {
      if (iFilePath != null && iFilePath.length() > 0)
      {
        int ndx = iFilePath.lastIndexOf('.');
        if (ndx >= 0)
          return iFilePath.substring(ndx + 1);
      }
    }
    catch (Exception e) { }
    
    return "";
  }
  
  /**
   * "/x/photo.jpg" gives "photo", "/x/photo" gives "photo", and a null path gives "".
   */
  public static String extractFileName(String path)
  {
    String result;
    try
    {
      result = path;
      if (!Helpers.isEmpty(path))
      {
        File f = new File(path);
        if (f != null)
        {
          String name = f.getName();
          int ndx = name.lastIndexOf('.');
          result = (ndx >= 0) ? name.substring(0, ndx) : name;
        }
      }
    }
    catch (Throwable e)
    {
      result = path;
    }
    
    return notNullString(result);
  }
 
  /**
   * False for an empty name or one containing any ILLEGAL_CHARACTERS entry. A null name throws.
   * Path separators are not in that list, so a name containing '/' passes.
   */
  public static boolean checkFileName(String iFileName)
  {
    if (iFileName.length() > 0)
    {
      for (char c : ILLEGAL_CHARACTERS)
      {
        int n = iFileName.length();
        for (int i = 0; i < n; i++)
          if (iFileName.charAt(i) == c)
            return false;
      }
      return true;
    }
    
    return false;
  }
  
  /**
   * Deletes iDir only after clearDirectory has removed all its contents; any failure leaves what
   * remains and returns false.
   */
  public static boolean deleteDirectory(File iDir)
  {
    if (checkDirectory(iDir))
    {
      if (clearDirectory(iDir))
        return iDir.delete();
    }
    
    return false;
  }
  
  /**
   * Deletes contents depth-first and stops at the first entry that cannot be removed, so a failure
   * can leave the directory partly cleared. Each subdirectory must itself be writable for the
   * recursive call to clear it. The final listing confirms nothing is left.
   */
  public static boolean clearDirectory(File iDir)
  {
    if (checkDirectory(iDir))
    {
      File[] children = iDir.listFiles();
      for (File f : children)
      {
        if (f.isDirectory() && !clearDirectory(f))
          return false;
        if (!f.delete())
          return false;
      }
      
      return iDir.listFiles().length == 0;
    }
    
    return false;
  }
  
  /**
   * Copies in 1 KB chunks, overwriting any existing destination, and returns whether the
   * destination exists afterwards. Missing files or I/O errors give false.
   */
  public static boolean copyfile(File iSrc, File ioDst)
  {
    try
    {
      if ((iSrc != null) && (ioDst != null))
      {
        InputStream in = new FileInputStream(iSrc);
        OutputStream out = null;
        try
        {
          out = new FileOutputStream(ioDst);

          byte[] buf = new byte[1024];
          int len;
        
          while ((len = in.read(buf)) > 0)
              out.write(buf, 0, len);
        }
        finally
        {
          // The nested finally closes the input even when closing the output throws.
          try
          {
            if (out != null)
              out.close();
          }
          finally
          {
            in.close();
          }
        }
        
        return ioDst.exists();
      }
    }
    catch (FileNotFoundException e) {}
    catch (IOException e) {}
    
    return false;
  }
  
  /**
   * Walks up the path one separator at a time until it names an existing directory. Example:
   * "/sdcard/x/y.txt" with /sdcard/x present gives "/sdcard/x". If no part exists, or the name has
   * no separator and is not a directory, the result is "".
   */
  public static String getCorrectPath(String iPath)
  {
    String path = iPath != null ? iPath : "";
    if (path.length() > 0)
    {
      File dir = new File(path);
      if (!dir.exists() || !dir.isDirectory())
      {
        int ndx = path.lastIndexOf(File.separator);
        if (ndx >= 0)
          return getCorrectPath(path.substring(0, ndx));
      }
      else
        return path;
    }
    
    return "";
  }

  public static void showKeyboard(Context iContext, View v)
  {
    if (v != null && iContext != null)
    {
      InputMethodManager imm = (InputMethodManager)iContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
  }
  
  /**
   * Needs the view's window token, and a view not attached to a window has none, so nothing
   * happens. iContext must be non-null whenever v is.
   */
  public static void hideKeyboard(Context iContext, View v)
  {
    if (v != null)
    {
      InputMethodManager imm = (InputMethodManager) iContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
        IBinder binder = v.getWindowToken();
        if (binder != null)
          imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
  }
  
  /**
   * For an activity the decor view's token is used. For any other context, toggleSoftInput flips
   * the keyboard, which shows it if it was hidden.
   */
  public static void hideKeyboard(Context iContext)
  {
    if (iContext != null)
    {
      InputMethodManager imm = (InputMethodManager) iContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
        if (iContext instanceof Activity)
          hideKeyboard(iContext, ((Activity)iContext).getWindow().getDecorView());
        else
          imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
      }
    }
  }
  
  // className: drawable, id, string, color
  public static int getResourseIdByName(String packageName, String className, String name) 
  {
    int id = 0;
    try 
    {
      // Reads the nested classes of packageName.R by reflection. Each nested class name has the
      // form R$kind, and the part after '$' is matched against className. The field is static, so
      // getInt ignores its argument. Any reflection failure goes to ExHelper and gives 0.
      Class[] classes = Class.forName(packageName + ".R").getClasses();
      Class<?> desireClass = null;

      for (int i = 0; i < classes.length; i++) 
      {
        if (classes[i].getName().split("\\$")[1].equals(className))
        {
          desireClass = classes[i];
          break;
        }
      }

      if (desireClass != null)
        id = desireClass.getField(name).getInt(desireClass);
    }
    catch (ClassNotFoundException e) { ExHelper.processException(e); }
    catch (IllegalArgumentException e) { ExHelper.processException(e); }
    catch (SecurityException e) { ExHelper.processException(e); }
    catch (IllegalAccessException e) { ExHelper.processException(e); }
    catch (NoSuchFieldException e) { ExHelper.processException(e); }

    return id;
  }

  /**
   * LightingColorFilter multiplies each source channel by the matching channel of iBlendColor over
   * 255, and the paint alpha comes from iBlendColor. Example: a blend colour with green 128
   * roughly halves the green channel.
   */
  public static Paint getFilterPaint(int iBlendColor)
  {
    Paint FilterPaint = new Paint();
    ColorFilter Filter = new LightingColorFilter(iBlendColor, 1);
    FilterPaint.setColorFilter(Filter);
    FilterPaint.setAlpha(Color.alpha(iBlendColor));
    return FilterPaint;
  }

  /**
   * Translucent colours use a colour matrix that scales each channel, alpha included, by the
   * colour's component over 255. Opaque colours use LightingColorFilter, which leaves alpha
   * untouched. Example: argb(128, 255, 0, 0) keeps red, removes green and blue, and halves alpha.
   */
  public static ColorFilter getBlendFilter(int iBlendColor)
  {
    ColorFilter Result;
    
    int a = Color.alpha(iBlendColor);
    if (a < 255)
    {
      float alpha = (float) a / 255f;
      float red = (float) Color.red(iBlendColor) / 255f;
      float green = (float) Color.green(iBlendColor) / 255f;
      float blue = (float) Color.blue(iBlendColor) / 255f;
      
      float[] matrix = { red, 0, 0, 0, 0,
                         0, green, 0, 0, 0,
                         0, 0, blue, 0, 0,
                         0, 0, 0, alpha, 0 };
      
      Result = new ColorMatrixColorFilter(new ColorMatrix(matrix));
    }
    else
      Result = new LightingColorFilter(iBlendColor, 1);
    
    return Result;
  }
  
  /**
   * A blend colour of 0 gives a paint without a filter.
   */
  public static Paint getBlendPaint(int iBlendColor)
  {
    Paint resultPaint;
    resultPaint = new Paint();
    if (iBlendColor != 0)
      resultPaint.setColorFilter(getBlendFilter(iBlendColor));

    return resultPaint;
  }

  /**
   * Posterises each colour channel to four levels, each the middle of its 64-wide band: 0..63
   * becomes 32, 64..127 96, 128..191 160 and 192..255 224. Alpha is kept. The bitmap must be
   * mutable: setPixel on an immutable one throws, which is reported and gives false.
   */
  public static boolean quantizeImage(Bitmap ioImage)
  {
    try
    {
      byte[] quantize_map = new byte[256];
      for (int i = 0; i < 256; i++)
        quantize_map[i] = (byte)((i / 64) * 64 + 32);

      int w = ioImage.getWidth();
      int h = ioImage.getHeight();

      for (int x = 0; x < w; x++)
        for (int y = 0; y < h; y++)
        {
          int c = ioImage.getPixel(x, y);

          int a = Color.alpha(c);
          // The table holds signed bytes, so 160 and 224 read back negative; & 0xFF restores them.
          int r = quantize_map[Color.red(c)] & 0xFF;
          int g = quantize_map[Color.green(c)] & 0xFF;
          int b = quantize_map[Color.blue(c)] & 0xFF;

          c = Color.argb(a, r, g, b);
          ioImage.setPixel(x, y, c);
        }

      return true;
    }
    catch (Exception e)
    {
      ExHelper.processException(e);
      return false;
    }
  }
  
  /**
   * Replaces the bar's drawable with three layers, each with 5 px corners: a fully shown
   * background gradient, then secondary and primary progress gradients clipped from the left. The
   * layer ids tell ProgressBar which layer each progress level drives.
   */
  @SuppressLint("RtlHardcoded")
  public static void setProgressBarColours(final ProgressBar progressBar,
                                           int bgCol1, int bgCol2, int fg1Col1, int fg1Col2,
                                           int value1, int fg2Col1, int fg2Col2, int value2) 
  {
    Orientation fgGradDirection = Orientation.TOP_BOTTOM;
    Orientation bgGradDirection = Orientation.TOP_BOTTOM;

    GradientDrawable bgGradDrawable = new GradientDrawable(bgGradDirection, new int[] { bgCol1, bgCol2 });
    bgGradDrawable.setShape(GradientDrawable.RECTANGLE);
    bgGradDrawable.setCornerRadius(5.0f);

    ClipDrawable bgclip = new ClipDrawable(bgGradDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    // Level 10000 is the top of ClipDrawable's range, so the background is never clipped.
    bgclip.setLevel(10000);

    GradientDrawable fg2GradDrawable = new GradientDrawable(fgGradDirection, new int[] { fg2Col1, fg2Col2 });
    fg2GradDrawable.setShape(GradientDrawable.RECTANGLE);
    fg2GradDrawable.setCornerRadius(5.0f);

    ClipDrawable fg2clip = new ClipDrawable(fg2GradDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

    GradientDrawable fg1GradDrawable = new GradientDrawable(fgGradDirection, new int[] { fg1Col1, fg1Col2 });
    fg1GradDrawable.setShape(GradientDrawable.RECTANGLE);
    fg1GradDrawable.setCornerRadius(5.0f);

    ClipDrawable fg1clip = new ClipDrawable(fg1GradDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

    Drawable[] progressDrawables = { bgclip, fg2clip, fg1clip };
    LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);

    progressLayerDrawable.setId(0, android.R.id.background);
    progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
    progressLayerDrawable.setId(2, android.R.id.progress);

    // The new drawable has no bounds yet, so the old drawable's bounds are copied over and it
    // draws correctly before the next layout.
    Rect bounds = progressBar.getProgressDrawable().getBounds();

    progressBar.setProgressDrawable(progressLayerDrawable);
    progressBar.getProgressDrawable().setBounds(bounds);

    // ProgressBar ignores a setProgress equal to its current value, so setting a different value
    // first makes the final call update the new drawable's level.
    if (value1 == 0)
      progressBar.setProgress(1);
    else
      progressBar.setProgress(0);
    progressBar.setProgress(value1);

    if (value2 == 0)
        progressBar.setSecondaryProgress(1);
    else
        progressBar.setSecondaryProgress(0);
    progressBar.setSecondaryProgress(value2);

    progressBar.invalidate();
  }
  
  /**
   * True only when the package of iContext holds iPermission; a null context or an empty name
   * gives false.
   */
  public static boolean checkPermissions(Context iContext, String iPermission)
  {
    if (iContext != null && !isEmpty(iPermission))
    {
      PackageManager pm = iContext.getPackageManager();
      return ((pm != null) && (pm.checkPermission(iPermission, iContext.getPackageName()) == PackageManager.PERMISSION_GRANTED));
    }
    
    return false;
  }
  
  public static int getTextWidth(String iText, float iTextSize)
  {
    return getTextWidth(iText, iTextSize, null);
  }
  
  /**
   * Returns the advance width from measureText, truncated; empty or null text gives 0.
   */
  public static int getTextWidth(String iText, float iTextSize, Typeface tf)
  {
    if (!isEmpty(iText))
    {
      TextPaint pnt = new TextPaint(TextPaint.LINEAR_TEXT_FLAG|TextPaint.ANTI_ALIAS_FLAG);
      pnt.setStyle(Paint.Style.FILL);
      pnt.setTextSize(iTextSize);
      pnt.setTextAlign(Paint.Align.LEFT);
      
      if (tf != null)
        pnt.setTypeface(tf);

      return (int)pnt.measureText(iText);
    }
    
    return 0;
  }

  public static int getTextHeight(String iText, float iTextSize)
  {
    return getTextHeight(iText, iTextSize, null);
  }

  public static int getTextHeight(String iText, float iTextSize, Typeface tf)
  {
    if (!isEmpty(iText))
    {
      TextPaint pnt = new TextPaint(TextPaint.LINEAR_TEXT_FLAG|TextPaint.ANTI_ALIAS_FLAG);
      pnt.setStyle(Paint.Style.FILL);
      pnt.setTextSize(iTextSize);
      pnt.setTextAlign(Paint.Align.LEFT);
      
      if (tf != null)
        pnt.setTypeface(tf);

      return getTextHeight(iText, pnt);
    }
    
    return 0;
  }
  
  /**
   * Scales the ink height from getTextBounds by the ratio of advance width to ink width. Example:
   * bounds 40×10 and advance 44 give 1.1 × 10 = 11. Zero-width bounds use factor 1.
   */
  public static int getTextHeight(String iText, Paint pnt)
  {
    int Result = 0;
    if (!isEmpty(iText))
    {
      Rect TextBounds = new Rect();
      pnt.getTextBounds(iText, 0, iText.length(), TextBounds);

      float w = pnt.measureText(iText);
      float f = TextBounds.width() > 0 ? w / (float)TextBounds.width() : 1f;

      Result = (int)(f * TextBounds.height());
    }

    return Result;
  }
  
  public static void setVisibility(View v, int visibility)
  {
    if (v != null)
      v.setVisibility(visibility);
  }

  /**
   * false means GONE, so the view also leaves the layout.
   */
  public static void setVisibility(View v, boolean visibilityFlag)
  {
    setVisibility(v, visibilityFlag ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Draws the source twice into a new bitmap of the same size: first filtered with iBackColor,
   * then with iFaceColor on top unless it equals the back colour or is 0. Both filters come from
   * getBlendFilter. Both colours 0 give a transparent bitmap, and a null source gives null.
   */
  public static Bitmap getContouredBitmap(Bitmap iSrcBitmap, int iBackColor, int iFaceColor)
  {
    Bitmap bitmap = null;
    
    if (iSrcBitmap != null)
    {
      int w = iSrcBitmap.getWidth();
      int h = iSrcBitmap.getHeight();

      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      if (iBackColor != 0)
      {
        ColorFilter backFilter = getBlendFilter(iBackColor);
        paint.setColorFilter(backFilter);
        canvas.drawBitmap(iSrcBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
      }

      if (iFaceColor != iBackColor && iFaceColor != 0)
      {
        ColorFilter faceFilter = getBlendFilter(iFaceColor);
        paint.setColorFilter(faceFilter);
        canvas.drawBitmap(iSrcBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
      }
    }

    return bitmap;
  }
  
  /**
   * A face colour of 0 gives a transparent bitmap of the source's size.
   */
  public static Bitmap getBlendBitmap(Bitmap iSrcBitmap, int iFaceColor)
  {
    Bitmap bitmap = null;
    
    if (iSrcBitmap != null)
    {
      int w = iSrcBitmap.getWidth();
      int h = iSrcBitmap.getHeight();

      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      if (iFaceColor != 0)
      {
        ColorFilter faceFilter = getBlendFilter(iFaceColor);
        paint.setColorFilter(faceFilter);
        canvas.drawBitmap(iSrcBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
      }
    }

    return bitmap;
  }
  
  /**
   * Makes a bitmap sized to the bold monospace text plus 2 px each way and draws the text with
   * drawTextNew, centred and without a background. Empty text measures 0, giving a 2×2 bitmap.
   */
  public static Bitmap getTextBitmap(int[]  iTextColors,
                                     int    iTextShadowColor,
                                     float  iTextSize,
                                     String text)
  {
    Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    int w = getTextWidth(text, iTextSize, tf) + 2;
    int h = getTextHeight(text, iTextSize, tf) + 2;
    
    Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    
    Canvas cnv = new Canvas(resultBitmap);
    cnv.drawColor(Color.TRANSPARENT);
    drawTextNew(cnv,
                w / 2,
                h / 2,
                Align.CENTER,
                VertAlign.CENTER,
                iTextColors,
                iTextShadowColor,
                iTextSize,
                Color.TRANSPARENT,
                text);
    
    return resultBitmap;
  }
  
  /**
   * Only the layout params fields change; without a requestLayout call the new size shows at the
   * next layout pass. Views without layout params are skipped.
   */
  public static void setSize(View v, int w, int h)
  {
    if (v != null && v.getLayoutParams() != null)
    {
      v.getLayoutParams().width = w;
      v.getLayoutParams().height = h;
    }
  }

  public static void setWidth(View v, int w)
  {
    if (v != null && v.getLayoutParams() != null)
    {
      v.getLayoutParams().width = w;
    }
  }

  public static void setHeight(View v, int h)
  {
    if (v != null && v.getLayoutParams() != null)
    {
      v.getLayoutParams().height = h;
    }
  }
  
  /**
   * Sets the bounds to (0,0,w,h), taking each side as the smaller of the drawable's intrinsic size
   * and the view's size, or its measured size before layout. Returns true only when the bounds
   * changed.
   */
  public static boolean updateDrawableBounds(View v, Drawable iDrawable)
  {
    if (v != null && iDrawable != null)
    {
      Rect bounds = iDrawable.getBounds();
      int w = Math.min(iDrawable.getIntrinsicWidth(), v.getWidth() > 0 ? v.getWidth() : v.getMeasuredWidth());
      int h = Math.min(iDrawable.getIntrinsicHeight(), v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight());
      
      if (bounds.width() != w || bounds.height() != h)
      {
        iDrawable.setBounds(0, 0, w, h);
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Rebuilds an AnimationDrawable frame by frame through tileify with clipping, keeping the
   * durations and one-shot mode. Every frame and the result get level 10000, so the clip shows
   * them whole. Other drawables are returned unchanged.
   */
  public static Drawable tileifyIndeterminate(Drawable drawable) 
  {
    if (drawable instanceof AnimationDrawable)
    {
      AnimationDrawable background = (AnimationDrawable) drawable;
      int N = background.getNumberOfFrames();
      AnimationDrawable newBg = new AnimationDrawable();
      newBg.setOneShot(background.isOneShot());

      for (int i = 0; i < N; i++)
      {
        Drawable frame = tileify(background.getFrame(i), true);
        frame.setLevel(10000);
        newBg.addFrame(frame, background.getDuration(i));
      }
      
      newBg.setLevel(10000);
      drawable = newBg;
    }
    
    return drawable;
  }

  /**
   * A BitmapDrawable becomes a rounded ShapeDrawable whose shader repeats the bitmap horizontally
   * and stretches its edge pixels vertically. With clip it is wrapped in a left-anchored
   * horizontal ClipDrawable, so levels can show part of it. Other drawables pass through.
   */
  @SuppressWarnings("deprecation")
  public static Drawable tileify(Drawable drawable, boolean clip) 
  {
    if (drawable instanceof BitmapDrawable)
    {
      Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();

      drawable = new ShapeDrawable(getDrawableShape());
      BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
      ((ShapeDrawable)drawable).getPaint().setShader(bitmapShader);

      if (clip)
        drawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }
    
    return drawable;
  }
  
  /**
   * Rounded rectangle with a 5-px radius on all four corners and no inner hole.
   */
  public static Shape getDrawableShape() 
  {
    float r = 5f;
    float[] roundedCorners = new float[] { r, r, r, r, r, r, r, r };
    return new RoundRectShape(roundedCorners, null, null);
  }
  
  /**
   * Reads textColorPrimaryInverse from the platform Theme style. When the attribute is not a
   * resource reference the id is 0 and defaultColor is kept.
   */
  public static int getMenuTextColor(Context context, int defaultColor)
  {
    int color = defaultColor;
    if (context != null)
    {
      TypedArray ta = context.getTheme().obtainStyledAttributes(android.R.style.Theme, new int[] { android.R.attr.textColorPrimaryInverse });
      if (ta != null)
      {
        int attributeResourceId = ta.getResourceId(0, 0);
        if (attributeResourceId != 0)
          color = context.getResources().getColor(attributeResourceId);
        ta.recycle();
      }
    }
    return color;
  }
  
  /**
   * Convert the image to an image mask.
   * 
   * @param b the image to process
   * @param w - result bitmap width
   * @param h - result bitmap height
   * @return img the image converted to an image mask
   */
  public static Bitmap convertToAlphaMask(Bitmap b, int w, int h)
  {
    Bitmap bitmap;
    
    if (b == null || b.isRecycled())
      return null;
    
    // ALPHA_8 stores only alpha, so drawing into it keeps the source's transparency and drops
    // colour. A source of another size is stretched to w×h.
    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
    Canvas c = new Canvas(bitmap);
    if (b.getWidth() == w && b.getHeight() == h)
      c.drawBitmap(b, 0, 0, null);
    else
      c.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, w, h), null);
      
    return bitmap;
  }
  
  public static Bitmap convertToAlphaMask(Bitmap b)
  {
    if (b == null || b.isRecycled())
      return null;
    
    return convertToAlphaMask(b, b.getWidth(), b.getHeight());
  }
  
  /**
   * Uses the drawable's intrinsic size as the target size.
   */
  public static Bitmap getDrawableBitmap(Drawable iDrawable)
  {
    return (iDrawable != null) ? getDrawableBitmap(iDrawable, iDrawable.getIntrinsicWidth(), iDrawable.getIntrinsicHeight()) : null;
  }
  
  /**
   * A BitmapDrawable that already matches w×h returns its own bitmap, which the caller then shares
   * and must not recycle. Otherwise a new w×h copy is made. Other drawables are rendered at
   * intrinsic size and then scaled, and that intermediate bitmap is recycled. A null drawable, or
   * a w or h of 0, gives null.
   */
  public static Bitmap getDrawableBitmap(Drawable iDrawable, int w, int h)
  {
    Bitmap bitmap = null;
    
    if ((iDrawable != null) && (w != 0) && (h != 0))
    {
      boolean sourceFlag = false;
      if (iDrawable instanceof BitmapDrawable)
      {
        bitmap = ((BitmapDrawable)iDrawable).getBitmap();
        sourceFlag = true;
      }

      if (bitmap == null)
      {
        bitmap = Bitmap.createBitmap(iDrawable.getIntrinsicWidth(), iDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(bitmap);
        cnv.drawColor(Color.TRANSPARENT);
        iDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        iDrawable.draw(cnv);
      }

      if (bitmap != null)
      {
        if (bitmap.getWidth() != w || bitmap.getHeight() != h)
        {
          Bitmap scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
          Canvas cnv = new Canvas(scaledBitmap);
          cnv.drawColor(Color.TRANSPARENT);
          cnv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, w, h), null);
          if (!sourceFlag)
            bitmap.recycle();
          bitmap = scaledBitmap;
        }
      }
    }
    
    return bitmap;
  }
  
  /**
   * Returns a new w×h bitmap in which the pattern, scaled to w×h, is painted through the source's
   * alpha. An ALPHA_8 bitmap drawn with a shader paint takes its colours from the shader. The mask
   * keeps the source size and sits at the top-left, since RIGHT and BOTTOM place it right of and
   * below the anchor. Without a usable pattern or size, src itself is returned.
   */
  public static Bitmap applyPatternToBitmap(Bitmap src, Drawable pattern, int w, int h)
  {
    Bitmap bitmap = src;
    
    if (src != null && w > 0 && h > 0)
    {
      Bitmap patternBitmap = getDrawableBitmap(pattern, w, h);
      if (patternBitmap != null)
      {
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(patternBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(bitmap);
        drawBitmap(resultCanvas, convertToAlphaMask(src), 0, 0, paint, Paint.Align.RIGHT, Helpers.VertAlign.BOTTOM);
      }
    }
    
    return bitmap;
  }

  /**
   * Truncates the result: 10 dp at density 1.5 gives 15, and 3 dp gives 4.
   */
  public static int convertDpToPixels(float dp, Context context)
  {
    return (int)(context.getResources().getDisplayMetrics().density * dp);
  }
  
  public static float convertPixelsToDp(float px, Context context)
  {
    return px / context.getResources().getDisplayMetrics().density;
  }
  
  public static int getScreenWidth(Context context)
  {
    int Result = 0;
    
    if (context != null && context.getResources() != null && context.getResources().getDisplayMetrics() != null)
    {
      Result = context.getResources().getDisplayMetrics().widthPixels;
    }
    
    return Result;
  }
  
  public static int getScreenHeight(Context context)
  {
    int Result = 0;
    
    if (context != null && context.getResources() != null && context.getResources().getDisplayMetrics() != null)
    {
      Result = context.getResources().getDisplayMetrics().heightPixels;
    }
    
    return Result;
  }
  
  /**
   * Invalidates only visible views; postInvalidate may be called from any thread.
   */
  public static void postInvalidate(View v)
  {
    if (v != null && (v.getVisibility() == View.VISIBLE))
      v.postInvalidate();
  }
  
  /**
   * Truncates toward zero to a multiple of scale: 7.3 with 0.5 gives 7.0, and -7.3 gives -7.0. A
   * scale of 0.00001 or less returns the value unchanged.
   */
  public static double round(double value, double scale)
  {
    if (scale > 0.00001)
      return (int)(value / scale) * scale;
    else
      return value;
  }
  
  /**
   * Instance method that measures v and its descendants with unspecified specs. It grows size,
   * used for both input and output, to the largest width and height seen, each including that
   * view's padding; size never shrinks. Nested groups are handled by recursion, and any error
   * stops the walk silently.
   */
  public void requestLayout(View v, Point size)
  {
    try
    {
      if (v != null && size != null)
      {
        if (!v.isLayoutRequested())
          v.requestLayout();
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int vw = v.getMeasuredWidth();
        int vh = v.getMeasuredHeight();
        
        vw += v.getPaddingLeft() + v.getPaddingRight();
        vh += v.getPaddingTop() + v.getPaddingBottom();
        
        if (vw > size.x)
          size.x = vw;

        if (vh > size.y)
          size.y = vh;

        if (v instanceof ViewGroup)
        {
          for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
          {
            View child = ((ViewGroup) v).getChildAt(i);
            if (child != null)
            {
              if (!child.isLayoutRequested())
                child.requestLayout();
              child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

              int cw = child.getMeasuredWidth();
              int ch = child.getMeasuredHeight();
              
              cw += child.getPaddingLeft() + child.getPaddingRight();
              ch += child.getPaddingTop() + child.getPaddingBottom();
    
              if (cw > size.x)
                size.x = cw;

              if (ch > size.y)
                size.y = ch;
              
              if (child instanceof ViewGroup)
              {
                requestLayout((ViewGroup)child, size);
              }
            }
          }
        }
      }
    }
    catch (Throwable e) {}
  }
  
  public static boolean checkRange(int min, int value, int max) { return (value >= min) && (value <= max); }
  /**
   * Both ends are widened by CompEps, so checkRange(1, 1.000005, 2) is true.
   */
  public static boolean checkRange(double min, double value, double max) { return (value >= min - Helpers.CompEps) && (value <= max + Helpers.CompEps); }
  
  public static int compareValues(int v1, int v2) { return (v1 < v2) ? -1 : (v1 > v2 ? 1 : 0); }
  /**
   * Values within CompEps count as equal: compareValues(1.0, 1.000005) is 0.
   */
  public static int compareValues(double v1, double v2) { return (v1 < v2 - Helpers.CompEps) ? -1 : (v1 > v2 + Helpers.CompEps ? 1 : 0); }
  
  public static boolean isVisible(View v) { return v != null && v.getVisibility() == View.VISIBLE;  }
  
  public static String notNullString(String str) { return str == null ? "" : str; }
  
  /**
   * Null or empty str gives def, or "" when def is null too.
   */
  public static String validString(String str, String def) { return Helpers.isEmpty(str) ? notNullString(def) : str; }
  
  /**
   * Unspecified specs give the view's preferred size regardless of its parent's limits; null gives
   * (0, 0).
   */
  public static Point measureView(View v)
  {
    Point point;
    if (v != null)
    {
      if (!v.isLayoutRequested())
        v.requestLayout();
      v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      point = new Point(v.getMeasuredWidth(), v.getMeasuredHeight());
    }
    else
      point = new Point(0, 0);
    
    return point;
  }
  
  /**
   * Changes only views whose params support margins, and, like setSize, leaves the layout to the
   * next pass.
   */
  public static void setLeftMargin(View v, int value)
  {
    if (v != null && v.getLayoutParams() != null && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
      ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).leftMargin = value;
  }
  
  public static void setRightMargin(View v, int value)
  {
    if (v != null && v.getLayoutParams() != null && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
      ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).rightMargin = value;
  }
  
  /**
   * Blocks the calling thread for up to 60 s while tasks finish. If they have not, it waits again
   * in 60 s steps for as long as tasks keep running, whether or not shutdownNowFlag interrupted
   * them.
   */
  public static void shutdownAndAwaitTermination(ExecutorService pool, boolean shutdownNowFlag)
  {
    if (pool != null && !pool.isShutdown())
    {
      pool.shutdown(); // Disable new tasks from being submitted
      try 
      {
        // Wait a while for existing tasks to terminate
        if (!pool.awaitTermination(60, TimeUnit.SECONDS)) 
        {
          // Cancel currently executing tasks
          if (shutdownNowFlag)
            pool.shutdownNow();
          // Wait a while for tasks to respond to being cancelled
          while (!pool.awaitTermination(60, TimeUnit.SECONDS)); 
        }
      }
      catch (InterruptedException e) 
      {
        // (Re-)Cancel if current thread also interrupted
        pool.shutdownNow();
        // Preserve interrupt status
        Thread.currentThread().interrupt();
      }
    }
  }
  
  /**
   * Shuts the executor down on a new thread so the caller is not blocked, then runs runnable on
   * that thread even if shutdown throws. When the executor is null or already shut down, runnable
   * runs at once on the calling thread, so the thread that runs it depends on the executor's
   * state.
   */
  public static void stopExecutor(final ExecutorService executor, final Runnable runnable)
  {
    if (executor != null && !executor.isShutdown())
    {
      Thread th = new Thread()
      {
        @Override
        public void run()
        {
        	try
        	{
            if (executor != null && !executor.isShutdown())
              shutdownAndAwaitTermination(executor, true);
        	}
        	finally
        	{
        	  if (runnable != null)
        	    runnable.run();
        	}
        }
      };
      th.start();
    }
    else
    if (runnable != null)
      runnable.run();
  }

  /**
   * @param executor         a {@link java.util.concurrent.ExecutorService}.
   * @param isWait  {@link java.lang.Boolean}.
   */
  public static void releaseExecutor(final ExecutorService executor, boolean isWait, final Runnable after_release_runnable)
  {
    if (executor != null && !executor.isShutdown())
    {
      // shutdownNow follows at once, interrupting running tasks and discarding queued ones without
      // a graceful wait.
      executor.shutdown();
      try
      {
        executor.shutdownNow();
        // With isWait, a new thread polls awaitTermination(0) without sleeping until the executor
        // ends, then runs the callback on that thread. Without it, the callback runs at once on
        // the caller's thread while tasks may still be finishing.
        if (isWait)
        {
          Thread wait_thread = new Thread(new Runnable() {
            public void run() {
              try
              {
                while(true)
                {
                  try
                  {
                    if (executor.awaitTermination(0, TimeUnit.MILLISECONDS))
                      break;
                  }
                  catch (InterruptedException e) {}
                  catch (Throwable e) { ExHelper.processException(e); break; }
                }
              }
              finally
              {
                if (after_release_runnable != null)
                  after_release_runnable.run();
              }
            }
          });
          if (wait_thread != null)
            wait_thread.start();
        }
        else
        {
          if (after_release_runnable != null)
            after_release_runnable.run();
        }
      }
      catch (Throwable e) { ExHelper.processException(e); }
    }
    else
    {
      if (after_release_runnable != null)
        after_release_runnable.run();
    }
  }
  
  /**
   * Returns 0 on success, -1 when tid is 0, and otherwise the hash code of the caught exception.
   */
  public static int setThreadPriority(int tid, int priority)
  {
    int result = -1;
    if (tid != 0)
    {
      try
      {
        android.os.Process.setThreadPriority(tid, priority);
        result = 0;
      }
      catch (IllegalArgumentException iae) { result = iae.hashCode(); }
      catch (SecurityException se) { result = se.hashCode(); }
    }
    
    return result;
  }
  
  /**
   * Saturation 0 maps every pixel to its grey level and keeps alpha.
   */
  public static Paint getGrayscalePaint()
  {
    Paint grayPaint = new Paint();
    ColorMatrix cm = new ColorMatrix();
    cm.setSaturation(0);
    ColorFilter f = new ColorMatrixColorFilter(cm);
    grayPaint.setColorFilter(f);
    
    return grayPaint;
  }
  
  /**
   * Encodes as PNG, for which the quality value is ignored. The buffer starts at one byte per
   * pixel and grows as needed. Null or recycled bitmaps give null.
   */
  public static byte[] convertBitmapToByteArray(Bitmap bitmap)
  {
    byte[] result = null;
    
    if (bitmap != null && !bitmap.isRecycled())
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
      if (buffer != null)
      {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        result = buffer.toByteArray();
      }
    }
    
    return result;
  }
  
  /**
   * Invokes a public no-argument method by name, inherited ones included, and returns its result.
   * Void methods, empty names and any failure give null.
   */
  public static Object callVoidMethod(Object o, String method_name)
  {
    Object result = null;
    
    if (o != null)
    {
      try
      {
        if (!isEmpty(method_name))
        {
          Method method = o.getClass().getMethod(method_name);
          if (method != null)
            result = method.invoke(o);
        }
      }
      catch (Throwable e) {}
    }
    
    return result;
  }
  
  /**
   * True only when the method returns a Boolean true.
   */
  public static boolean callBooleanResultVoidMethod(Object o, String method_name)
  {
    boolean result = false;
    
    try
    {
      Object b = callVoidMethod(o, method_name);
      result = b != null && (b instanceof Boolean) ? ((Boolean)b).booleanValue() : false;
    }
    catch (Throwable e) { }
    
    return result;
  }
  
  /**
   * Boolean.valueOf ignores case, so "TRUE" and "True" also count; any other text gives false.
   */
  public static boolean isTrue(String conditionText)
  {
    boolean result = false;
    
    try
    {
      if ((conditionText != null) && (conditionText != "") && Boolean.valueOf(conditionText))
        return true;
    }
    catch (Throwable e) { ExHelper.processException(e); }
    
    return result;
  }

  /**
   * Compresses into the file, replacing its contents, then flushes and closes it. A failure to
   * write or close makes the result false and is reported to ExHelper. An invalid bitmap, a null
   * file or a null format gives false.
   */
  public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat, int quality)
  {
    boolean result = false;
    
    if (isValid(bitmap) && file != null && compressFormat != null)
    {
      FileOutputStream out = null;
      try 
      {
        out = new FileOutputStream(file.getAbsolutePath());
        if (out != null)
        {
          result = bitmap.compress(compressFormat, quality, out);
          out.flush();
        }
      } 
      catch (Throwable e)
      {
        result = false;
        ExHelper.processException(e);
      }
      finally
      {
        try
        {
          if (out != null)
            out.close();
        }
        catch (Throwable e)
        {
          ExHelper.processException(e);
          result = false;
        }
      }
    }
    
    return result;
  }

  /**
   * Rejects null, recycled and zero-sized bitmaps.
   */
  public static boolean isValid(Bitmap bitmap)
  {
    return (bitmap != null) && !bitmap.isRecycled() && (bitmap.getWidth() > 0) && (bitmap.getHeight() > 0);
  }
  
  public static boolean isValid(File file)
  {
    return (file != null) && file.exists();
  }
  
  /**
   * Formats the local date and time as year, month and day, an underscore, then hours, minutes and
   * seconds, each zero-padded, in the default time zone.
   */
  public static String getTimeText()
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String fileName = (sdf != null) ? sdf.format(new Date()) : "";
    return fileName;
  }

  /**
   * Scales src into the whole of dst. Both must be valid and distinct, and dst must be mutable, or
   * the Canvas constructor throws.
   */
  public static boolean copyBitmap(Bitmap src, Bitmap dst)
  {
    boolean result = false;
    
    if (Helpers.isValid(src) && Helpers.isValid(dst) && src != dst)
    {
      Canvas c = new Canvas(dst);
      if (c != null)
      {
        c.drawColor(Color.TRANSPARENT);
        c.drawBitmap(src,
                     new Rect(0, 0, src.getWidth(), src.getHeight()),
                     new Rect(0, 0, dst.getWidth(), dst.getHeight()),
                     null);
        result = true;
      }
    }
    
    return result;
  }
}
