/*
 * Static helpers for the app: message, confirm and input dialogs, zoom and pan on a
 * BasicFramesView, preview thumbnails, frame extraction and encoding of a VideoSegment to GIF or
 * an FFmpeg-backed format, HTTP and YouTube downloads with retries, MediaStore queries and
 * inserts, reflection wrappers, and window and system-UI setup. The message, confirm and input
 * helpers never build the dialog on the caller's thread; they post it to mHandler, which is bound
 * to the looper of the thread that first loads the class. saveVideo pulls frames one at a time
 * through getSegmentPixels, which crops, mirrors, greys and letterboxes them, and feeds each to
 * the chosen encoder. One shared background bitmap is made by createBackground and read through
 * getBackground. It backs the dialog and main-window drawables, and CreateDrawablesListener
 * rebuilds it when it is missing or recycled.
 */
package ua.taltetec.movesexplorer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.github.obbelio.vgetold.JavaYoutubeDownloader;
import com.github.obbelio.vgetold.OnYoutubeDownloadListener;
import com.github.obbelio.vgetold.VideoFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.ffmpegutils.FileParams;
import ua.taltetec.helpers.BasicImageButton;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.ColorRectShape;
import ua.taltetec.helpers.CropZoomRect;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.StringsPair;
import ua.taltetec.movesexplorer.dialogs.InputBox;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicInputBox;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.MessageBox;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FilesFilter;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.viewutils.AnimatedGifEncoder;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.GifDecoder3;
import ua.taltetec.viewutils.GifEncoder3;
import ua.taltetec.viewutils.GraphicHelpers;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.NativeFFMpegDecoder;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.NativeGifDecoder;
import ua.taltetec.viewutils.NativeGifEncoder;
import ua.taltetec.viewutils.VideoSegment;

public class AppHelper
{
	/**
	 * Receives the pick from showVideoFormatsMenu: onSelected gets the clicked menu item index and
	 * the format at that index in the list, and onCancelled fires when the menu is dismissed
	 * without a pick.
	 */
	public interface OnVideoFormatSelectionListener
	{
		public void onSelected(int format_index, VideoFormat format);
		public void onCancelled();
	}

	/**
	 * When passed to getSubImage, it replaces the default extension and file-size labels; it
	 * receives the thumbnail canvas, a one-entry color array, a shadow color and a text size of
	 * 22.
	 */
	public interface OnDrawTextListener
	{
		public void onDrawText(Canvas cnv, int[] textColors, int textShadowColor, float textSize);
	}

	/**
	 * Drives saveVideo's frame loop: onCheckProgress is asked before every frame and returning
	 * false stops the save, and onProgress receives the fraction done, e.g. 0.02 after the first
	 * of 50 frames.
	 */
	public interface OnProgressListener
	{
		public boolean onCheckProgress();
		public void onProgress(float progress);
	}

	/**
	 * optimizeGif calls one of these from its finally block, with the source path, depending on
	 * whether the optimisation and copy-back succeeded.
	 */
	public interface OnFileOptimizedListener
	{
		public void onSuccess(String path);
		public void onFailed(String path);
	}

	/**
	 * onCheckDragCoords lets the caller veto a two-event drag before any offset changes; onRefresh
	 * runs after the zoom center offset has been moved.
	 */
	public interface PanViewListener
	{
		public void onRefresh(BasicFramesView framesView);
		public boolean onCheckDragCoords(MotionEvent e0, MotionEvent e1);
	}

	/**
	 * Hooks for downloadFileFromUrl: a download only starts when onDownloadStart returns true for
	 * a positive content length, onDownloadProgress gets a percentage from 0 to 100 after each
	 * block and returning false stops the copy, and onDownloadException receives any failure.
	 */
	public interface OnDownloadListener
	{
		public boolean onDownloadStart(long length, String contentType);
		public boolean onDownloadProgress(float progress);
		public void onDownloadException(Throwable e);
	}

	/**
	 * querySource calls this at most once, positioned on the first row; the cursor is closed right
	 * after it returns, so it must not be kept.
	 */
	public interface ContentResolverQueryCallback
	{
		public void onCursorResult(Cursor cursor);
	}

	/**
	 * removeExists reports, in descending index order, each segment whose output file already
	 * exists, then calls onRemoveFinished once.
	 */
	public interface OnRemoveExistsListener
	{
		public void onRemoveItem(int index);
		public void onRemoveFinished();
	}

	public interface OnUpdateFinishedListener
	{
		public void onUpdate();
	}

	public static void dummy()
	{
	}

	/**
	 * Posts to the shared handler, so the ConfirmBox is created and shown on the handler's thread
	 * whatever thread calls this.
	 */
	public static void showConfirm(Context iContext, String iTitle, String iMessage, int iTitleImgId, Runnable okRunnable, Runnable cancelRunnable)
	{
		getHandler().post(new BasicRunnable()
		{
			@Override
			public void run()
			{
				new ConfirmBox(iContext, iTitle, iTitleImgId, iMessage, okRunnable, cancelRunnable).show();
			}
		});
	}

	/**
	 * Same posting pattern as showConfirm, opening a text InputBox with the given input mode and
	 * listener.
	 */
	public static void showInput(Context iContext, String iTitle, int iTitleImageId, String iMessage, String iLabelText, String iInputText,
								 BasicInputBox.InputMode iInputMode, BasicInputBox.OnInputDialogListener iListener)
	{
		getHandler().post(new BasicRunnable()
		{
			@Override
			public void run()
			{
				new InputBox(iContext, iTitle, iTitleImageId, iMessage, iLabelText, iInputText, iInputMode, iListener).show();
			}
		});
	}

	/**
	 * Numeric variant: the value and both bounds are turned into strings and the InputBox opens in
	 * IM_NUMBER mode, e.g. 5 within 1..10 passes "5", "1" and "10".
	 */
	public static void showInput(Context iContext, String iTitle, int iTitleImageId, String iMessage, String iLabelText, int iInputValue,
								 int iMinValue, int iMaxValue, BasicInputBox.OnInputDialogListener iListener)
	{
		getHandler().post(new BasicRunnable()
		{
			@Override
			public void run()
			{
				new InputBox(iContext, iTitle, iTitleImageId, iMessage, iLabelText, Integer.toString(iInputValue), Integer.toString(iMinValue),
							 Integer.toString(iMaxValue), BasicInputBox.InputMode.IM_NUMBER, iListener).show();
			}
		});
	}

	/**
	 * Shorter forms default to no close listener and wrap-content size in both directions.
	 */
	public static void showMessage(Context iContext, String iTitle, int iTitleImageId, String iMessage)
	{
		showMessage(iContext, iTitle, iTitleImageId, iMessage, null);
	}

	public static void showMessage(Context iContext, String iTitle, int iTitleImageId, String iMessage, BaseDialog.OnCloseDialogListener onCloseDialogListener)
	{
		showMessage(iContext, iTitle, iTitleImageId, iMessage, false, false, onCloseDialogListener);
	}

	/**
	 * Builds a MessageBox with colors from the preference data and the shared
	 * CreateDrawablesListener; iFillHorzFlag and iFillVertFlag choose MATCH_PARENT instead of
	 * WRAP_CONTENT for width and height. Errors while posting or while building the dialog both go
	 * to ExHelper instead of escaping.
	 */
	public static void showMessage(Context iContext, String iTitle, int iTitleImageId, String iMessage, boolean iFillHorzFlag, boolean iFillVertFlag, BaseDialog.OnCloseDialogListener onCloseDialogListener)
	{
		try
		{
			getHandler().post(new BasicRunnable()
			{
				@Override
				public void run()
				{
					try
					{
						MessageBox mb = new MessageBox(iContext,
								iTitle, iTitleImageId, iMessage,
								PreferencesActivity.getData().getDialogColors(),
								PreferencesActivity.getData().getTextColor(),
								PreferencesActivity.getData().getMessagesBackgroundColor(),
								onCloseDialogListener,
								CreateDrawablesListener);
						mb.getWindow().setLayout(iFillHorzFlag ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
								iFillVertFlag ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
						mb.show();
					}
					catch (Throwable e)
					{
						ExHelper.processException(e);
					}
				}
			});
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
	}

	public static void showErrorMessage(Context iContext, String iTitle, final Throwable error, final String iMessage,
										final BaseDialog.OnCloseDialogListener onCloseDialogListener)
	{
		// Nothing is shown or logged when error is null; otherwise the exception is logged first,
		// then the dialog is posted.
		if (error != null)
		{
			ExHelper.processException(error);

			try
			{
				getHandler().post(new BasicRunnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The title falls back to the ofd_alert_title string, or to "" without
							// a context; the body is error.toString() followed directly by
							// iMessage, so a caller passing ":" + path gets the exception text, a
							// colon, then the path.
							MessageBox dlg = new MessageBox(iContext,
									(iTitle != null && iTitle.length() > 0) ? iTitle : (iContext != null) ? iContext.getResources().getString(R.string.ofd_alert_title) : "",
									R.drawable.ofd_alert_light,
									error.toString() + ((iMessage != null) ? iMessage : ""),
									PreferencesActivity.getData().getDialogColors(),
									Helpers.ErrorTextColor,
									PreferencesActivity.getData().getMessagesBackgroundColor(),
									onCloseDialogListener,
									CreateDrawablesListener);
							dlg.show();
						}
						catch (Throwable e)
						{
							ExHelper.processException(e);
						}
					}
				});
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
		}
	}

