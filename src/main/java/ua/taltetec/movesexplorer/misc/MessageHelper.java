/*
 * Shows the app's dialogs (confirmations, text or numeric input boxes, and info, error and warning
 * messages) by posting their construction to one shared Handler, so a caller on any thread gets
 * the dialog built on that Handler's thread. Dialog colours are read from
 * PreferencesActivity.getData() when each posted runnable runs, not when the show method is
 * called. Error and warning calls write to the log first, on the caller's thread. The public
 * CreateDrawablesListener and the createDialog*Drawable helpers build background, button-strip and
 * line drawables from the same preference colours.
 */
package ua.taltetec.movesexplorer.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ViewGroup.LayoutParams;

import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.dialogs.InputBox;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BasicConfirmDialog;
import ua.taltetec.openfiledialog.BasicInputBox;
import ua.taltetec.openfiledialog.MessageBox;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.Log;

public class MessageHelper
{
	/**
	 * Built with no Looper argument, so it posts to the Looper of whichever thread first
	 * initializes this class; every show method relies on that thread being able to display
	 * dialogs.
	 */
	private static final Handler	mHandler					= new Handler();


	/**
	 * Posts a confirm dialog with the question icon; pressing OK forwards to the given listener
	 * with the dialog and a which value of 0.
	 */
	public static void showConfirm(
			final Context 			iContext,
			final String 			iTitle,
			final String 			iMessage,
			final DialogInterface.OnClickListener iOnClickListener )
	{
		getHandler().post( new BasicRunnable()
		{
			@Override
			public void run()
			{
				BasicConfirmDialog dlg		= new BasicConfirmDialog(
													iContext,
													iTitle,
													R.drawable.ofd_question_light,
													iMessage,
													PreferencesActivity.getData().getDialogColors(),
													PreferencesActivity.getData().getTextColor(),
													PreferencesActivity.getData().getMessagesBackgroundColor(),
													true,
													new SimpleDialogListener()
													{
														@Override
														public boolean onOk( BaseDialog iDialog )
														{
															boolean res				= false;
															
															// With no listener, onOk reports false; what that
															// result does is decided by BasicConfirmDialog.
															if( iOnClickListener != null )
															{
																iOnClickListener.onClick( iDialog, 0 );
																res					= true;
															}

															return res;
														}
													},
													AppHelper.CreateDrawablesListener );
				dlg.show();
			}
		} );
	}
	

	/**
	 * Text input variant: the mode passed in decides what kind of input the InputBox is built for.
	 */
	public static void showInput(
			final Context 			iContext,
			final String 			iTitle,
			final int 				iTitleImageId,
			final String 			iMessage,
			final String 			iLabelText,
			final String 			iInputText,
			final BasicInputBox.InputMode 		iInputMode,
			final BasicInputBox.OnInputDialogListener iListener )
	{
		getHandler().post( new BasicRunnable()
		{
			@Override
			public void run()
			{
				InputBox dlg				= new InputBox(
													iContext,
													iTitle,
													iTitleImageId,
													iMessage,
													iLabelText,
													iInputText,
													iInputMode,
													iListener );
				dlg.show();
			}
		} );
	}
	

	/**
	 * Numeric variant: value and bounds are turned into decimal strings, e.g. 5, 1 and 10 become
	 * "5", "1" and "10", and the mode is fixed to IM_NUMBER.
	 */
	public static void showInput(
			final Context 			iContext,
			final String 			iTitle,
			final int 				iTitleImageId,
			final String 			iMessage,
			final String 			iLabelText,
			final int 				iInputValue,
			final int 				iMinValue,
			final int 				iMaxValue,
			final BasicInputBox.OnInputDialogListener iListener )
	{
		getHandler().post( new BasicRunnable()
		{
			@Override
			public void run()
			{
				InputBox dlg				= new InputBox(
													iContext,
													iTitle,
													iTitleImageId,
													iMessage,
													iLabelText,
													Integer.toString( iInputValue ),
													Integer.toString( iMinValue ),
													Integer.toString( iMaxValue ),
													BasicInputBox.InputMode.IM_NUMBER,
													iListener );
				dlg.show();
			}
		} );
	}


	public static void showMessage( final Context iContext, final String iTitle, final int iTitleImageId, final String iMessage )
	{
		showMessage( iContext, iTitle, iTitleImageId, iMessage, false, false );
	}
	
	
	/**
	 * Each fill flag picks MATCH_PARENT for its axis, otherwise WRAP_CONTENT; a title image id of
	 * 0 falls back to the info icon.
	 */
	public static void showMessage(
			final Context iContext,
			final String iTitle,
			final int iTitleImageId,
			final String iMessage,
			final boolean iFillHorzFlag,
			final boolean iFillVertFlag )
	{
		getHandler().post( new BasicRunnable()
		{
			@Override
			public void run()
			{
				MessageBox mb			= new MessageBox( 
																iContext,
																iTitle,
																iTitleImageId != 0 ? iTitleImageId : R.drawable.ofd_info_light,
																iMessage,
																PreferencesActivity.getData().getDialogColors(),
																PreferencesActivity.getData().getTextColor(),
																PreferencesActivity.getData().getMessagesBackgroundColor(),
																null,
																AppHelper.CreateDrawablesListener );
				// The window size is set before show() so the dialog opens at that size.
				mb.getWindow().setLayout(
						iFillHorzFlag? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
						iFillVertFlag? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT );
				mb.show();
			}
		} );
	}


