/*
 * A dialog that asks for a width and height, with the input fields, bounds and validation handled
 * by a SizeLayout. The constructor stores the listener and then runs init, which inflates the
 * layout and calls initSize to set the limits. Those limits come from the listener when there is
 * one, and from the screen size otherwise. A view rect change re-runs initSize with the values
 * currently entered. A positive click closes the dialog only after both field validation and
 * checkSize pass.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.SizeLayout;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.viewutils.BasicFramesView;

public class SizeInputDialog extends BaseInputDialog implements
		BasicFramesView.OnViewRectChangeListener
{
	private SizeLayout mSizeLayout = new SizeLayout( this, false, true );

	public interface DialogListener extends BaseDialog.DialogListener
	{
		int onGetMaxWidth( BaseDialog iDialog );

		int onGetMaxHeight( BaseDialog iDialog );
	};

	protected DialogListener mDialogListener = null;

	public SizeInputDialog( Context iContext, int iInputWidth,
			int iInputHeight, CreateDrawablesListener iCreateDrawalesListener,
			DialogListener iDialogListener )
	{
		super( iContext, iContext.getString(R.string.size_input_dialog_title_text), R.drawable.btn_size_light, PreferencesActivity
				.getData().getDialogColors(),
				R.style.ofd_input_dialog_animation, iCreateDrawalesListener,
				iDialogListener, new BasicHelpDialog.OnHelpListener()
				{
					@Override
					public void onHelp( BasicHelpDialog iDialog )
			   		{
						if ( iDialog != null && !iDialog.isDismissed() )
						{
			    			iDialog.addTitleItem( R.string.ofd_help_buttons_title );
			    			iDialog.addItem( R.drawable.btn_cancel_light, R.string.ofd_btn_cancel_text, iDialog.getNoButtonsColors() );
			    			iDialog.addItem( R.drawable.btn_ok_light, R.string.ofd_btn_ok_text, iDialog.getYesButtonsColors() );
						}
					}

				}, 0);
		// Must be set before init, because initSize reads the listener through getDialogListener;
		// if it were set afterwards, the limits would always come from the screen size.
		mDialogListener = iDialogListener;
		init( iInputWidth, iInputHeight );
	}

	protected void init( int iInputWidth, int iInputHeight )
	{
		super.init( R.layout.size_input_dialog );
		mSizeLayout.init();
		initSize( iInputWidth, iInputHeight );
		setSeparatorColors( R.id.top_separator );
		setSeparatorColors( R.id.bottom_separator );
		setCancelable( true );
		setCanceledOnTouchOutside( false );
		getWindow().getAttributes().windowAnimations = mAnimationStyle;
		// Whatever the dp conversion returns, the text size is capped at 18.
		setTextSize( Math.min( convertDpToPixels( 17.5f ), 18 ));
		arrangeTextSize( findViewById( R.id.controlsTableLayout ), getTextSize() );
	}
	
	protected void initSize( int iInputWidth, int iInputHeight )
	{
		int maxWidth;
		int maxHeight;
		
		// The listener, when present, supplies both limits and replaces the screen-based values
		// completely.
		if ( getDialogListener() != null )
		{
			maxWidth = getDialogListener().onGetMaxWidth( this );
			maxHeight = getDialogListener().onGetMaxHeight( this );
		}
		else
		{
			int orientation = Helpers.getScreenOrientation( getWindow().getWindowManager() );
			int screenWidth = Helpers.getScreenWidth( getContext() );
			int screenHeight = Helpers.getScreenHeight( getContext() );
	
			// When getScreenOrientation returns 2, the screen width and height are swapped, so a
			// 1080x1920 screen gives maxWidth 1920 and maxHeight 1080.
			maxWidth = orientation == 2 ? screenHeight
					: screenWidth;
			maxHeight = orientation == 2 ? screenWidth
					: screenHeight;
		}
		
		// 16 is passed as the first value for each axis, alongside the requested size and the
		// computed maximum.
		mSizeLayout.setImageSize( 16, iInputWidth, maxWidth, 16, iInputHeight, maxHeight );
	}

	@Override
	public void onViewRectChange( BasicFramesView iControl, RectF iViewRect )
	{
		// Passes the values currently entered back in, so the limits are recomputed from the
		// listener or screen without losing what the user typed.
		initSize( getInputWidth(), getInputHeight() );
	}

	public int getInputWidth()
	{
		return mSizeLayout.getImageWidth();
	}

	public int getInputHeight()
	{
		return mSizeLayout.getImageHeight();
	}

	public int getMaxInputWidth()
	{
		return mSizeLayout.getMaxImageWidth();
	}

	public int getMaxInputHeight()
	{
		return mSizeLayout.getMaxImageHeight();
	}

	public boolean checkFields()
	{
		return mSizeLayout.checkFields();
	}

	public boolean checkFields( boolean showWarnings )
	{
		return mSizeLayout.checkFields( showWarnings );
	}

	@Override
	protected void doPositiveClick( View iView )
	{
		// With no listener this does nothing, and the dialog stays open.
		if ( mDialogListener != null && checkFields() )
		{
			int w = getInputWidth();
			int h = getInputHeight();
			// A second check on the parsed width and height. If it fails, a message titled with
			// the dialog's own title is shown instead of closing.
			if ( mSizeLayout.checkSize( w, h ) )
				super.doPositiveClick( iView );
			else
				AppHelper.showMessage( getContext(), getContext().getString( R.string.size_input_dialog_title_text ), 0, getContext().getString( R.string.size_input_dialog_warning_message_text ));
		}
	}

	@Override
	public DialogListener getDialogListener()
	{
		return mDialogListener;
	}

	public void setDialogListener( DialogListener iDialogListener )
	{
		mDialogListener = iDialogListener;
	}
}