	/**
	 * Short form: uses the warning_title_text string, the warning icon and the normal text color
	 * through showMessage, and writes nothing to the log.
	 */
	public static void showWarningMessage(Context iContext, String iMessage)
	{
		try
		{
			showMessage(iContext, (iContext != null) ? iContext.getString(R.string.warning_title_text) : "", R.drawable.ofd_warning_light, iMessage, null);
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
	}

	/**
	 * Long form: logs "title: message" at warning level, then shows an alert-icon dialog in the
	 * error text color; an empty title falls back as in showErrorMessage.
	 */
	public static void showWarningMessage(Context iContext, final String iTitle, final String iMessage, final BaseDialog.OnCloseDialogListener onCloseDialogListener)
	{
		Log.w(iTitle + ((iMessage != null) ? ": " + iMessage : ""));

		try
		{
			getHandler().post(new BasicRunnable()
			{
				@Override
				public void run()
				{
					try
					{
						MessageBox dlg = new MessageBox(iContext,
								(iTitle != null && iTitle.length() > 0) ? iTitle : (iContext != null) ? iContext.getString(R.string.ofd_alert_title) : "",
								R.drawable.ofd_alert_light,
								iMessage,
								PreferencesActivity.getData().getDialogColors(),
								Helpers.ErrorTextColor,
								PreferencesActivity.getData().getMessagesBackgroundColor(),
								onCloseDialogListener,
								CreateDrawablesListener);
						dlg.show();
					}
					catch (Throwable e)
					{
						ExHelper.processException(e);
					}
				}
			});
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
	}

	/**
	 * Plain background built from the preference background and button face colors at the given
	 * border offset.
	 */
	public static Drawable createDialogBackgroundDrawable(int iOffset)
	{
		return Helpers.createBackgroundDrawable(PreferencesActivity.getData().getBackgroundColor(), PreferencesActivity.getData().getButtonsFaceColor(), iOffset);
	}

	/**
	 * The drawable asks getBackground for the shared bitmap through its listener instead of
	 * holding a bitmap of its own; its color callback returns 0.
	 */
	public static Drawable createDialogBackgroundDrawable(int iOffset, Bitmap bkg)
	{
		return Helpers.createBackgroundDrawable(PreferencesActivity.getData().getButtonsFaceColor(), iOffset, new ColorRectShape.IGetBackgroundListener()
		{
			@Override
			public Bitmap onGetBackgroundImage()
			{
				return getBackground();
			}

			@Override
			public int onGetBackgroundColor()
			{
				return 0;
			}
		});
	}

	/**
	 * Fades both colors by iAlpha/255 while keeping their RGB: with iAlpha 72 the scale is about
	 * 0.282, so an opaque color ends near alpha 72 and a face color with alpha 128 ends near 36.
	 */
	public static Drawable createDialogBackgroundDrawable(int iOffset, int iAlpha)
	{
		int bkColor = Color.rgb(4, 4, 4);
		int aB = Color.alpha(bkColor);
		int rB = Color.red(bkColor);
		int gB = Color.green(bkColor);
		int bB = Color.blue(bkColor);

		int aF = Color.alpha(PreferencesActivity.getData().getButtonsFaceColor());
		int rF = Color.red(PreferencesActivity.getData().getButtonsFaceColor());
		int gF = Color.green(PreferencesActivity.getData().getButtonsFaceColor());
		int bF = Color.blue(PreferencesActivity.getData().getButtonsFaceColor());

		final float aScale = (iAlpha / 255.f);

		return Helpers.createBackgroundDrawable(Color.argb((int)(aB * aScale), rB, gB, bB), Color.argb((int)(aF * aScale), rF, gF, bF), iOffset);
	}

	public static Drawable createDialogLinesDrawable()
	{
		return Helpers.createLinesDrawable(PreferencesActivity.getData().getButtonsFaceColor(), 1);
	}

	/**
	 * Returns the handler made at class initialisation; see mHandler.
	 */
	public static Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Copies the view's crop and image rects and uses the view's own size as the visible rect, so
	 * CropZoomRect can compute the scale and offsets used by applyZoomRect. Returns null for a
	 * null view or when the resulting zoom rect is empty.
	 */
	public static CropZoomRect getCropZoomRect(BasicFramesView framesView)
	{
		if (framesView != null)
		{
			RectF cropRect = framesView.getCropRect();
			RectF viewRect = framesView.getViewRect();

			RectF zoomRt = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
			RectF imageRt = new RectF(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
			RectF visibleRt = new RectF(0.f, 0.f, framesView.getWidth(), framesView.getHeight());

			CropZoomRect rect = new CropZoomRect(zoomRt, visibleRt, imageRt, framesView.getZoomScale(), 10.);

			if ((rect.getZoomRect().width() > 0.f) && (rect.getZoomRect().height() > 0.f))
				return rect;
		}
		return null;
	}

	/**
	 * Applies the scale, then the center offset, computed by getCropZoomRect to the view; does
	 * nothing when there is no valid zoom rect.
	 */
	public static void applyZoomRect(BasicFramesView framesView)
	{
		if (framesView != null)
		{
			CropZoomRect zoomRect = getCropZoomRect(framesView);

			if (zoomRect != null)
			{
				framesView.setZoomScale((float)zoomRect.getScale(), true);
				int x = zoomRect.getOffsetX();
				int y = zoomRect.getOffsetY();
				framesView.setZoomCenterOffset(x, y, true);
			}
		}
	}

	/**
	 * Moves the zoom center by a raw delta in view pixels, with no clamping here, then lets the
	 * listener refresh.
	 */
	public static void doPanView(BasicFramesView framesView, int dX, int dY, PanViewListener panViewListener)
	{
		if (framesView != null)
		{
			framesView.setZoomCenterOffsetX(framesView.getZoomCenterOffsetX() + dX);
			framesView.setZoomCenterOffsetY(framesView.getZoomCenterOffsetY() + dY);

			if (panViewListener != null)
				panViewListener.onRefresh(framesView);
		}
	}

	public static boolean doPanView(BasicFramesView framesView, MotionEvent e0, MotionEvent e1, PanViewListener panViewListener)
	{
		boolean result = false;

		// Proceeds only with a view, two events with at least one pointer each, and no veto from
		// onCheckDragCoords; otherwise returns false.
		if ((framesView != null) && (e0 != null) && (e1 != null) && (e0.getPointerCount() > 0) && (e1.getPointerCount() > 0) && ((panViewListener == null) || panViewListener.onCheckDragCoords(e0, e1)))
		{
			int X00 = (int)e0.getX(0);
			int Y00 = (int)e0.getY(0);
			int X10 = (int)e1.getX(0);
			int Y10 = (int)e1.getY(0);

			int OffsetX0 = X10 - X00;
			int OffsetY0 = Y10 - Y00;
			int dX = OffsetX0;
			int dY = OffsetY0;

			// With two pointers in both events, each axis takes the larger move of the two
			// fingers, e.g. pointer 0 moved x by 5 and pointer 1 by -12, so dX becomes -12; on a
			// tie pointer 1 wins.
			if ((e0.getPointerCount() > 1) && (e1.getPointerCount() > 1))
			{
				int X01 = (int)e0.getX(1);
				int Y01 = (int)e0.getY(1);
				int X11 = (int)e1.getX(1);
				int Y11 = (int)e1.getY(1);

				final int OffsetX1 = X11 - X01;
				final int OffsetY1 = Y11 - Y01;

				if (Math.abs(OffsetX0) > Math.abs(OffsetX1))
					dX = OffsetX0;
				else
					dX = OffsetX1;

				if (Math.abs(OffsetY0) > Math.abs(OffsetY1))
					dY = OffsetY0;
				else
					dY = OffsetY1;
			}

			doPanView(framesView, dX, dY, panViewListener);

			result = true;
		}

		return result;
	}

	/**
	 * Pans by the distance from a stored position to pointer 0 of e1, e.g. stored 100,50 and
	 * current 130,40 give dX 30 and dY -10; a null view is handled by the delta overload it calls.
	 */
	public static boolean doPanView(BasicFramesView framesView, MotionEvent e1, float storedX, float storedY, PanViewListener panViewListener)
	{
		boolean result = false;
		if ((e1 != null) && (e1.getPointerCount() > 0))
		{
			final int oX = (int)storedX;
			final int nX = (int)e1.getX(0);
			final int dX = nX - oX;

			final int oY = (int)storedY;
			final int nY = (int)e1.getY(0);
			final int dY = nY - oY;

			doPanView(framesView, dX, dY, panViewListener);

			result = true;
		}

		return result;
	}

	/**
	 * Decodes the whole file and stretches it, ignoring aspect ratio, into a new width x height
	 * bitmap of the same config; an empty path, a non-positive size or any failure yields null.
	 */
	public static Bitmap getFileImage(String path, int width, int height)
	{
		Bitmap result = null;

		try
		{
			if (!Helpers.isEmpty(path) && (width > 0) && (height > 0))
			{
				final Bitmap fileImage = BitmapFactory.decodeFile(path);

				if (Helpers.isValid(fileImage))
				{
					result = Bitmap.createBitmap(width, height, fileImage.getConfig());

					if (Helpers.isValid(result))
					{
						final Canvas c = new Canvas(result);

						if (c != null)
							c.drawBitmap(fileImage, new Rect(0, 0, fileImage.getWidth(), fileImage.getHeight()), new Rect(0, 0, result.getWidth(), result.getHeight()), null);
					}
				}
			}
		}
		catch (Throwable e)
		{
			result = null;
		}

		return result;
	}

	/**
	 * Preview thumbnail for a GIF (file or raw resource) or any other file the native decoder
	 * reads. Returns null unless isPreviewFlag; otherwise takes the frame at iStartIndex (0 for
	 * whole files), crops, shades and labels it. Errors are logged and shown in a dialog, and a
	 * partly built bitmap is recycled.
	 */
	public static Bitmap getSubImage(final Context iContext, final int iResId, String iFilePath, int iStartIndex, Rect cropRect, final int outputWidth, final int outputHeight,
			final boolean isPreviewFlag, final boolean isWholeFileFlag, final OnDrawTextListener onDrawTextListener)
	{
		Bitmap resultBitmap = null;

		if (isPreviewFlag)
		{
			try
			{
				String filePath = "";

				if (iFilePath != null)
					filePath = iFilePath;

				try
				{
					final int startIndex = isWholeFileFlag ? 0 : iStartIndex;
					// A non-zero resource id is always treated as a GIF; otherwise the path's
					// extension decides.
					final String Ext = (iResId != 0) ? "GIF" : Helpers.extractFileExtension(filePath);
					final int[] TextColors = new int[] { PreferencesActivity.getData().getMenuButtonsFaceColor() };
					final int TextShadowColor = Helpers.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor());
					String framesAmountText = "";
					float Size;

					if (Helpers.isEqual(Ext, "GIF", true))
					{
						// Without a crop rect the GIF is decoded directly with inSampleSize 10,
						// giving a subsampled bitmap instead of a chosen frame index.
						if (cropRect == null)
						{
							BitmapFactory.Options Options1 = new BitmapFactory.Options();
							Options1.inSampleSize = 10;

							if (iResId != 0)
								resultBitmap = BitmapFactory.decodeResource(iContext.getResources(), iResId, Options1);
							else
								resultBitmap = BitmapFactory.decodeFile(filePath, Options1);
						}
						else
						{
							Bitmap bmp = null;

							if (iResId != 0)
							{
								InputStream is = iContext.getResources().openRawResource(iResId);

								if (is != null)
								{
									try
									{
										bmp = GifDecoder3.readFrameBitmap(is, startIndex);
									}
									finally
									{
										is.close();
									}
								}
							}
							else
								bmp = NativeGifDecoder.readFrameBitmap(filePath, !PreferencesActivity.getData().isAdvancedLogging(), startIndex);

							boolean state;

							state = (bmp != null);

							// When not whole-file, the frame's crop area is scaled into
							// outputWidth x outputHeight after NativeFFMpegDecoder adjusts both
							// rects, and the source frame is recycled; whole-file frames come back
							// at decoded size.
							if (state)
							{
								if (!isWholeFileFlag && (bmp != null))
								{
									resultBitmap = Bitmap.createBitmap(outputWidth, outputHeight, bmp.getConfig());

									if (resultBitmap != null)
									{
										final Canvas cnv = new Canvas(resultBitmap);

										if (cnv != null)
										{
											final Rect srcArea = new Rect(cropRect);
											NativeFFMpegDecoder.correctArea(srcArea);
											final Rect dstArea = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
											NativeFFMpegDecoder.correctDstArea(srcArea.width(), srcArea.height(), dstArea);

											cnv.drawBitmap(bmp, srcArea, dstArea, null);
										}
									}

									bmp.recycle();
									bmp = null;
								}
								else
									resultBitmap = bmp;
							}
						}

						// For a resource filePath is "", so the size is 0 and no default labels
						// are drawn.
						Size = (float)new File(filePath).length();
					}
					else
					{
						// Non-GIF files: the native decoder fills resultBitmap and Params in one
						// call; on failure the bitmap is recycled and null is returned, while Size
						// still comes from Params.
						resultBitmap = Bitmap.createBitmap(outputWidth, outputHeight, gDefaultBitmapConfig);
						FileParams Params = new FileParams();

						if (!NativeFFMpegDecoder.readFileParams(filePath, !PreferencesActivity.isAdvancedLogging(), startIndex, isWholeFileFlag ? null : cropRect, resultBitmap, Params, null))
						{
							resultBitmap.recycle();
							resultBitmap = null;
						}

						Size = Params.getSize();
					}

					if (resultBitmap != null)
					{
						// The shaded copy replaces the plain one, which is recycled; without a
						// shaded copy no text is drawn.
						final Bitmap ShadedBitmap = Helpers.getShadedBitmap(outputWidth, outputHeight, 4, 4.f, resultBitmap, false, true);

						if (ShadedBitmap != null)
						{
							resultBitmap.recycle();
							resultBitmap = ShadedBitmap;

							Canvas Cnv = new Canvas(resultBitmap);

							if (onDrawTextListener != null)
								onDrawTextListener.onDrawText(Cnv, TextColors, TextShadowColor, 22.f);
							else
							{
								if (Size > 0.f)
								{
									// Size goes from bytes to Kb first: 5,000,000 bytes is 4882.8
									// Kb, not under 1024, so it shows as 4.768 Mb; values from
									// 1024*1024 Kb upward print as Gb.
									Size /= 1024.f;

									String FileSizeText;

									if (Size < 1024.f)
										FileSizeText = String.format(Locale.getDefault(), "%.3f Kb", Size);
									else
									{
										if (Size < (1024.f * 1024.f))
											FileSizeText = String.format(Locale.getDefault(), "%.3f Mb", Size / 1024.f);
										else
											FileSizeText = String.format(Locale.getDefault(), "%.3f Gb", Size / (1024.f * 1024.f));
									}

									// The upper-case extension goes top-left at size 22 and the
									// file size bottom-right at 18, both 2 px in from the edges.
									Helpers.drawText(Cnv, 2, 2, Paint.Align.LEFT, Helpers.VertAlign.TOP, TextColors, TextShadowColor, 22.f, true,
											Ext.toUpperCase() + ((framesAmountText.length() > 0) ? ": " + framesAmountText : ""));
									Helpers.drawText(Cnv, Cnv.getWidth() - 2, Cnv.getHeight() - 2, Paint.Align.RIGHT, Helpers.VertAlign.BOTTOM, TextColors, TextShadowColor, 18.f, true, FileSizeText);
								}
							}
						}
					}
				}
				catch (Throwable e)
				{
					ExHelper.processException(e);
					showErrorMessage(iContext, "getSubImage", e, ":" + filePath, null);

					if (resultBitmap != null)
					{
						resultBitmap.recycle();
						resultBitmap = null;
					}
				}
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
		}

		return resultBitmap;
	}

	/**
	 * Decodes the preview resource when iPreviewFlag, else the default one; only the preview is
	 * shaded to iWidth x iHeight, with its unshaded original recycled. On an exception a dialog is
	 * shown and a preview bitmap is dropped.
	 */
	public static Bitmap getShadedResourceImage(Context iContext, int iPreviewId, int iDefaultId, int iWidth, int iHeight, boolean iPreviewFlag)
	{
		Bitmap ResultBitmap = null;

		try
		{
			ResultBitmap = BitmapFactory.decodeResource(iContext.getResources(), iPreviewFlag ? iPreviewId : iDefaultId);

			if (iPreviewFlag && (ResultBitmap != null))
			{
				final Bitmap ShadedBitmap = Helpers.getShadedBitmap(iWidth, iHeight, 4, 4.f, ResultBitmap, false, true);

				if (ShadedBitmap != null)
				{
					ResultBitmap.recycle();
					ResultBitmap = ShadedBitmap;
				}
			}
		}
		catch (Exception e)
		{
			showErrorMessage(iContext, "onGetItemImage", e, ":" + iPreviewId + ":" + iDefaultId, null);

			if (iPreviewFlag && (ResultBitmap != null))
			{
				ResultBitmap.recycle();
				ResultBitmap = null;
			}
		}

		return ResultBitmap;
	}

	/**
	 * Produces ARGB pixels for one segment frame at bitmapWidth x bitmapHeight: the frame at the
	 * segment's minimum index plus frameIndex is cropped, optionally mirrored and greyed, then
	 * letterboxed. pixels is reused when long enough, so the returned array may be longer than
	 * width*height; null comes back when the decoder yields no frame.
	 */
	public static int[] getSegmentPixels(final BasicDecoderInterface decoder, VideoSegment vs, int bitmapWidth, int bitmapHeight, int frameIndex, int[] pixels)
	{
		int[] resultPixels = null;

		if ((decoder != null) && (vs != null))
		{
			Bitmap resultBitmap = null;
			Rect cropArea;

			if (vs.isWholeFile())
				cropArea = new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
			else
				cropArea = vs.getCropArea();

			// Frame fetching and crop drawing run under the decoder's monitor, so callers sharing
			// one decoder fetch one frame at a time.
			synchronized (decoder)
			{
				final Bitmap originFrameBitmap;

				final int minFrameIndex;

				if (vs.isWholeFile())
					minFrameIndex = 0;
				else
					minFrameIndex = vs.getMinFrameIndex();

				Log.i("Start getFrameBitmap(" + (minFrameIndex + frameIndex) + ")");
				originFrameBitmap = decoder.getFrameBitmap(minFrameIndex + frameIndex);
				Log.i("Finish getFrameBitmap(" + (minFrameIndex + frameIndex) + ")");

				if (originFrameBitmap != null)
				{
					resultBitmap = Bitmap.createBitmap(cropArea.width(), cropArea.height(), gDefaultBitmapConfig);

					Canvas resultCanvas = new Canvas(resultBitmap);

					// For a mirrored segment the crop is reflected across the frame width before
					// drawing, because the result is flipped afterwards: width 100 with crop
					// 10..40 reads 60..90, which after the flip matches columns 10..40 of the
					// mirrored frame.
					if (vs.isSegmentMirrored())
					{
						cropArea.left = originFrameBitmap.getWidth() - cropArea.left;
						cropArea.right = originFrameBitmap.getWidth() - cropArea.right;

						if (cropArea.left > cropArea.right)
						{
							int aux = cropArea.right;
							cropArea.right = cropArea.left;
							cropArea.left = aux;
						}
					}

					// Grey segments draw through the FramesView grayscale paint; the intermediate
					// bitmap is crop-sized in gDefaultBitmapConfig.
					resultCanvas.drawBitmap(originFrameBitmap, cropArea, new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()), vs.isSegmentGrayed() ? FramesView.getGrayscalePaint() : null);
				}
			}

			if (resultBitmap != null)
			{
				if (vs.isSegmentMirrored())
				{
					Matrix m = new Matrix();

					// horizontal flip
					m.preScale(-1, 1);
					resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), m, false);
				}

				// Letterboxes into the target size with the smaller scale, centered: a 200x100
				// crop into 320x240 gives f = min(1.6, 2.4) = 1.6 and a destination rect of 0,40
				// to 320,200.
				if ((resultBitmap.getWidth() != bitmapWidth) || (resultBitmap.getHeight() != bitmapHeight))
				{
					final Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, gDefaultBitmapConfig);
					final Canvas newCanvas = new Canvas(newBitmap);
					final Rect newArea, resultArea;
					final float fw = (bitmapWidth / (float)resultBitmap.getWidth());
					final float fh = (bitmapHeight / (float)resultBitmap.getHeight());
					final float f = Math.min(fw, fh);
					final float hw = (resultBitmap.getWidth() * f) / 2.f;
					final float hh = (resultBitmap.getHeight() * f) / 2.f;
					final float cx = bitmapWidth / 2.f;
					final float cy = bitmapHeight / 2.f;

					newArea = new Rect((int)(cx - hw), (int)(cy - hh), (int)(cx + hw), (int)(cy + hh));
					resultArea = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

					newCanvas.drawColor(Color.TRANSPARENT);
					newCanvas.drawBitmap(resultBitmap, resultArea, newArea, null);

					resultBitmap = newBitmap;
				}

				final int pixelsSize = resultBitmap.getWidth() * resultBitmap.getHeight();

				if ((pixels == null) || (pixels.length < pixelsSize))
					pixels = new int[pixelsSize];

				resultPixels = pixels;

				resultBitmap.getPixels(resultPixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

				resultBitmap.recycle();
			}
		}

		return resultPixels;
	}