	public static void showErrorMessage( final Context iContext, final String iTitle, final String iMessage, final BaseDialog.OnCloseDialogListener onCloseDialogListener )
	{
		// Logged at once on the caller's thread, while the dialog appears only once the Handler
		// runs the posted runnable.
		Log.e( iTitle + ": " + iMessage );

		getHandler().post( new BasicRunnable()
		{
			@Override
			public void run()
			{
				// Uses the fixed error text colour instead of the preference text colour, and this
				// class's drawables listener; the close listener is handed to MessageBox.
				MessageBox dlg			= new MessageBox(
												iContext,
												iTitle,
												R.drawable.ofd_alert_light, 
												iMessage,
												PreferencesActivity.getData().getDialogColors(),
												Helpers.ErrorTextColor,
												PreferencesActivity.getData().getMessagesBackgroundColor(),
												onCloseDialogListener,
												MessageHelper.CreateDrawablesListener );
				dlg.show();
			}
		} );
	}
	
	
	public static void showWarningMessage( final Context iContext, final String iTitle, final String iMessage )
	{
		// Same as showErrorMessage except that it logs at warning level and passes no close
		// listener.
		Log.w( iTitle + ": " + iMessage );

		getHandler().post( new BasicRunnable()
		{
			@Override
			public void run()
			{
				MessageBox dlg			= new MessageBox(
												iContext,
												iTitle,
												R.drawable.ofd_alert_light, 
												iMessage, 
												PreferencesActivity.getData().getDialogColors(),
												Helpers.ErrorTextColor,
												PreferencesActivity.getData().getMessagesBackgroundColor(),
												null,
												MessageHelper.CreateDrawablesListener );
				dlg.show();
			}
		} );
	}


	/**
	 * Supplies the three drawables a BaseDialog asks for: the full background using the border
	 * offset from preferences, a translucent button strip, and the lines drawn in the buttons face
	 * colour.
	 */
	public static BaseDialog.CreateDrawablesListener CreateDrawablesListener	= new BaseDialog.CreateDrawablesListener()
	{
		@Override
		public Drawable onCreateBackgroundDrawable( BaseDialog iDialog )
		{
			return MessageHelper.createDialogBackgroundDrawable( PreferencesActivity.getData().getDialogBorderOffset() );
		}
	
		
		@Override
		public Drawable onCreateButtonsDrawable( BaseDialog iDialog )
		{
			// Offset 0 and alpha 72 give the button strip about 28% of each colour's own opacity.
			return MessageHelper.createDialogBackgroundDrawable( 0, 72 );
		}


		@Override
		public Drawable onCreateLinesDrawable( BaseDialog iDialog )
		{
			return MessageHelper.createDialogLinesDrawable();
		}
	};


	public static Drawable createDialogBackgroundDrawable( int iOffset )
	{
		return Helpers.createBackgroundDrawable(
				PreferencesActivity.getData().getBackgroundColor(),
				PreferencesActivity.getData().getButtonsFaceColor(),
				iOffset );
	}


	/**
	 * Keeps each colour's RGB and multiplies its alpha by iAlpha/255, truncating. Color.rgb makes
	 * the back colour fully opaque, so with iAlpha 72 its alpha becomes (int)(255*72/255.0f) = 72;
	 * a face alpha of 128 becomes (int)(128*0.2824) = 36.
	 */
	public static Drawable createDialogBackgroundDrawable( int iOffset, int iAlpha )
	{
		int bkColor				= Color.rgb( 4, 4, 4 );
		int backAlpha			= Color.alpha( bkColor );
		int backRed				= Color.red( bkColor );
		int backGreen			= Color.green( bkColor );
		int backBlue			= Color.blue( bkColor );
		
		int faceAlpha 			= Color.alpha( PreferencesActivity.getData().getButtonsFaceColor() );
		int faceRed				= Color.red( PreferencesActivity.getData().getButtonsFaceColor() );
		int faceGreen			= Color.green( PreferencesActivity.getData().getButtonsFaceColor() );
		int faceBlue			= Color.blue( PreferencesActivity.getData().getButtonsFaceColor() );
	
		float alphaScale		= (float)iAlpha/255.0f;
		
		return Helpers.createBackgroundDrawable(
				Color.argb( (int)(backAlpha*alphaScale), backRed, backGreen, backBlue ),
				Color.argb( (int)(faceAlpha*alphaScale), faceRed, faceGreen, faceBlue ),
				iOffset );
	}


	public static Drawable createDialogLinesDrawable()
	{
		return Helpers.createLinesDrawable(
									PreferencesActivity.getData().getButtonsFaceColor(),
									1 );
	}


	/**
	 * Returns the single shared Handler that every show method posts to.
	 */
	public static Handler getHandler()
	{
		return mHandler;
	}
}
