/*
 * Provides a base Android dialog that builds its window from a layout resource, fills an optional
 * title bar, and paints itself with drawables from a CreateDrawablesListener and colors from a
 * name-keyed map. Construction requests window features and flags; a subclass must then call init
 * with its layout id, which sets the content, centers the window, sets up the title, applies the
 * background and installs a show listener. Showing registers the dialog in a static
 * orientation-listener list, and dismiss removes it and reports to the DialogListener once. OK,
 * cancel and dismiss flow through doPositiveClick, cancel and dismiss into that listener. Static
 * helpers cover paths, file names, margins, measuring and reflective lookups.
 */
package ua.taltetec.openfiledialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.OrientationChangeListener;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

/**
 * Implements OrientationChangeListener so that while shown it receives calls from
 * updateOrientationChangeListeners; the callback here is empty for subclasses to override.
 */
public class BaseDialog extends Dialog
	implements OrientationChangeListener
{
	/**
	 * Supplies the background, button and separator drawables; each create method below returns
	 * null when no listener is set, which leaves the target view without a background.
	 */
	public interface CreateDrawablesListener
	{
	    Drawable onCreateBackgroundDrawable( BaseDialog iDialog );
	    Drawable onCreateButtonsDrawable( BaseDialog iDialog );
	    Drawable onCreateLinesDrawable( BaseDialog iDialog );
	}
	
    /**
     * Receives dialog events: onCancel from cancel, onShow from the show listener before doShow,
     * and onDismissed after the first real dismiss.
     */
    public interface DialogListener
    {
        void    onEditFocusChanged( BaseDialog dlg, EditText edit, boolean focused ); //called when the EditText focus state has been changed. 

        /**
         * Returning true makes doPositiveClick set the result and dismiss; returning false keeps
         * the dialog open.
         */
        boolean onOk( BaseDialog dlg );
        void    onCancel( BaseDialog dlg );
        
        void    onShow( BaseDialog dlg );      
        void    onDismissed( BaseDialog dlg ); 
    }

    /**
     * Sees each message handled by mHandler before the dialog's own onHandleMessage runs.
     */
    public interface OnHandleMessageListener
    {
        void onHandleMessage( Message msg );
    }

	   
    /**
     * Passed to refresh, which does nothing in this class and never calls it.
     */
    public interface OnRefreshListener
    {
        void onAfterRefresh( BaseDialog dlg );
    }
    
    public interface OnCloseDialogListener
    {
        void onClose( BaseDialog dlg );
    }
    
    /**
     * The reciprocal of mmToDp, so 7 dp per millimetre; for example 14 dp * 0.14285715 gives 2 mm.
     */
    public final static float dpToMm = 0.14285715f;
    public final static float mmToDp = 7.0f;    

    /**
     * checkFileName rejects any name holding one of these characters; the path separator '/' is
     * not among them.
     */
    public final static char[] ILLEGAL_CHARACTERS = { '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '<', '>', '|', '"', ':' };
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, so
     * posted work runs there; any Throwable from either callback goes to ExHelper instead of
     * escaping the message loop.
     */
    protected final Handler          mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message paramMessage )
        {
            try
            {
                if ( BaseDialog.this.mOnHandleMessageListener != null ) BaseDialog.this.mOnHandleMessageListener.onHandleMessage( paramMessage );
                BaseDialog.this.onHandleMessage( paramMessage );
            }
            catch ( Throwable t )
            {
                ExHelper.processException( t );
            }
        }
    };
    
    /**
     * Set to false by the constructor and read nowhere in this class.
     */
    protected final boolean          mLoggingFlag;
    
    /**
     * Becomes true only in doPositiveClick after onOk accepts; getResult reports it.
     */
    protected boolean                mResult = false;
    /**
     * Guards dismiss so its body and onDismissed run once; hide also checks it.
     */
    private boolean                  mDismissedFlag = false;
    private boolean                  mInitializedFlag = false;
    /**
     * The constructor stores "" for a null or empty title; this value is shown without the padding
     * spaces that setTitleString adds.
     */
    protected String                 mTitle = "";
    /**
     * Named colors (plus the "PatternId" entry used by init); getters fall back to defaults for
     * absent names, and getColors hands this same map to the child dialogs built by showConfirm
     * and showMessage.
     */
    protected final Map<String, Integer> mColors = new HashMap<String, Integer>();
    protected int                    mContentViewId = 0;
    protected int                    mAnimationStyle = R.style.ofd_dialog_animation;
    protected OnHandleMessageListener mOnHandleMessageListener = null;
    protected DialogListener         mDialogListener = null;
    protected CreateDrawablesListener mCreateDrawablesListener = null;
    protected ViewGroup              mTitleLayout = null;
    protected int                    mTitleImageId = 0;
    protected OfdImageButton         mTitleImage = null;
    protected float                  mShadowRadius = 0.1f;
    protected int                    mMinimumItemHeight = 24;
    
    /**
     * Static, so shared by every BaseDialog: doShow adds the dialog and dismiss removes it, and a
     * dialog that is shown but never dismissed stays referenced here.
     */
    private static List<OrientationChangeListener> mOrientationChangeListeners = new ArrayList<OrientationChangeListener>();
    
    /**
     * A theme of 0 selects the library's full-screen dialog theme; the layout is not set here, so
     * init must follow before the dialog is shown.
     */
    public BaseDialog( Context iContext, String iTitle, int iTitleImageId, Map<String, Integer> colors, int iAnimationStyle, CreateDrawablesListener iCreateDrawablesListener, DialogListener iDialogListener, int theme )
    {
        super( iContext, theme == 0 ? R.style.ofd_full_screen_dialog_theme : theme );
        mLoggingFlag = false;
        mTitle = (iTitle == null) || (iTitle.length() <= 0) ? "" : iTitle;
        mTitleImageId = iTitleImageId;
        mAnimationStyle = iAnimationStyle;
        mCreateDrawablesListener = iCreateDrawablesListener;
        mDialogListener = iDialogListener;
        // getDimension returns pixels as a float and the cast truncates, so 48.75 px becomes 48;
        // this replaces the field's default of 24.
        float dimen_list_item_height = iContext.getResources().getDimension(R.dimen.dimen_list_item_height);
        mMinimumItemHeight = (int)dimen_list_item_height;
        // setColors ignores null, so with no map every color getter returns its default.
        setColors( colors );
        // Window features must be requested before any content is added, which is why these
        // overridable hooks run here and content is set later in init; overrides run before
        // subclass field initializers.
        doRequestWindowFeature();
        doSetWindowFlags();
    }
    
    protected void doRequestWindowFeature()
    {
        requestWindowFeature( Window.FEATURE_NO_TITLE );
    }
    
    protected void doSetWindowFlags()
    {
        // Lets the window lay out over the whole screen while still allowing for the decoration
        // insets.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
                              WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );        
    }
    
    /**
     * Order matters: the content must be set before any findViewById lookup, and the background is
     * applied after the title views are styled. Precondition: call once, after construction and
     * before show.
     */
    protected void init( int iContentViewId )
    {
        mContentViewId = iContentViewId;        
        initContentView(); 
        initWindowLayout();
        // Clears the padding of the background view so that content meets its edges.
        getViewForBackground().setPadding( 0, 0, 0, 0 );
        
        mTitleLayout = (ViewGroup)findViewById( R.id.title_layout );
        if ( mTitleLayout != null )
        {
            // The title bar is shown when there is title text or a title image id; within it the
            // text is hidden when empty and the image when the id is 0.
            if ( (mTitle != "") || (mTitleImageId != 0) )
            {
                setVisibility( mTitleLayout, View.VISIBLE );
                TextView titleTextView = (TextView)findViewById( R.id.title_text );
                if ( titleTextView != null )
                {
                    setTitleString( mTitle );
                    titleTextView.setTextColor( getTitleTextColor() );
                    titleTextView.setBackgroundDrawable( null );
                    setVisibility( titleTextView, mTitle != "" ? View.VISIBLE : View.GONE  );
                }
                
                mTitleImage = (OfdImageButton)findViewById( R.id.title_image );
                if ( mTitleImage != null )
                {
                    if ( mTitleImageId != 0 )
                    {
                        mTitleImage.setFaceColor( getTitleImageColor() );
                        mTitleImage.setBorderDrawable( null );
                        // The pattern id is stored in the color map under "PatternId" and defaults
                        // to 0.
                        mTitleImage.setPatternId( getColor( "PatternId", 0 ) );
                        
                        setVisibility( mTitleImage, View.VISIBLE );
                        mTitleImage.setEnabled( true );
                        if ( mTitleImageId != 0 )
                        {
                            Drawable titleDrawable = getContext().getResources().getDrawable( mTitleImageId );
                            mTitleImage.setImageDrawable( titleDrawable );
                        }
                    }
                    else setVisibility( mTitleImage, View.GONE );
                }
            }
            else setVisibility( mTitleLayout, View.GONE );
        }
        applyBackgroundDrawable();
        
        // Runs on every show: the top separator is hidden for an empty title, the listener's
        // onShow comes first, and doShow then registers the dialog and sizes the title image.
        setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow( DialogInterface dialog )
            {
                setVisibility( BaseDialog.this.findViewById( R.id.top_separator ), BaseDialog.isEmpty( BaseDialog.this.mTitle ) ? View.GONE : View.VISIBLE );
                if ( BaseDialog.this.mDialogListener != null ) BaseDialog.this.mDialogListener.onShow( BaseDialog.this );
                BaseDialog.this.doShow();
            }
        });
        
        setCancelable( true ); 
        setAnimationStyle( mAnimationStyle );
        
        // isInitialized reports this, so it stays false if anything above throws.
        mInitializedFlag = true;
    }

    protected void doCancel( BaseDialog dlg )
    {
        if ( mDialogListener != null ) mDialogListener.onCancel( dlg );
    }
    
    /**
     * The listener's onCancel runs before Dialog.cancel, which dismisses the dialog, so
     * onDismissed follows onCancel.
     */
    @Override
    public void cancel()
    {
        doCancel( this );
        super.cancel();
    }

    /**
     * Gives the view with the given id the lines drawable, or no background when there is no
     * drawables listener.
     */
    protected void setSeparatorColors( int iId )
    {
        View v = findViewById( iId );
        if ( v != null ) v.setBackgroundDrawable( createLinesDrawable() );
    }
    
    protected void updateTitle()
    {
    }
    
    /**
     * Makes the title image a square 6 px smaller than the title bar height, for example 48
     * becomes 42 x 42; before layout the height is 0, so the measured height is used instead.
     */
    protected void doShow()
    {
        registerOrientationChangeListener( this );
        if ( (mTitleImage != null) && (mTitleLayout != null) )
        {
            int h = mTitleLayout.getHeight();
            if ( h <= 0 ) h = mTitleLayout.getMeasuredHeight();
            
            mTitleImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
            mTitleImage.getLayoutParams().width = h - 6;
            mTitleImage.getLayoutParams().height = mTitleImage.getLayoutParams().width;

            mTitleImage.resizeDrawables();
        }
    }
    
    @Override
    public void hide()
    {
        // After dismiss this does nothing, so hide cannot act on a closed dialog.
        if ( !isDismissed() ) super.hide();
    }
    
    /**
     * Unregistering happens on every call; the dismiss itself and onDismissed happen once, with
     * the listener told after the window is gone.
     */
    @Override
    public void dismiss()
    {
        unregisterOrientationChangeListener( this );
        if ( !mDismissedFlag )
        {
            mDismissedFlag = true;        
            super.dismiss();    
            if ( mDialogListener != null ) mDialogListener.onDismissed( this );
        }
    }

    protected void doEditFocusChanged( EditText editText, boolean hasFocus )
    {
        if ( mDialogListener != null ) mDialogListener.onEditFocusChanged( this, editText, hasFocus );
    }

    protected void refresh( OnRefreshListener iOnRefreshListener )
    {
    }
    
    protected void dummy()
    {
    }

    protected void log_w( String iTitle, String iMessage )
    {
    }
     
    /**
     * Loads package_name + ".R" and searches its nested classes by the part after '$'; for example
     * class_name "drawable" matches R$drawable, whose static int field res_name is read. Returns 0
     * when no nested class matches or any listed reflection error occurs.
     */
    public static int getResourceIdByName( String package_name, String class_name, String res_name ) 
    {
        int id = 0;
        try 
        {
              Class<?>[] class_array = Class.forName(package_name + ".R").getClasses();
              Class<?> desired_class = null;
              for( int index = 0; index < class_array.length; index++ ) 
              {
                  if ( class_array[ index ].getName().split( "\\$" )[ 1 ].equals( class_name ) ) 
                  {
                      desired_class = class_array[index];
                      break;
                  }
              }
              if ( desired_class != null ) id = desired_class.getField( res_name ).getInt( desired_class );
         } 
         catch( ClassNotFoundException e ) 
         {
              ExHelper.processException( e );
         } 
         catch( IllegalArgumentException e ) 
         {
              ExHelper.processException( e );
         } 
         catch( SecurityException e ) 
         {
              ExHelper.processException( e );
         } 
         catch( IllegalAccessException e ) 
         {
              ExHelper.processException( e );
         } 
         catch( NoSuchFieldException e ) 
         {
              ExHelper.processException( e );
         }
         return( id );
    }
    
    public Drawable createBackgroundDrawable()
    {
        return mCreateDrawablesListener != null ? mCreateDrawablesListener.onCreateBackgroundDrawable( this ) : null;
    }
    
    public Drawable createButtonsDrawable()
    {
        return mCreateDrawablesListener != null ? mCreateDrawablesListener.onCreateButtonsDrawable( this ) : null;
    }
    
    public Drawable createLinesDrawable()
    {
        return mCreateDrawablesListener != null ? mCreateDrawablesListener.onCreateLinesDrawable( this ) : null;
    }
    
    /**
     * cancel triggers onCancel and then the dismiss path.
     */
    protected void doNegativeClick( View v )
    {
         cancel();
    }
    
    /**
     * Without a listener this is false, so a positive click never closes the dialog.
     */
    protected boolean doOk()
    {
         return ( mDialogListener != null ) && mDialogListener.onOk( this );
    }
    
    /**
     * The dialog closes with a true result only when onOk accepts; otherwise it stays open and
     * mResult is unchanged.
     */
    protected void doPositiveClick( View v )
    {
        if ( doOk() )
        {
             mResult = true;
             dismiss();
        }
    }
    
    public Handler getHandler()
    {
        return mHandler;
    }
    
    public CreateDrawablesListener getCreateDrawablesListener()
    {
        return mCreateDrawablesListener;
    }
    
    public DialogListener getDialogListener()
    {
        return mDialogListener;
    }

    public void setDialogListener( DialogListener listener )
    {
        mDialogListener = listener;
    }
    
    public boolean getResult()
    {
        return mResult;
    }
    
    public boolean isDismissed()
    {
        return mDismissedFlag;
    }
    
    public boolean isInitialized()
    {
        return mInitializedFlag;
    }
    
    /**
     * Returns "" instead of looking up the resource when the id is 0 or there is no context.
     */
    public String getString( int id )
    {
        return (getContext() != null) && (id != 0) ? getContext().getString( id ) : "";
    }
    
    /**
     * The stored title stays unpadded while the view shows it with a space on each side, e.g.
     * "Open" is displayed as " Open "; without a title_text view only the field changes.
     */
    public void setTitleString( String title )
    {
        mTitle = title;
        TextView titleTextView = (TextView)findViewById( R.id.title_text );
        if ( titleTextView != null ) titleTextView.setText( " " + mTitle + " " );
    }
    
    /**
     * The window title is set by Dialog and the displayed text through getString, so an id of 0
     * shows an empty title.
     */
    @Override
    public void setTitle( int titleId )
    {
        super.setTitle( titleId );
        setTitleString( getString( titleId ) );
    }
    
    /**
     * The title must not be null, since toString is called on it.
     */
    @Override
    public void setTitle( CharSequence title )
    {
        super.setTitle( title );
        setTitleString( title.toString() );
    }
    
    /**
     * Does nothing when no progress bar has that id; otherwise the new drawable is tinted with
     * getProgressColor.
     */
    protected void setIndeterminateDrawable( Drawable progressDrawable, int progressId )
    {
        ProgressBar browseProgress = (ProgressBar)findViewById( progressId );
        if ( browseProgress != null ) 
        {
            browseProgress.setIndeterminateDrawable( progressDrawable );
            updateProgressColor( browseProgress, getProgressColor() );
        }
    }
    
    /**
     * The lighting filter multiplies each channel by the color's RGB so white areas take the
     * color, and the color's alpha is applied through setAlpha. mutate() keeps the change from
     * spreading to drawables sharing the same state; the bar must already have an indeterminate
     * drawable.
     */
    public static void updateProgressColor( ProgressBar pb, int color )
    {
        if ( pb != null )
        {
            int alpha = Color.alpha( color );
            Drawable progressDrawable = pb.getIndeterminateDrawable();
            ColorFilter filter = new LightingColorFilter( color, 1 );
            progressDrawable.mutate().setAlpha( alpha );
            progressDrawable.mutate().setColorFilter( filter );
            pb.bringToFront();
        }
    }

    public void updateProgressColor( int progress_id, int color )
    {
        updateProgressColor( (ProgressBar)findViewById( progress_id ), color );
    }    
    
    /**
     * Both init and applyBackgroundDrawable go through this; subclasses may return another view to
     * carry the background.
     */
    public View getViewForBackground()
    {
        return getWindow().getDecorView();
    }
    
    public void applyBackgroundDrawable()
    {
        // Clearing the decor background first means that when getViewForBackground is overridden,
        // the theme's window background does not show behind it.
        getWindow().getDecorView().setBackgroundDrawable( null );
        getViewForBackground().setBackgroundDrawable( createBackgroundDrawable() );
    }
    
    public void onOrientationChanged( int orientation )
    {
    }
    
    protected void initContentView()
    {
         setContentView( mContentViewId );
    }
    
    public int getAnimationStyle()
    {
        return mAnimationStyle;
    }
    
    /**
     * The style is written into the window attributes when present; init calls this with the
     * constructor's value.
     */
    public void setAnimationStyle( int animationStyle )
    {
        mAnimationStyle = animationStyle;
        if ( (getWindow() != null) && (getWindow().getAttributes() != null) )
        {
            getWindow().getAttributes().windowAnimations = mAnimationStyle;
        }
    }
    
    /**
     * The getters below form fallback chains: DialogItemsColor falls back to MenuButtonsFaceColor,
     * then ButtonsFaceColor, then opaque white. With only ButtonsFaceColor = 0xff00ff00 in the
     * map, getDialogItemsColor returns 0xff00ff00.
     */
    public int getTextColor()
    {
        return getColor( "TextColor", 0xffffffff );
    }

    public int getTextShadowColor()
    {
        return getColor( "TextShadowColor", Color.DKGRAY );
    }
    
    public int getBackgroundColor()
    {
        return getColor( "BackgroundColor", 0 );
    }
    
    public int getButtonsFaceColor()
    {
        return getColor( "ButtonsFaceColor", 0xffffffff );
    }

    public int getTitleTextColor()
    {
        return getButtonsFaceColor();
    }
    
    public int getTitleImageColor()
    {
        return getColor( "TitleImageColor", OfdImageButton.scaleColor( 0.7f, getButtonsFaceColor() ) );
    }
    
    public int getProgressColor()
    {
        return getColor( "ProgressColor", getButtonsFaceColor() );
    }
    
    public int getMenuButtonsFaceColor()
    {
        return getColor( "MenuButtonsFaceColor", getButtonsFaceColor() );
    }
    
    public int getMessagesBackgroundColor()
    {
        return getColor( "MessagesBackgroundColor", getBackgroundColor() );
    }
    
    public int getDialogItemsColor()
    {
        return getColor( "DialogItemsColor", getMenuButtonsFaceColor() );
    }
    
    /**
     * Returns the default when the map is null, the name is absent, or its value is null.
     */
    public static int getColor( Map<String, Integer> colors, String colorName, int defaultColor )
    {
        if ( colors != null )
        {
            Object item = colors.get( colorName );
            if ( (item != null) && (item instanceof Integer) ) defaultColor = ((Integer)item).intValue();
        }
        return defaultColor;
    }
    
    public int getColor( String colorName, int defaultColor )
    {
    	return getColor( mColors, colorName, defaultColor );
    }
    
    public void setColor( String colorName, int colorValue )
    {
        mColors.put( colorName, colorValue ); 
    }    

    /**
     * Returns the live map, so edits through it change this dialog's colors.
     */
    public Map<String, Integer> getColors()
    {
    	return mColors;
    }
    
    /**
     * A non-null map replaces every entry; null leaves the current colors unchanged.
     */
    public void setColors( Map<String, Integer> colors )
    {
    	if ( colors != null )
    	{
            mColors.clear();
    	    mColors.putAll( colors );
    	}
    }

    /**
     * Centers the window and sizes it to its content.
     */
    public void initWindowLayout()
    {
        Window window = getWindow();
        if ( window != null )
        {
            WindowManager.LayoutParams wlp = window.getAttributes();
            if ( wlp != null )
            {
                wlp.gravity = Gravity.CENTER;
                window.setAttributes( wlp );
            }
            window.setLayout( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        }
    }    
    
  @Override
  public void onAttachedToWindow()
  {
      super.onAttachedToWindow();
  }
  
  public int convertDpToPixels( float dp )
  {
      return convertDpToPixels( getContext(), dp );
  }
  
  /**
   * Truncates toward zero: 10 dp at density 1.5 gives 15 px, 11 dp gives 16 px; a null context
   * gives 0.
   */
  public static int convertDpToPixels( Context context, float dp )
  {
      return context != null ? (int)(dp * context.getResources().getDisplayMetrics().density) : 0;
  }
  
  public int getMinimumItemHeight()
  {
      return mMinimumItemHeight;
  }
  
  public void setMinimumItemHeight( int value )
  {
      mMinimumItemHeight = value;
  }
  
  /**
   * Only clamps; a width inside the range leaves the window alone. For (200, 150, 400) the width
   * becomes 200, for (200, 500, 400) it becomes 400, and for (200, 300, 400) nothing changes.
   */
  public void fitWidth( int minw, int w, int maxw )
  { 
      if ( getWindow() != null )
      {  
          if ( w < minw ) setWindowWidth( minw );
          if ( w > maxw ) setWindowWidth( maxw );
      }
  }

  public void fitHeight( int minh, int h, int maxh )
  {
      if ( getWindow() != null )
      {  
          if ( h < minh ) setWindowHeight( minh );
          if ( h > maxh ) setWindowHeight( maxh );
      }
  }
    
  public void fitSize( int minw, int w, int maxw, int minh, int h, int maxh )
  { 
      fitWidth( minw, w, maxw );
      fitHeight( minh, h, maxh );
  }

  /**
   * Sets the window width and makes the decor view fill it; the decor view must already have
   * layout params or this throws.
   */
  public void setWindowWidth( int w )
  {
      WindowManager.LayoutParams params;
      if ( getWindow() != null )
      {
          params = getWindow().getAttributes();
          if ( params != null ) 
          {
              params.width = w;
              getWindow().setAttributes( params );
          }
          if ( getWindow().getDecorView() != null ) getWindow().getDecorView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
  }

  public void setWindowHeight( int h )
  { 
      WindowManager.LayoutParams params;
      if ( getWindow() != null )
      {
          params = getWindow().getAttributes();
          if ( params != null ) 
          {
              params.height = h;
              getWindow().setAttributes( params );
          }
          if ( getWindow().getDecorView() != null ) getWindow().getDecorView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      }
  }
  
  /**
   * Ids of 0 or less, or an id with no view, give (0, 0).
   */
  public Point measureView( int id )
  {
      return id > 0 ? measureView( findViewById( id ) ) : new Point( 0, 0 );
  }
  
  /**
   * Measures with no constraints, so the result is the view's natural size regardless of its
   * parent, and the view's stored measured size is overwritten.
   */
  public Point measureView( View v )
  {
      if ( v != null )
      {
          requestLayout( v );
          v.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
                     View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
          return new Point( v.getMeasuredWidth(), v.getMeasuredHeight() );
      }
      else return new Point( 0, 0 );
  }
  
  /**
   * The confirm dialog reuses this dialog's colors and drawables; its onOk calls the click
   * listener with which 0 and returns true, or returns false when there is no listener.
   */
  public void showConfirm( String iTitle, String iMessage, final DialogInterface.OnClickListener iOnClickListener )
  {
      BasicConfirmDialog dlg = new BasicConfirmDialog( getContext(), iTitle, 0, iMessage, getColors(), getTextColor(), getMessagesBackgroundColor(), true, 
              new SimpleDialogListener()
              {
                  @Override
                  public boolean onOk( BaseDialog iDialog )
                  {
                      if ( iOnClickListener != null )
                      {
                          iOnClickListener.onClick( iDialog, 0 );
                          return true;
                      }
                      else return false;
                  }
              }
      , getCreateDrawablesListener() );
      dlg.show();
  }
  
  /**
   * Pixel width of the default display, or 0 when there is no window.
   */
  public int getScreenWidth()
  {
      WindowManager wm;
      if (getWindow() != null ) wm = getWindow().getWindowManager(); 
      else                      wm = null;

      if ( wm != null )
      {
          DisplayMetrics dm = new DisplayMetrics();
          wm.getDefaultDisplay().getMetrics( dm );
          return dm.widthPixels;
      }
      else return 0;
  }

  public int getScreenHeight()
  {
      WindowManager wm; 
      if ( getWindow() != null ) wm = getWindow().getWindowManager(); 
      else                       wm = null;

      if ( wm != null )
      {
          DisplayMetrics dm = new DisplayMetrics();
          wm.getDefaultDisplay().getMetrics( dm );
          return dm.heightPixels;
      }
      else return 0;
  }
  
  public String getTitle()
  {
	  return mTitle;
  }

  /**
   * The toast appears only when its view is a LinearLayout whose first child is a TextView;
   * otherwise a null check stops it or the cast throws and the error goes to ExHelper. The size is
   * passed to TextView.setTextSize, so it is in sp.
   */
  public void showToast( String iMessage, final float iTextSize, boolean iLongFlag )
  {
      try
      {
          Toast toast = Toast.makeText( getContext().getApplicationContext(), iMessage, iLongFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
          if ( toast != null )
          {
              toast.setGravity( Gravity.CENTER, 0, 0 );
              LinearLayout toastLayout = (LinearLayout)toast.getView();
              if ( toastLayout != null )
              {
                  TextView toastTV = (TextView)toastLayout.getChildAt( 0 );
                  if ( toastTV != null )
                  {
                      toastTV.setTextSize( iTextSize );
                      toastTV.setGravity(Gravity.CENTER);
                      toast.show();
                  }
              }
          }
      }
      catch ( Throwable t )
      {
          ExHelper.processException( t );
      }
  }

  /**
   * Accepts null and calls setVisibility only when the value actually changes.
   */
  public static void setVisibility( View v, int visibility )
  {
      if ( v != null )
      {
          if ( v.getVisibility() != visibility ) v.setVisibility( visibility );
      }
  }

  /**
   * Trims trailing segments until an existing directory remains: "/sdcard/Download/a.txt" gives
   * "/sdcard/Download" if that directory exists. Since "/x" trims to "" rather than "/", a path
   * with no existing ancestor, or with no separator, returns "".
   */
  public static String getCorrectPath( String iPath )
  {
      String path = iPath != null ? iPath : "";
      if ( path.length() > 0 )
      {
          File dir = new File( path );
          if ( dir.exists() && dir.isDirectory() ) return path;
          else 
          {
              int ndx = path.lastIndexOf( File.separator );
              if ( ndx >= 0 ) return getCorrectPath( path.substring( 0, ndx ) );
              else            return "";
          }
      }
      else return "";
  }

  public static boolean isEmpty( String iString )
  {
      return (iString == null) || (iString.length() <= 0);
  }

  /**
   * True only for a non-empty name with none of ILLEGAL_CHARACTERS; "a:b" gives false and "a/b"
   * gives true. A null name throws.
   */
  public static boolean checkFileName( String iFileName )
  {
      boolean result = false;
      if ( iFileName.length() > 0 )
      {
          for ( char c : ILLEGAL_CHARACTERS )
          {
             int n = iFileName.length();
             for ( int i = 0; i < n; ++i )
             {
                 if ( iFileName.charAt( i ) == c ) return result;
             } 
          }
          return true;
      }
      else return result;
  }

  /**
   * Takes the text after the last dot only when that dot lies after the last separator:
   * "/a/b.tar.gz" gives "gz", "/a.b/c" gives "", and "/a/b." gives "".
   */
  public static String extractFileExtension( String iFilePath )
  {
      String s = "";
      try     
      {
          if ( (iFilePath != null) && (iFilePath.length() > 0) )
          {
              int ndx = iFilePath.lastIndexOf('.');
              if ( (ndx >= 0) && (ndx > iFilePath.lastIndexOf( File.separatorChar )) ) return iFilePath.substring(ndx + 1);
          }
          return "";
      }
      catch( Throwable localThrowable )
      {
      }
      return s;   
  }
  
  /**
   * The last segment without its extension. For example, "/sdcard/a.b.txt" gives "a.b" and
   * "/sdcard/a" gives "a". A null input returns "".
   */
  public static String extractFileName( String path )
  {
      String result = path;
      try
      {
          if ( !isEmpty( path ) )
          {
              File f = new File( path );
              if ( f != null )
              {
                  String name = f.getName();                  
                  // A name starting with its only dot, such as ".hidden", yields "".
                  int ndx = name.lastIndexOf( '.' );
                  result = ( ndx >= 0 ) ? name.substring( 0, ndx ) : name;
              }
          }
      }
      catch ( Throwable t )
      {
          result = path;
      }
      if ( result == null ) result = "";
      return result; 
  }
  
  /**
   * Posting to the handler builds and shows the message box on the handler's thread, so this may
   * be called from other threads.
   */
  public void showMessage( final String title, final int titleImageId, final String message )
  {
      if ( getHandler() != null )
      {
          getHandler().post( new Runnable()
          {
              public void run()
              {
                  MessageBox mb = new MessageBox( getContext(), title, titleImageId, message, getColors(), getTextColor(), getMessagesBackgroundColor(), null, getCreateDrawablesListener() );
                  mb.getWindow().setLayout( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                  mb.show();
              }
          } );
      }
  }
  
  /**
   * An existing file asks for confirmation before running okRunnable, a missing one runs it at
   * once, and an empty path or null ctx runs nothing. ctx is only null-checked; the confirm dialog
   * uses this dialog's own context.
   */
  public void callRunnableIfFileExistsChecked( Context ctx, final String msg, final String title, String path, final Runnable okRunnable )
  {
      if ( !isEmpty( path ) && (ctx != null) )
      {
          File file = new File( path );
          if ( file.exists() )
          {
              showConfirm( title, msg, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick( DialogInterface dialog, int which )
                  {
                      if ( okRunnable != null ) okRunnable.run();
                  }
              } );
          }
          else if ( okRunnable != null ) okRunnable.run();
      }
  }
  
  /**
   * Called by mHandler for each message, after the OnHandleMessageListener.
   */
  public void onHandleMessage( Message m )
  {
  }
  
  /**
   * Skips a listener already in the list, compared with equals.
   */
  public static <T> void registerListener( List<T> listeners, T listener )
  {
      if ( listeners != null )
      {
          if ( listeners.indexOf( listener ) < 0 ) listeners.add( listener );
      }
  }
  
  /**
   * Returns whether the listener was found and removed.
   */
  public static <T> boolean unregisterListener( List<T> listeners, T listener )
  {
      if ( (listeners != null) && (listeners.indexOf(listener) >= 0) )
      {
          listeners.remove( listener );
          return true;
      }
      else return false;
  }
  
  public static void registerOrientationChangeListener( OrientationChangeListener listener )
  {
      registerListener( mOrientationChangeListeners, listener );
  }

  public static void unregisterOrientationChangeListener( OrientationChangeListener listener )
  {
      unregisterListener( mOrientationChangeListeners, listener );
  }
  
  /**
   * Computes the orientation once and passes the same value to every registered listener; a null
   * window manager notifies no one.
   */
  public static void updateOrientationChangeListeners( WindowManager wm )
  {
      if ( wm != null )
      {
          int orientation = getScreenOrientation( wm );
          for ( OrientationChangeListener listener : mOrientationChangeListeners )
          {
              if ( listener != null ) listener.onOrientationChanged( orientation );
          }
      }
  }
  
  /**
   * For example 1080 x 1920 gives portrait and 1920 x 1080 landscape; a null window manager gives
   * 0.
   */
  public static int getScreenOrientation( WindowManager iWindowManager )
  {
      if ( iWindowManager != null )
      {
          DisplayMetrics dm = new DisplayMetrics();
          iWindowManager.getDefaultDisplay().getMetrics( dm );
          if      ( dm.widthPixels == dm.heightPixels ) return  Configuration.ORIENTATION_SQUARE;
          else if ( dm.widthPixels <  dm.heightPixels ) return  Configuration.ORIENTATION_PORTRAIT;
          else                                          return  Configuration.ORIENTATION_LANDSCAPE;
      }
      return 0;
  }
  
  /**
   * Margins change only for views with MarginLayoutParams, and no layout is requested here.
   */
  public static void setLeftMargin( View v, int value )
  {
      if ( (v != null) && (v.getLayoutParams() != null) && (v.getLayoutParams() instanceof MarginLayoutParams) )
      {
          ((MarginLayoutParams)v.getLayoutParams()).leftMargin = value;
      }
  }

  public static void setRightMargin( View v, int value )
  {
      if ( (v != null) && (v.getLayoutParams() != null) && (v.getLayoutParams() instanceof MarginLayoutParams) )
      {
          ((MarginLayoutParams)v.getLayoutParams()).rightMargin = value;
      }
  }
  
  /**
   * Applies only to children of a RelativeLayout, whose params are RelativeLayout.LayoutParams.
   */
  public static void addRule( View v, int rule )
  {
      if ( (v != null) && (v.getLayoutParams() != null) && (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) )
      {
          ((RelativeLayout.LayoutParams)v.getLayoutParams()).addRule( rule );
      }
  }
  
  /**
   * Draws into a new ARGB_8888 bitmap of the same size, first cleared to transparent; a null or
   * zero-sized source is returned as it is.
   */
  public Bitmap blendBitmap( Bitmap src, int blendColor )
  {
      Bitmap result = src;
      if ( result != null )
      {
          int w = result.getWidth();
          int h = result.getHeight();
          if ( (w > 0) && (h > 0) )
          {
              Bitmap bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
              Canvas cnv = new Canvas( bmp );
              cnv.drawColor( 0 );
              OfdImageButton.drawBlendBitmap( cnv, src, blendColor, 0, 0, Paint.Align.RIGHT, OfdImageButton.VertAlign.BOTTOM );
              result = bmp;
          }
      }
      return result;
  }

  public static int getPaddingWidth( View v )
  {
      int result = 0;
      if ( v != null ) result += v.getPaddingLeft() + v.getPaddingRight();
      return result;
  }
  
  public static int getPaddingHeight( View v )
  {
      int result = 0;
      if ( v != null ) result += v.getPaddingTop() + v.getPaddingBottom();
      return result;
  }

  /**
   * The result is the negated sum, so left 8 and right 4 give -12; views without
   * MarginLayoutParams give 0.
   */
  public static int getMarginsWidth( View v )
  {
      int result = 0;
      if ( (v != null) && (v.getLayoutParams() != null) && (v.getLayoutParams() instanceof MarginLayoutParams) )
      {
          result -= ((MarginLayoutParams)v.getLayoutParams()).leftMargin;
          result -= ((MarginLayoutParams)v.getLayoutParams()).rightMargin;
      }
      return result;
  }

  public static int getMarginsHeight( View v )
  {
      int result = 0;
      if ( (v != null) && (v.getLayoutParams() != null) && (v.getLayoutParams() instanceof MarginLayoutParams) )
      {
          result -= ((MarginLayoutParams)v.getLayoutParams()).topMargin;
          result -= ((MarginLayoutParams)v.getLayoutParams()).bottomMargin;
      }
      return result;
  }
  
  /**
   * Valid only after measuring: a measured width of 200 with 10 px padding on each side gives 180.
   */
  public static int getInnerWidth( View v )
  {
      int result = 0;
      if ( v != null ) result = v.getMeasuredWidth() - getPaddingWidth( v );
      return result;
  }
  
  /**
   * True means the runnable was handed to the handler; Handler.post's own return value is not
   * checked.
   */
  public boolean post( Runnable runnable )
  {
      boolean result = false;
      if ( (getHandler() != null) && (runnable != null) )
      {
          getHandler().post( runnable );
          result = true;
      }
      return result;
  }
  
  /**
   * Skips the call when a layout pass is already pending.
   */
  public static void requestLayout( View v )
  {
      if ( (v != null) && !v.isLayoutRequested() )
      {
          v.requestLayout();
      }
  }

  // Looked up by reflection so that older platforms without setLayerType still load this class
  @TargetApi(11)
  public static void setLayerTypeToSoftware( Object o )
  {
      // Works on any object with a public setLayerType(int, Paint), passing a null Paint; below
      // SDK 11, or on any failure, nothing happens.
      Method setLayerTypeMethod;
      final String setLayerTypeMethodName = "setLayerType";
      try
      {
          if ( (o != null) && (android.os.Build.VERSION.SDK_INT >= 11 ) )
          {
              setLayerTypeMethod = o.getClass().getMethod( setLayerTypeMethodName, Integer.TYPE, Paint.class );
              if ( setLayerTypeMethod != null ) setLayerTypeMethod.invoke( o, View.LAYER_TYPE_SOFTWARE, null );
          }
      }
      catch ( Throwable t )
      {
      }
  }
  
  /**
   * This and the two overrides below only call the Dialog implementation.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
      super.onCreate( savedInstanceState );
  }

  @Override
  protected void onStart()
  {
      super.onStart();
  }

  @Override
  protected void onStop()
  {
      super.onStop();
  }
    
}