	/**
	 * Optimises srcPath in place: GraphicHelpers writes to a cache file named after the path's
	 * hashCode, which is copied over the source only when the optimisation reports success and is
	 * deleted either way. A null context or empty path leaves result false, and the listener then
	 * gets onFailed.
	 */
	public static boolean optimizeGif(Context context, final String srcPath, final int optimize_level, final int colors, final boolean isUncompressedRead, final OnFileOptimizedListener onFileOptimizedListener)
	{
		boolean result = false;

		try
		{
			if (context != null)
			{
				if (!Helpers.isEmpty(srcPath))
				{
					// If neither cache directory is usable getCacheDirectory returns null, and the
					// exception that follows is caught below and counts as failure.
					final File cacheDir = getCacheDirectory(context);
					final String tempPath = Helpers.makePath(cacheDir.getAbsolutePath(), srcPath.hashCode() + "");

					result = GraphicHelpers.optimizeGif(srcPath, tempPath, optimize_level, colors, isUncompressedRead);

					File tempFile = new File(tempPath);

					if ((tempFile != null) && tempFile.exists())
					{
						if (result)
						{
							File dstFile = new File(srcPath);
							Helpers.copyfile(tempFile, dstFile);
						}

						if (tempFile.exists())
							tempFile.delete();
					}
				}
			}
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
			result = false;
		}
		finally
		{
			if (onFileOptimizedListener != null)
			{
				if (result)
					onFileOptimizedListener.onSuccess(srcPath);
				else
					onFileOptimizedListener.onFailed(srcPath);
			}
		}

		return result;
	}

	/**
	 * Fills vs from the view's frame range, source size, duration and frame count plus the target
	 * path, codec, mime type and size; it needs a view, a crop rect, both path parts and positive
	 * w and h, and returns vs.isValid() or false.
	 */
	public static boolean initVideoSegment(VideoSegment vs, BasicFramesView framesView, RectF cropArea, String dstPath, String dstName,
										   String encoderType, String mimeType, int w, int h, float quality, float fps)
	{
		boolean valid = false;

		if ((vs != null) && (framesView != null) && (cropArea != null) && !Helpers.isEmpty(dstPath) && !Helpers.isEmpty(dstName) && (w > 0) && (h > 0))
		{
			vs.setSourceDuration(framesView.getDuration());
			vs.setSourceFramesAmount(framesView.getFramesAmount());
			vs.setSegmentFilePath(Helpers.makePath(dstPath, dstName));
			vs.setSegmentEncoderType(encoderType);
			vs.setSegmentMimeType(mimeType);
			vs.setMinFrameIndex(framesView.getMinFrameIndex());
			vs.setFrameIndex(framesView.getFrameIndex());
			vs.setMaxFrameIndex(framesView.getMaxFrameIndex());
			vs.setSourceWidth(framesView.getVideoWidth());
			vs.setSourceHeight(framesView.getVideoHeight());
			// Crop edges are truncated, e.g. 10.7 becomes 10.
			vs.setCropArea(new Rect((int)cropArea.left, (int)cropArea.top, (int)cropArea.right, (int)cropArea.bottom));
			vs.setSegmentWidth(w);
			vs.setSegmentHeight(h);
			// Mirror and colour state come from the current preferences; greying is on whenever
			// colored mode is off.
			vs.setSegmentMirrored(PreferencesActivity.getData().isMirrorMode());
			vs.setSegmentGrayed(!PreferencesActivity.getData().isColoredMode());
			vs.setSegmentQuality(quality);
			// Rates under about 1 are raised to 1, e.g. 0.5 becomes 1, so a per-frame delay of
			// 1000/fps computed from this value stays at or under 1000 ms.
			vs.setSegmentFps((fps >= 0.99999f) ? fps : 1.f);

			valid = vs.isValid();
		}

		return valid;
	}

	/**
	 * Decodes the source of vs again and encodes its frames to iDstPath, or to the segment's own
	 * path when that is empty: GIF output goes through GifEncoder3 into a buffered file stream,
	 * other extensions through NativeFFMpegEncoder. Returns true if the encoder started, no frame
	 * failed and closing succeeded; stopping through onCheckProgress still counts as success. Once
	 * made, the decoder is cleared on every path.
	 */
	public static boolean saveVideo(final Context context, String iDstPath, final VideoSegment vs, final OnProgressListener onProgressListener)
	{
		boolean status = false;

		if ((vs != null) && vs.isValid())
		{
			final boolean isGif = (vs.getSegmentExtension().compareToIgnoreCase("gif") == 0);
			final BasicDecoderInterface decoder;
			final String ext;
			{
				final String srcFilePath = vs.getSourceFilePath();
				// Extension after the source path's last dot; an empty source path means a raw
				// resource, decoded by a GifDecoder3.
				ext = (srcFilePath.length() > 0) ? srcFilePath.substring(srcFilePath.lastIndexOf('.') + 1) : "";
			}

			final Frame.FrameMode frame_mode = Frame.FrameMode.FM_BITMAP;

			if (ext.length() > 0)
				decoder = FramesView.createDecoder(0, ext, 1, 1, frame_mode);
			else
				decoder = new GifDecoder3(BasicFramesView.getDefaultDelay(), frame_mode);

			if (decoder != null)
			{
				try
				{
					final BasicDecoderInterface.DecoderListener decoderListener = new BasicDecoderInterface.DecoderListener()
					{
						@Override
						public void onDecoded(boolean parseStatus, int frameIndex)
						{
						}

						@Override
						public void onDecoderException(Throwable e, String iMessage)
						{
							showErrorMessage(context, "saveVideo:onDecoderException", e, "", null);
						}

						@Override
						public void onDecoderError(Throwable e, String iMessage)
						{
							Log.e("saveVideo:onDecoderException:" + iMessage);
						}
					};

					// File sources are read from the path and resources from the raw stream, both
					// starting at the segment's minimum frame index; a resource read failure is
					// only logged and saving goes on.
					if (ext.length() > 0)
					{
						decoder.setListener(decoderListener);
						decoder.read(vs.getSourceFilePath(), vs.getMinFrameIndex());
					}
					else if (vs.isValidSourceResourceData())
					{
						InputStream is = context.getResources().openRawResource(vs.getSourceResourceId());

						try
						{
							try
							{
								decoder.setListener(decoderListener);
								decoder.read(is, vs.getMinFrameIndex());
							}
							finally
							{
								is.close();
							}
						}
						catch (Throwable e)
						{
							ExHelper.processException(e);
						}
					}

					final String dstPath;

					if (!Helpers.isEmpty(iDstPath))
						dstPath = iDstPath;
					else
						dstPath = vs.getSegmentFilePath();

					final float quality = vs.getSegmentQuality();
					final int decoderWidth = decoder.getWidth();
					final int decoderHeight = decoder.getHeight();
					final int segmentWidth = vs.getSegmentWidth();
					final int segmentHeight = vs.getSegmentHeight();
					// Whole-file segments without a set size use the decoder's size.
					final int sw = (vs.isWholeFile() && (segmentWidth <= 0)) ? decoderWidth : segmentWidth;
					final int sh = (vs.isWholeFile() && (segmentHeight <= 0)) ? decoderHeight : segmentHeight;
					// Non-GIF output sizes are passed through
					// NativeFFMpegEncoder.getFrameDimensions, so bitmapSize may differ from sw/sh;
					// a size over the largest preset takes that preset. GIF output uses sw/sh as
					// given.
					final int[][] presets = NativeFFMpegEncoder.getDimensions(vs.getSegmentExtension(), "");
					final Point frameSize = isGif ? new Point(sw, sh) : NativeFFMpegEncoder.getFrameDimensions(vs.getSegmentExtension(), "", sw, sh);
					final Point bitmapSize = (frameSize != null || presets.length == 0) ? frameSize : new Point(presets[presets.length - 1][0], presets[presets.length - 1][1]);
					// Whole-file saves take the decoder's frame rate, others the segment's.
					final float fps = vs.isWholeFile() ? (float)decoder.getFps() : vs.getSegmentFps();
					int framesAmount = 0;
					Object encoder = null;
					OutputStream out = null;

					try
					{
						if (!isGif)
							encoder = new NativeFFMpegEncoder();
						else
						{
							encoder = new GifEncoder3();

							if (encoder instanceof NativeGifEncoder)
								out = null;
							else
								out = new BufferedOutputStream(new FileOutputStream(dstPath));
						}

						if (encoder != null)
							status = true;
						else
							status = false;

						if (status)
						{
							// Per-frame delay in ms, e.g. 25 fps gives 40 ms.
							final int delay = (int)(1000.f / fps);

							if (encoder instanceof GifEncoder3)
							{
								((GifEncoder3)encoder).start(out);
								((GifEncoder3)encoder).setSize(sw, sh);
								((GifEncoder3)encoder).setDelay(delay);
								((GifEncoder3)encoder).setQuality(10);
							}
							else if (encoder instanceof NativeGifEncoder)
							{
								status = ((NativeGifEncoder)encoder).init(dstPath, sw, sh, 256, 100, (int)(delay / 10.f)) == 0;
							}
							else if (encoder instanceof AnimatedGifEncoder)
							{
								((AnimatedGifEncoder)encoder).start(out);
								((AnimatedGifEncoder)encoder).setSize(sw, sh);
								((AnimatedGifEncoder)encoder).setDelay(delay);
								((AnimatedGifEncoder)encoder).setQuality(10);
							}
							else if (encoder instanceof NativeFFMpegEncoder)
							{
								status = ((NativeFFMpegEncoder)encoder).init(!PreferencesActivity.isAdvancedLogging());

								// The bit rate is 6 per pixel of the output size, e.g. 640x480
								// gives 1,843,200.
								final int bit_rate = (int)((double)bitmapSize.x * bitmapSize.y * 6.);
								final String encoder_type = vs.getSegmentEncoderType();
								final String mime_type = vs.getSegmentMimeType();
								final String extension = vs.getSegmentExtension();
								final String format_type = NativeFFMpegEncoder.getFormatType(extension, encoder_type);
								int bpp = decoder.getBitsPerPixel();

								status = status && ((NativeFFMpegEncoder)encoder).start(dstPath, encoder_type, mime_type, format_type, bit_rate, quality, fps, bitmapSize.x, bitmapSize.y, bpp);
							}

							// Whole-file saves use the decoder's count; otherwise the inclusive
							// index span capped by the source count, e.g. indices 10..59 give 50,
							// or 40 if the source has 40 frames.
							if ((decoder != null) && vs.isWholeFile())
								framesAmount = decoder.getFramesAmount();
							else
								framesAmount = Math.min(vs.getMaxFrameIndex() - vs.getMinFrameIndex() + 1, vs.getSourceFramesAmount());

							Log.i("Start " + framesAmount + " frames saving");

							final boolean isReversedFlag = vs.isSegmentReversed();

							int[] pixels = null;

							// The loop stops at the first failed frame or when onCheckProgress
							// returns false.
							for (int i = 0; status && (i < framesAmount) && ((onProgressListener == null) || onProgressListener.onCheckProgress()); i++)
							{
								final Bitmap savedFrameBitmap;
								{
									// Reversed segments walk from the end: with 50 frames, i = 0
									// asks for frame 49. The previous frame's array is passed back
									// in for reuse.
									pixels = getSegmentPixels(decoder, vs, bitmapSize.x, bitmapSize.y, isReversedFlag ? (framesAmount - i - 1) : i, pixels);
									if (pixels == null)
									{
										status = false;
										break;
									}

									// A fresh output-size bitmap is rebuilt from the pixels for
									// the bitmap-based encoders.
									savedFrameBitmap = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, gDefaultBitmapConfig);
									savedFrameBitmap.setPixels(pixels, 0, savedFrameBitmap.getWidth(), 0, 0, savedFrameBitmap.getWidth(), savedFrameBitmap.getHeight());
								}

								if (encoder instanceof GifEncoder3)
									((GifEncoder3)encoder).addFrame(savedFrameBitmap, new Rect(0, 0, savedFrameBitmap.getWidth(), savedFrameBitmap.getHeight()));
								else if (encoder instanceof NativeGifEncoder)
									status = ((NativeGifEncoder)encoder).addFrame(pixels) == 0;
								else if (encoder instanceof AnimatedGifEncoder)
									((AnimatedGifEncoder)encoder).addFrame(savedFrameBitmap);
								else if (encoder instanceof NativeFFMpegEncoder)
									status = ((NativeFFMpegEncoder)encoder).addFrame(savedFrameBitmap);

								if (vs.isSegmentMirrored())
									savedFrameBitmap.recycle();

								if (onProgressListener != null)
								{
									final float progress = (float)(i + 1) / framesAmount;
									onProgressListener.onProgress(progress);
								}
							}
						}
					}
					catch (Exception e)
					{
						ExHelper.processException(e);
						status = false;
					}
					finally
					{
						// The encoder is always finished here; for FFmpeg a failed finish turns
						// the status false.
						if (encoder != null)
						{
							if (encoder instanceof GifEncoder3)
								((GifEncoder3)encoder).finish();
							else if (encoder instanceof NativeGifEncoder)
								((NativeGifEncoder)encoder).close();
							else if (encoder instanceof AnimatedGifEncoder)
								((AnimatedGifEncoder)encoder).finish();
							else if (encoder instanceof NativeFFMpegEncoder)
								status &= ((NativeFFMpegEncoder)encoder).finish();
						}

						if (out != null)
						{
							try
							{
								out.close();
							}
							catch (Throwable e)
							{
								ExHelper.processException(e);
								status = false;
							}
						}

						if (status)
							Log.i("saveVideo finished. " + framesAmount + " frames saved");
						else
							Log.e("saveVideo FAILED!");
					}
				}
				finally
				{
					// Runs whether encoding succeeded, failed or threw.
					decoder.clear();
				}
			}
		}

		return status;
	}

	/**
	 * Copies the stream to destinationPath in blocks (4096 bytes when blockSize is not positive)
	 * and reports percent progress after each read, e.g. 512 of 2048 bytes gives 25, so
	 * contentLenght must be positive. Both streams are closed on every exit and IOExceptions
	 * propagate.
	 */
	public static boolean downloadFileFromStream(InputStream inputStream, String destinationPath, int blockSize, long contentLenght, OnDownloadListener onDownloadListener) throws IOException
	{
		boolean result;

		InputStream input = new BufferedInputStream(inputStream);

		try
		{
			result = true;

			/*
			 * Stream the file contents to a local file
			 */
			OutputStream output = new FileOutputStream(destinationPath);

			try
			{
				byte data[] = new byte[(blockSize <= 0) ? 4096 : blockSize];
				long total = 0;
				int count;

				// When the listener returns false, the current block is still written and the loop
				// ends before the next read, leaving a partial file and a false result.
				while (result && (count = input.read(data)) != -1)
				{
					total += count;

					// publishing the progress....
					if (onDownloadListener != null)
					{
						float progress = (total * 100.f) / contentLenght;
						result &= onDownloadListener.onDownloadProgress(progress);
					}

					output.write(data, 0, count);
				}
			}
			finally
			{
				output.flush();
				output.close();
			}
		}
		finally
		{
			input.close();
		}

		return result;
	}

	/**
	 * Needs a connection from isInternetAvailable and a non-empty address and path. Opens and
	 * connects up to five times, 250 ms apart, until the listener accepts a positive content
	 * length, then streams the body through downloadFileFromStream.
	 */
	public static boolean downloadFileFromUrl(Context ctx, String address, String destinationPath, int blockSize, OnDownloadListener onDownloadListener)
	{
		boolean result = false;

		if (isInternetAvailable(ctx) && (address != null) && (address.length() > 0) && (destinationPath != null) && (destinationPath.length() > 0))
		{
			try
			{
				int attempt;
				URLConnection urlConnection;
				URL url = new URL(address);

				if (url != null)
				{
					boolean state = false;
					Throwable throwable = null;
					long contentLenght = 0;

					urlConnection = null;

					for (attempt = 0; !state && (attempt < 5); attempt++)
					{
						throwable = null;

						try
						{
							urlConnection = url.openConnection();

							if (urlConnection != null)
							{
								urlConnection.connect();

								contentLenght = urlConnection.getContentLength();

								// state only turns true through onDownloadStart, so without a
								// listener no attempt succeeds and the result stays false.
								if ((contentLenght > 0) && (onDownloadListener != null))
									state = onDownloadListener.onDownloadStart(contentLenght, urlConnection.getContentType());
							}

						}
						catch(Throwable t)
						{
							throwable = t;
						}

						// Sleeps after every unaccepted or failed attempt, the fifth included,
						// before giving up.
						if (!state || (throwable != null))
							SystemClock.sleep(250);
					}

					// Raised only when the last attempt itself threw, prefixed with the attempt
					// count (5 after all retries); it is caught below and passed to
					// onDownloadException.
					if (!state && (throwable != null))
						throw new Exception(attempt + ": " + throwable.getMessage());

					if (state && (urlConnection != null) && (contentLenght > 0))
						result = AppHelper.downloadFileFromStream(urlConnection.getInputStream(), destinationPath, blockSize, contentLenght, onDownloadListener);
				}
			}
			catch(Throwable e)
			{
				result = false;

				if (PreferencesActivity.isAdvancedLogging())
					ExHelper.processException(e);

				if (onDownloadListener != null)
					onDownloadListener.onDownloadException(e);
			}
		}

		return result;
	}

	/**
	 * Calls JavaYoutubeDownloader.play up to attemptsAmount times until it returns true, sleeping
	 * attemptsDelay ms after each failed attempt when the delay is positive. Throws only if the
	 * final attempt threw; a false result without an exception just returns false.
	 */
	public static boolean downloadFromYouTube(int attemptsAmount, int attemptsDelay, String videoId, File outputDir, OnYoutubeDownloadListener onYoutubeDownloadListener) throws Exception
	{
		boolean result = false;
		int attempt;
		Throwable throwable = null;

		for (attempt = 0; !result && (attempt < attemptsAmount); attempt++)
		{
			throwable = null;

			try
			{
				result = JavaYoutubeDownloader.play(videoId, outputDir, onYoutubeDownloadListener);
			}
			catch (Throwable t)
			{
				throwable = t;
			}

			if ((!result || (throwable != null)) && (attemptsDelay > 0))
				SystemClock.sleep(attemptsDelay);
		}

		if (!result && (throwable != null))
			throw new Exception(attempt + ": " + throwable.getMessage());

		return result;
	}

	/**
	 * Uses destinationPath as the output directory with 5 attempts 250 ms apart; requires a
	 * connection plus a non-empty id and path, and forwards any exception to the listener.
	 */
	public static boolean downloadFileFromYouTube(Context ctx, String videoId, String destinationPath, OnYoutubeDownloadListener onYoutubeDownloadListener)
	{
		boolean result = false;

		if (isInternetAvailable(ctx) && (videoId != null) && (videoId.length() > 0) && (destinationPath != null) && (destinationPath.length() > 0))
		{
			try
			{
				File outputDir = new File(destinationPath);

				result = downloadFromYouTube(5, 250, videoId, outputDir, onYoutubeDownloadListener);
			}
			catch(Throwable e)
			{
				if (PreferencesActivity.isAdvancedLogging())
					ExHelper.processException(e);

				if (onYoutubeDownloadListener != null)
					onYoutubeDownloadListener.onDownloadException(e);
			}
		}

		return result;
	}

	/**
	 * Same retry call with a null output directory; unlike the file variant it does not check
	 * connectivity.
	 */
	public static boolean downloadFormatsFromYouTube(Context ctx, String videoId, OnYoutubeDownloadListener onYoutubeDownloadListener)
	{
		boolean result = false;

		if ((ctx != null) && !Helpers.isEmpty(videoId))
		{
			try
			{
				result = downloadFromYouTube(5, 250, videoId, null, onYoutubeDownloadListener);
			}
			catch(Throwable e)
			{
				if (PreferencesActivity.isAdvancedLogging())
					ExHelper.processException(e);

				if (onYoutubeDownloadListener != null)
					onYoutubeDownloadListener.onDownloadException(e);
			}
		}

		return result;
	}

	/**
	 * Reads a raw resource as UTF-8 text; returns "" for a null context or zero id, and null when
	 * reading fails.
	 */
	public static String getRawTextFile(Context ctx, int resId)
	{
		String result = "";

		if ((ctx != null) && (resId != 0))
		{
			result = null;

			try
			{
				InputStream inputStream = ctx.getResources().openRawResource(resId);
				result = getStringFromInputStream("UTF-8", inputStream);
			}
            catch (Throwable e)
        	{
            }
		}

		return result;
	}

	/**
	 * Decodes the whole stream with the given encoding into a string, 1024 chars at a time; the
	 * stream is closed even when reading fails.
	 */
	public static String getStringFromInputStream(String encoding, InputStream instream) throws UnsupportedEncodingException, IOException
	{
		Writer writer = new StringWriter();

		try
		{
			char[] buffer = new char[1024];
			Reader reader = new BufferedReader(new InputStreamReader(instream, encoding));
			int n;

			while ((n = reader.read(buffer)) != -1)
				writer.write(buffer, 0, n);
		}
		finally
		{
			instream.close();
		}

		String result = writer.toString();

		return result;
	}

	/**
	 * True only when INTERNET and ACCESS_NETWORK_STATE are granted and the active network is
	 * connected or connecting; any exception is logged and gives false.
	 */
	public static boolean isInternetAvailable(Context ctx)
	{
		boolean isConnected = false;

		if (ctx != null)
		{
			try
			{
				if (Helpers.checkPermissions(ctx, Manifest.permission.INTERNET) &&
					Helpers.checkPermissions(ctx, Manifest.permission.ACCESS_NETWORK_STATE))
				{
					ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

					if (cm != null)
		            {
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

						if (activeNetwork != null)
							isConnected = activeNetwork.isConnectedOrConnecting();
					}
				}
            }
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
		}

        return isConnected;
	}

	/**
	 * Builds a context menu listing each non-null format's toString; a click passes its menu index
	 * and the format at that index to onSelected, and cancelling calls onCancelled. Does nothing
	 * without a context, formats or listener, and errors are only logged.
	 */
	public static void showVideoFormatsMenu(final Context context, String videoId, String filename, final List<VideoFormat> formats, final OnVideoFormatSelectionListener onFormatSelectionListener)
	{
		try
		{
			if ((context != null) && !Helpers.isEmpty(formats) && (onFormatSelectionListener != null))
			{
				final String menuTitle = filename + " (" + videoId + ")";
				ContextMenuDialog contextMenuDialog = new ContextMenuDialog(context,
						!Helpers.isEmpty(menuTitle) ? menuTitle : context.getResources().getString(R.string.video_formats_text),
						R.drawable.btn_youtube_light,
						-1,
						PreferencesActivity.getData().getContextMenuColors(),
						false,
						new ContextMenuDialog.OnCloseMenuListener()
						{
							@Override
							public void onClosed(ContextMenuDialog dlg)
							{
							}

							@Override
							public void onCancelled(ContextMenuDialog dlg)
							{
								if (onFormatSelectionListener != null)
									onFormatSelectionListener.onCancelled();
							}
						});

				final float itemTextSize = 18.f;
				final int[] textColors = new int[] { PreferencesActivity.getData().getTextColor(), PreferencesActivity.getData().getTextShadowColor() };
				final int[] buttonsColors = new int[] { PreferencesActivity.getData().getMenuButtonsFaceColor(), OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) };

				for (int i = 0; i < formats.size(); i++)
				{
					final VideoFormat vf = formats.get(i);

					if (vf != null)
						contextMenuDialog.addItem(contextMenuDialog.createEntry(0, buttonsColors, new ItemText(vf.toString(), itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>()
								{
									@Override
									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index)
									{
										// The index is range-checked against formats before the
										// lookup.
										if ((onFormatSelectionListener != null) && (index >= 0) && (index < formats.size()))
											onFormatSelectionListener.onSelected(index, formats.get(index));
									}
								})));
				}

				contextMenuDialog.show(R.style.ofd_menu_dialog_animation);
			}
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
	}

	/**
	 * Copies non-empty text to the system clipboard; a null context or empty text does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyToClipboard(Context context, String text)
	{
		if (context != null)
		{
			if (!Helpers.isEmpty(text))
			{
				// Before Honeycomb the text ClipboardManager is used directly; later versions
				// reach ClipData and setPrimaryClip through reflection, and any failure there is
				// silently dropped.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

					if (clipboard != null)
						clipboard.setText(text);
				}
				else
				{
					try
					{
						Class<?> clipDataClass = Class.forName("android.content.ClipData");
						if (clipDataClass != null)
						{
							Method newPlainText = clipDataClass.getDeclaredMethod("newPlainText", CharSequence.class, CharSequence.class);

							if (newPlainText != null)
							{
								// The clip label is a fixed string; the copied text is the second
								// argument.
								Object clip = newPlainText.invoke(null, "Destinaltion folder name", text);

								if (clip != null)
								{
									Object clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE);

									if (clipboard != null)
									{
										Class<?> clipboardManagerClass = clipboard.getClass();

										if (clipboardManagerClass != null)
										{
											Method setPrimaryClip = clipboardManagerClass.getMethod("setPrimaryClip", clipDataClass);

											if (setPrimaryClip != null)
											{
												setPrimaryClip.invoke(clipboard, clip);
											}
										}
									}
								}
							}
						}
					}
					catch (Throwable e)
					{
					}
				}
			}
		}
	}

	/**
	 * Both forms defer to BaseFilesListDialog's extension check.
	 */
	public static boolean checkExtension(String path)
	{
		return BaseFilesListDialog.checkExtension(path);
	}

	public static boolean checkExtension(File path)
	{
		return BaseFilesListDialog.checkExtension(path);
	}

	/**
	 * Builds the overwrite warning from string resources around the path; a null path does
	 * nothing.
	 */
	public static void callRunnableIfFileExistsChecked(Context ctx, String path, Runnable okRunnable, Runnable cancelRunnable)
	{
		if (path != null)
			callRunnableIfFileExistsChecked(ctx, ctx.getResources().getString(R.string.save_file_existing_file_title_text),
					ctx.getResources().getString(R.string.file_name) + " " + path + " " + ctx.getResources().getString(R.string.save_file_existing_file_warning_text),
							path, okRunnable, cancelRunnable);
	}

	/**
	 * When the file exists, the user decides through showConfirm; otherwise okRunnable runs at
	 * once on the caller's thread. An empty path or null context does nothing.
	 */
	public static void callRunnableIfFileExistsChecked(Context ctx, String title, String msg, String path, Runnable okRunnable, Runnable cancelRunnable)
	{
		if (!Helpers.isEmpty(path) && (ctx != null))
		{
			File file = new File(path);

			if (file.exists())
				showConfirm(ctx, title, msg, 0, okRunnable, cancelRunnable);
			else if (okRunnable != null)
				okRunnable.run();
		}
	}

	/**
	 * Reports each valid segment whose output file exists; walking from the end lets a listener
	 * remove item i without shifting indices still to be visited. onRemoveFinished fires only for
	 * a non-empty list.
	 */
	public static void removeExists(List<VideoSegment> segmentsList, OnRemoveExistsListener onRemoveExistsListener)
	{
		try
		{
			if (!Helpers.isEmpty(segmentsList))
			{
				File f;

				for (int i = segmentsList.size() - 1; i >= 0; i--)
				{
					VideoSegment vs = segmentsList.get(i);

					if (VideoSegment.isValid(vs))
					{
						f = new File(vs.getSegmentFilePath());

						if ((f != null) && f.exists())
						{
							if (onRemoveExistsListener != null)
								onRemoveExistsListener.onRemoveItem(i);
						}
					}
				}

				if (onRemoveExistsListener != null)
					onRemoveExistsListener.onRemoveFinished();
			}
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
	}

	/**
	 * Prefers the external cache directory and falls back to the internal one; each must exist and
	 * be a readable, writable directory, else null is returned.
	 */
	public static File getCacheDirectory(Context context)
	{
		File result = null;

		if (context != null)
		{
			result = context.getExternalCacheDir();

			if ((result == null) || !result.exists() || !result.isDirectory() || !result.canRead() || !result.canWrite())
			{
				result = context.getCacheDir();

				if ((result == null) || !result.exists() || !result.isDirectory() || !result.canRead() || !result.canWrite())
					result = null;
			}
		}

		return result;
	}

	/**
	 * Runs the query and hands only the first row to callback; errors, including ones from the
	 * callback, are swallowed and the cursor is always closed.
	 */
	public static void querySource(ContentResolver contentResolver, Uri uri,
            String[] projection, ContentResolverQueryCallback callback)
	{
		Cursor cursor = null;

		try
		{
			cursor = contentResolver.query(uri, projection, null, null, null);

			if ((cursor != null) && cursor.moveToNext())
				callback.onCursorResult(cursor);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Reads the duration metadata and parses it as milliseconds; returns 0 below API 10, when the
	 * key is missing or on any failure such as a non-numeric value, and always releases the
	 * retriever.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static int retriveVideoDurationMs(String path)
	{
        int durationMs = 0;

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(path);
					String duration = retriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

					if (duration != null)
						durationMs = Integer.parseInt(duration);
				}
				finally
				{
					retriever.release();
				}
		    }
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}

		return durationMs;
	}

	/**
	 * True when insertContent returned a row Uri for a valid segment and positive size; failures
	 * are logged and give false.
	 */
	public static boolean insertVideo(Context context, final VideoSegment vs, long file_size)
	{
		boolean result = false;

		try
		{
			if (context != null)
			{
	            if (VideoSegment.isValid(vs) && (file_size > 0))
	            {
	                ContentResolver contentResolver = context.getContentResolver();

	                if (contentResolver != null)
	                	result = insertContent(contentResolver, vs, file_size) != null;
	            }
			}
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}

		return result;
	}

	/**
	 * Builds MediaStore video values for the segment's file (name, video/mp4 type, current time,
	 * path, size) and inserts them into the external video table, returning the new Uri or null.
	 */
	public static Uri insertContent(ContentResolver contentResolver, final VideoSegment vs, long file_size)
	{
		ContentValues values;
		Uri result = null;

		if (contentResolver != null)
		{
			try
			{
				if (VideoSegment.isValid(vs) && (file_size > 0))
				{
	                final long nowInMs = System.currentTimeMillis();
	                // DATE_TAKEN stays in milliseconds while DATE_MODIFIED and DATE_ADDED take
	                // seconds, e.g. 1,500,000 ms becomes 1,500 s.
	                final long nowInSec = nowInMs / 1000;

					values = new ContentValues();
					values.put(MediaStore.Video.VideoColumns.TITLE, vs.getSegmentFileName());
					values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, vs.getSegmentFileName());
					values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");

	                values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, nowInMs);
	                values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, nowInSec);
	                values.put(MediaStore.Video.VideoColumns.DATE_ADDED, nowInSec);
	                values.put(MediaStore.Video.VideoColumns.DATA, vs.getSegmentFilePath());
	                values.put(MediaStore.Video.VideoColumns.SIZE, file_size);

					Uri uri = MediaStore.Audio.Media.getContentUriForPath(vs.getSegmentFilePath());
					String projection[] = { MediaStore.Video.VideoColumns.DATE_TAKEN,
	                                   MediaStore.Video.VideoColumns.LATITUDE,
	                                   MediaStore.Video.VideoColumns.LONGITUDE,
	                                   MediaStore.Video.VideoColumns.RESOLUTION};

					// If a row exists for the path's content URI, its positive date taken,
					// non-zero location and resolution replace or add to the values before the
					// insert.
					querySource(contentResolver, uri, projection, new ContentResolverQueryCallback() {
						@Override
						public void onCursorResult(Cursor cursor)
						{
							double latitude, longitude;
							long timeTaken = cursor.getLong(0);

			                if (timeTaken > 0)
			                	values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timeTaken);

							latitude = cursor.getDouble(1);
							longitude = cursor.getDouble(2);

			                if ((latitude != 0) || (longitude != 0))
			                {
			                	values.put(MediaStore.Video.VideoColumns.LATITUDE, latitude);
			                	values.put(MediaStore.Video.VideoColumns.LONGITUDE, longitude);
			                }

			                values.put(MediaStore.Video.VideoColumns.RESOLUTION, cursor.getString(3));
						}
					});

					result = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	            }
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
		}

	    return result;
	}

	/**
	 * Appends (id, path) pairs for MediaStore rows whose path is an existing readable file passing
	 * the extension filter; the list is created only at the first match, so null in with no match
	 * gives null out. Query exceptions propagate, but the cursor is closed.
	 */
	public static List<StringsPair> getVideosList(Context context, Uri uri, List<StringsPair> files_list, String[] filter_extensions)
	{
		List<StringsPair> result = files_list;

		if (context != null)
		{
	        String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
	        Cursor cursor = null;

	        try
	        {
	            cursor = context.getContentResolver().query(uri, projection, null, null, null);

	            if ((cursor != null) && cursor.moveToFirst())
	            {
	            	final int count = cursor.getCount();

					if (count > 0)
					{
			            // A null extension array disables filtering.
			            FilenameFilter filter = (filter_extensions != null) ? new FilesFilter(filter_extensions) : null;

			            do
	                    {
	                    	String video_id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
	                    	String video_data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

	                    	// A null DATA value becomes an empty path, which fails the exists
	                    	// check and is skipped.
	                    	File video_file = new File((video_data != null) ? video_data : "");

	                    	if ((video_file != null) && video_file.exists() && video_file.canRead() && video_file.isFile())
	                    	{
	                    		File path = video_file.getParentFile();
	                    		String file_name = video_file.getName();

	                    		if ((path != null) && (file_name != null))
								{
									if ((filter == null) || filter.accept(path, file_name))
									{
										if (result == null)
											result = new ArrayList<StringsPair>();

										if (result != null)
											result.add(new StringsPair(video_id, video_data));
									}
								}
	                    	}
	                    }
	            		while (cursor.moveToNext());
					}
	            }
	        }
			finally
			{
				if ((cursor != null) && !cursor.isClosed())
					cursor.close();
			}
		}

		return result;
	}

	/**
	 * Recursively collects absolute paths of readable files under root, descending into every
	 * readable subdirectory; the filter applies to files only. The list is created at the first
	 * readable entry, so a null input list gives null for an empty or unreadable root, and an
	 * empty list when every file is filtered out.
	 */
	public static List<String> getFilesList(File root, List<String> files_list, String[] filter_extensions)
	{
		List<String> result = files_list;

		if ((root != null) && root.exists() && root.isDirectory() && root.canRead())
		{
			FilenameFilter filter = !Helpers.isEmpty(filter_extensions) ? new FilesFilter(filter_extensions) : null;
			File file;
			String[] files = root.list();

			if (files != null)
			{
				for (String fileName : files)
				{
					file = new File(root.getAbsolutePath() + File.separator + fileName);

					if ((file != null) && file.exists() && file.canRead())
					{
						if (result == null)
							result = new ArrayList<String>();

						if (file.isDirectory())
						{
							result = getFilesList(file, result, filter_extensions);
						}
						else if (file.isFile())
						{
							if ((filter == null) || filter.accept(root, file.getName()))
								result.add(file.getAbsolutePath());
						}
					}
				}
			}
		}

		return result;
	}

	public static String correctUrl(String url)
	{
		String result = Helpers.validString(url, "");

		if (!Helpers.isEmpty(result) && !result.toLowerCase(Locale.getDefault()).startsWith("https://") && !result.toLowerCase(Locale.getDefault()).startsWith("http://"))
			result = "http://" + result;

		return result;
	}

	/**
	 * True only when Helpers.callVoidMethod returns a Boolean true; any other result or exception
	 * gives false.
	 */
	public static boolean callGetBooleanVoidMethod(Object o, String method_name)
	{
		boolean result = false;

		try
		{
			Object result_object = Helpers.callVoidMethod(o, method_name);

			if ((result_object != null) && (result_object instanceof Boolean))
				result = (Boolean)result_object;
		}
		catch(Throwable e)
		{
		}

		return result;
	}

	/**
	 * Invokes a public method taking one boolean, inherited ones included, and returns its result,
	 * or null for a missing object, name or method, or any failure; callSetIntegerMethod does the
	 * same for int.
	 */
	public static Object callSetBooleanMethod(Object o, String method_name, boolean value)
	{
		Object result = null;

		try
		{
			if ((o != null) && (method_name != null) && (method_name.length() > 0))
			{
				Method method = o.getClass().getMethod(method_name, new Class[] { boolean.class });

				if (method != null)
					result = method.invoke(o, value);
			}
		}
		catch(Throwable e)
		{
		}

		return result;
	}

	public static Object callSetIntegerMethod(Object o, String method_name, int value)
	{
		Object result = null;

		try
		{
			if ((o != null) && (method_name != null) && (method_name.length() > 0))
			{
				Method method = o.getClass().getMethod(method_name, new Class[] { int.class });

				if (method != null)
					result = method.invoke(o, value);
			}
		}
		catch(Throwable e)
		{
		}

		return result;
	}

	/**
	 * Same bit values as the View SYSTEM_UI_FLAG constants; they are combined below and passed to
	 * setSystemUiVisibility by reflection.
	 */
	protected static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 0x00000400;
	protected static final int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = 0x00000200;
	protected static final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 0x00000100;

	protected static final int SYSTEM_UI_FLAG_LOW_PROFILE = 0x00000001;

	protected static final int SYSTEM_UI_FLAG_HIDE_NAVIGATION = 0x00000002;
	protected static final int SYSTEM_UI_FLAG_FULLSCREEN = 0x00000004;

	protected static final int SYSTEM_UI_FLAG_IMMERSIVE = 0x00000800;
	protected static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;

	public static void setSystemUiVisibility(View v, int flags)
	{
		// Called by reflection so that older API levels without View.setSystemUiVisibility are tolerated
		try
		{
			callSetIntegerMethod(v, "setSystemUiVisibility", flags);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Hides the status and navigation bars in immersive mode while the layout stays as if
	 * fullscreen.
	 */
	public static void hideSystemUI(View v)
	{
		setSystemUiVisibility(v,
				SYSTEM_UI_FLAG_LAYOUT_STABLE
					| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_FULLSCREEN
					| SYSTEM_UI_FLAG_LOW_PROFILE
					| SYSTEM_UI_FLAG_IMMERSIVE
		);
	}

	/**
	 * Keeps only the three layout flags, so the bars come back while content still lays out behind
	 * them.
	 */
	public static void showSystemUI(View v)
	{
		setSystemUiVisibility(v,
				SYSTEM_UI_FLAG_LAYOUT_STABLE
					| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
	}

	/**
	 * Takes the part after the last "$", or after the last "." when there is none: a.b.Outer$Inner
	 * gives "Inner" and a.b.Plain gives "Plain"; a trailing separator leaves the name whole and
	 * null gives "".
	 */
	public static String getShortClassName(final Object o)
	{
		String name = (o != null) ? o.getClass().getName() : "";
		int index;

		index = name.lastIndexOf("$");

		if (index < 0)
			index = name.lastIndexOf(".");

		if ((index >= 0) && (index < name.length() - 1))
			name = name.substring(index + 1);

		return name;
	}

	/**
	 * Returns the DATA column of the first row for uri, or "" when there is none; the cursor is
	 * closed even if the query throws, and the exception propagates.
	 */
	public static String getUriPath(Context context, Uri uri)
	{
		String result = "";

		if ((context != null) && (uri != null))
		{
			Cursor cursor = null;

			try
			{
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

				if ((cursor != null) && cursor.moveToFirst())
				{
					result = Helpers.notNullString(cursor.getString(0));
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}

		return result;
	}

	/**
	 * Recolors every button under vg recursively from preferences: children matching the
	 * cancelButton and okButton ids get the No and Yes colors, buttons directly inside the
	 * rangeTop or rangeBottom layouts get the menu color, and the rest get the button face color.
	 * BasicImageButton keeps a pattern only in that last case, OfdImageButton gets the pattern id
	 * in both, and SlideButton always gets face color and pattern.
	 */
	public static void updateButtonsColors(ViewGroup vg)
	{
		try
		{
	        if ((vg != null) && (vg instanceof ViewGroup))
	        {
	            for (int i = 0; i < vg.getChildCount(); i++)
	            {
	                View Child = vg.getChildAt(i);

	                if (Child != null)
	                {
	                    if (Child instanceof BasicImageButton)
	                    {
	                        Drawable patternDrawable = null;

	                        if (Child == vg.findViewById(R.id.cancelButton))
	                            ((BasicImageButton)Child).setFaceColor(PreferencesActivity.getData().getNoButtonsFaceColor());
	                        else if (Child == vg.findViewById(R.id.okButton))
	                            ((BasicImageButton)Child).setFaceColor(PreferencesActivity.getData().getYesButtonsFaceColor());
	                        else if ((vg != vg.findViewById(R.id.rangeTopButtonsLayout)) && (vg != vg.findViewById(R.id.rangeBottomButtonsLayout)))
	                        {
	                            patternDrawable = PreferencesActivity.getData().getPattern(vg.getContext());
	                            ((BasicImageButton)Child).setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	                        }
	                        else
	                            ((BasicImageButton)Child).setFaceColor(PreferencesActivity.getData().getMenuButtonsFaceColor());

	                        ((BasicImageButton)Child).setPatternDrawable(patternDrawable);
						}
	                    else if (Child instanceof SlideButton)
						{
	                    	((SlideButton)Child).setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	                    	((SlideButton)Child).setPatternDrawable(PreferencesActivity.getData().getPattern(vg.getContext()));
						}
	                    else if (Child instanceof OfdImageButton)
	                    {
	                        if (Child == vg.findViewById(R.id.cancelButton))
	                            ((OfdImageButton)Child).setFaceColor(PreferencesActivity.getData().getNoButtonsFaceColor());
	                        else if (Child == vg.findViewById(R.id.okButton))
	                            ((OfdImageButton)Child).setFaceColor(PreferencesActivity.getData().getYesButtonsFaceColor());
	                        else if ((vg != vg.findViewById(R.id.rangeTopButtonsLayout)) && (vg != vg.findViewById(R.id.rangeBottomButtonsLayout)))
							{
	                            ((OfdImageButton)Child).setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	                            ((OfdImageButton)Child).setPatternId(PreferencesActivity.getData().getPatternId());
							}
	                        else
							{
	                            ((OfdImageButton)Child).setFaceColor(PreferencesActivity.getData().getMenuButtonsFaceColor());
	                            ((OfdImageButton)Child).setPatternId(PreferencesActivity.getData().getPatternId());
							}
	                    }
	                    else if (Child instanceof ViewGroup)
	                    	updateButtonsColors((ViewGroup)Child);
	                }
	            }
	        }
		}
		catch (Throwable e)
        {
        	ExHelper.processException(e);
        }
	}

	/**
	 * Rebuilds the shared background for sw x sh and wraps it in a square ShapeDrawable of side
	 * max(sw, sh), whose shape fetches the bitmap through getBackground.
	 */
	public static Drawable createMainBackground(Context context, int sw, int sh)
	{
		Drawable result = null;

		if (context != null)
		{
		    createBackground(context, sw, sh);
		    final int size = Math.max(sw, sh);
		    ShapeDrawable shapeDrawable = new ShapeDrawable(new ColorRectShape(0, 0, 0, new ColorRectShape.IGetBackgroundListener()
		    {
				@Override
				public Bitmap onGetBackgroundImage()
				{
					return getBackground();
				}

				@Override
				public int onGetBackgroundColor()
				{
					return 0;
				}
			    }));
		    shapeDrawable.setIntrinsicWidth(size);
		    shapeDrawable.setIntrinsicHeight(size);

		    result = shapeDrawable;
		}

		return result;
	}

	/**
	 * Shared background bitmap; createBackground recycles and replaces it, while getBackground and
	 * the drawable listeners read it.
	 */
	private static Bitmap mBackground = null;

	/**
	 * Frames, thumbnails and letterboxed output use RGB_565; the background uses ARGB_8888.
	 */
	public static final Bitmap.Config gDefaultBitmapConfig = Bitmap.Config.RGB_565;
	public static final Bitmap.Config gBackgroundBitmapConfig = Bitmap.Config.ARGB_8888;

	/**
	 * Recycles the previous shared bitmap, then tiles the dark_holes pattern, blended with the
	 * preference background color, over a square of side max(width, height), e.g. 1080x1920 gives
	 * 1920x1920. The new bitmap, or null on failure or a missing pattern, becomes the shared one.
	 */
	public static Bitmap createBackground(Context context, int width, int height)
	{
		Bitmap result = null;

		try
		{
			if (mBackground != null)
			{
				if (!mBackground.isRecycled())
					mBackground.recycle();

				mBackground = null;
			}

			Bitmap bkgPattern = BitmapFactory.decodeResource(context.getResources(), R.drawable.dark_holes, null);

			if (bkgPattern != null)
			{
				final Canvas bkgCanvas;
				final int size = Math.max(width, height);

				// mBackground was cleared just above, so a new bitmap is always allocated here.
				result = (mBackground == null) ? Bitmap.createBitmap(size, size, gBackgroundBitmapConfig) : null;

				if (result != null)
					bkgCanvas = new Canvas(result);
				else
					bkgCanvas = null;

				if (bkgCanvas != null)
				{
					// tile the pattern over the whole square
					for (int x = 0; x < size; x += bkgPattern.getWidth())
					{
						for (int y = 0; y < size; y += bkgPattern.getHeight())
						{
							Helpers.drawBlendBitmap(bkgCanvas, bkgPattern, PreferencesActivity.getData().getBackgroundColor(), x, y, Paint.Align.RIGHT, Helpers.VertAlign.BOTTOM, true);
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
			result = null;
		}

		mBackground = result;

		return result;
	}

	public static Bitmap getBackground()
	{
		return mBackground;
	}

	/**
	 * Posts from a short-lived new thread; the message is handled on the handler's own thread with
	 * arg1 and arg2 set to zero.
	 */
	public static void sendMessage(final Handler handler, final int what, final Object data)
	{
		if (handler != null)
		{
			new Thread()
			{
				public void run()
				{
					final Message msg = handler.obtainMessage();
					msg.obj = data;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.what = what;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Same as sendMessage, but the delay counts from when the helper thread sends the message.
	 */
	public static void sendMessageDelayed(final Handler handler, final int what, final Object data, final long delayMillis)
	{
		if (handler != null)
		{
			new Thread()
			{
				public void run()
				{
					final Message msg = handler.obtainMessage();
					msg.obj = data;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.what = what;
					handler.sendMessageDelayed(msg, delayMillis);
				}
			}.start();
		}
	}

	/**
	 * Needs an existing, readable and writable entry; it does not check that dir is a directory.
	 */
	public static boolean isDirCanWrite(File dir)
	{
		return 	(dir != null) &&
				dir.exists() &&
				dir.canRead() &&
				dir.canWrite();
	}

	/**
	 * Only checks that the path is non-empty; the file system is not consulted.
	 */
	public static boolean isFileCanWrite(String path)
	{
		return 	!Helpers.isEmpty(path);
	}

	/**
	 * True only for the MEDIA_MOUNTED state, so read-only media give false.
	 */
	public static boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();

		if ((Environment.MEDIA_MOUNTED.equals(state)))
			return true;
		else
			return false;
	}

	/**
	 * Removes the title, sets fullscreen, below API 16 also allows drawing outside the screen
	 * limits, and clears dimming behind. requestFeature must run before the content view is set,
	 * so this belongs early in window setup; errors are only logged.
	 */
	public static void initFullscreenLayout(Window window)
	{
		if (window != null)
		{
			try
			{
				window.requestFeature(Window.FEATURE_NO_TITLE);

				final int layout_flags;

				if (Build.VERSION.SDK_INT < 16)
					layout_flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				else
					layout_flags = 0;

				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				if (layout_flags != 0)
				{
					WindowManager.LayoutParams layout_params = window.getAttributes();
					layout_params.flags |= layout_flags;
					window.setAttributes(layout_params);
				}

				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
		}
	}

	/**
	 * Drops the no-limits flag that initFullscreenLayout may have added, keeps the window inside
	 * the screen and inset by the decor, then sizes it to width x height.
	 */
	public static void updateWindowLayout(Window window, int width, int height)
	{
		if (window != null)
		{
			try
			{
				final WindowManager.LayoutParams attrs  = window.getAttributes();

				if (attrs != null)
				{
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

					window.setAttributes(attrs);
				}

				window.setLayout(width, height);
			}
			catch(Throwable e)
			{
				ExHelper.processException(e);
			}
		}
	}

	/**
	 * Returns the package versionName, or "Unknown" without a context or on any failure.
	 */
	public static String getApplicationVersion(Context context)
	{
		String result;

		try
		{
			if (context != null)
				result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			else
				result = "Unknown";
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
			result = "Unknown";
		}

		return result;
	}

	/**
	 * Shared by every MessageBox built here. Dialog backgrounds use the shared bitmap, rebuilt at
	 * screen size when it is missing or recycled, and fall back to the plain colored drawable when
	 * none can be made. Buttons get the near-black face drawable at alpha 72, and lines get the
	 * face-colored lines drawable.
	 */
	public static BaseDialog.CreateDrawablesListener CreateDrawablesListener = new BaseDialog.CreateDrawablesListener()
	{
		@Override
		public Drawable onCreateBackgroundDrawable(BaseDialog iDialog)
		{
		    Bitmap bkg = getBackground();

		    if ((bkg == null) || bkg.isRecycled())
		    {
		        if (iDialog.getContext() != null)
		        {
		            final int screenWidth = Helpers.getScreenWidth(iDialog.getContext());
		            final int screenHeight = Helpers.getScreenHeight(iDialog.getContext());

		            bkg = createBackground(iDialog.getContext(), screenWidth, screenHeight);
		        }
		        else
		            bkg = null;
		    }

		    Drawable result;

		    if (bkg != null)
		        result = AppHelper.createDialogBackgroundDrawable(PreferencesActivity.getData().getDialogBorderOffset(), bkg);
		    else
		        result = AppHelper.createDialogBackgroundDrawable(PreferencesActivity.getData().getDialogBorderOffset());

			return result;
		}

		@Override
		public Drawable onCreateButtonsDrawable(BaseDialog iDialog)
		{
			return AppHelper.createDialogBackgroundDrawable(0, 72);
		}

        @Override
        public Drawable onCreateLinesDrawable(BaseDialog iDialog)
        {
            return AppHelper.createDialogLinesDrawable();
        }
	};

	/**
	 * Created during class initialisation with no Looper argument, so it is bound to the looper of
	 * the thread that first uses AppHelper; dialogs posted through getHandler run there.
	 */
	private static final Handler mHandler = new Handler();
}
