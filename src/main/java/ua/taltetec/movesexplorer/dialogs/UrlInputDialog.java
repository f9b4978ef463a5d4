/*
 * Lets the user type a URL, using FileInputDialog with its own layout and empty root, name and
 * extension. When the base dialog reports file input, an anonymous listener drops the file parts
 * and passes the edit field's text to doUrlInput. doUrlInput hands that text to the
 * OnUrlInputListener given to the constructor. A button beside the field opens a WebDialog on the
 * current URL, and an address confirmed there is written back into the field. mWebDialog holds the
 * open WebDialog so a new one is not built while it is set, and it is cleared on dismissal.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

public class UrlInputDialog extends FileInputDialog {

public interface OnUrlInputListener
{
    /**
     * The returned value becomes the result of doUrlInput.
     */
    boolean onInput( UrlInputDialog iDialog, String iUrl );
}

protected OnUrlInputListener mOnUrlInputListener = null;
protected TextView mUrlText = null;
protected EditText mUrlEdit = null;
protected OfdImageButton mUrlButton = null;

public UrlInputDialog( MovesExplorerActivity iActivity, String iTitle, int iTilteImageId, String iUrl,
        CreateDrawablesListener iCreateFaceDrawablesListener,
        OnUrlInputListener iOnUrlInputListener, DialogListener iDialogListener )
{
    // Root, name and extension are empty strings and the flag is false; dialog colors come from
    // the preferences and the file listeners from the activity.
    super( iActivity, iTitle, iTilteImageId, "", "", "", false, PreferencesActivity.getData().getDialogColors(),
            iCreateFaceDrawablesListener, null, iDialogListener,
            iActivity.getOnRenamedFileProcessListener(), iActivity.getOnGetFileInfoListener(),
            iActivity.getOnGetFilePreviewListener(), iActivity.getGetFileImageListener() );

    mOnUrlInputListener = iOnUrlInputListener;

    // init runs after the listener is stored, and the view fields are looked up only inside it, so
    // getUrl and setUrl need this call first.
    init( iUrl );
}

protected void init( String iUrl )
{
    super.init( R.layout.url_input_dialog, "", "", "" );

    // The file callback is mapped to URL input: the extension is ignored, and root and file name
    // are passed on but doUrlInput does not use them.
    setOnFileInputListener( new OnFileInputListener() {

                public boolean onFileInput( FileInputDialog iDialog, String iRoot, String iFileName, String iFileExt )
                                {
                                    return doUrlInput( getUrl(), iRoot, iFileName );
                                }
                            } );

    mUrlText = ((TextView)findViewById( R.id.url_text ));
    initTextView( mUrlText );
    mUrlEdit = ((EditText)findViewById( R.id.url_edit ));
    initEditText( mUrlEdit, null );
    mUrlEdit.setBackgroundDrawable( null );

    mUrlButton = ((OfdImageButton)findViewById( R.id.web_button ));
    mUrlButton.setFaceColor( getButtonsFaceColor() );
    // The pattern is the value getColor reads under the key PatternId, with 0 as the default.
    mUrlButton.setPatternId( getColor( "PatternId", 0 ) );
    mUrlButton.setVisibility( View.VISIBLE );
    mUrlButton.setOnClickListener( new View.OnClickListener() {

                public void onClick( View v )
                {
                    showWebDialog();
                }
            } );

    View v = findViewById( R.id.url_layout );
    v.setBackgroundDrawable( createBackgroundDrawable() );

    // The field is filled last, once mUrlEdit has been looked up.
    setUrl( iUrl );
}

public String getUrl()
{
    return mUrlEdit.getText().toString();
}

public void setUrl( String iValue )
{
    mUrlEdit.setText( iValue );
}

public boolean doUrlInput( String iUrl, String iRoot, String iFileName )
{
    boolean res = false;

    // With no listener the input counts as not handled and false is returned.
    if( mOnUrlInputListener != null )
        res = mOnUrlInputListener.onInput( this, iUrl );
    return res;
}

/**
 * Показать диалоговое окно с простым веб-сёрфингом для заданного URL
 */
protected void showWebDialog()
{
    // Without a connection only a warning toast appears and no WebDialog is created.
    if( !AppHelper.isInternetAvailable( getContext() ) )
    {
        Helpers.showToast( getContext(), getString( R.string.internet_connection_warning_text ), true );
    }
    else
    {
        String url = getUrl();
        try
        {
            // A click while a web dialog is still referenced does nothing.
            if( mWebDialog == null )
            {
                mWebDialog = new WebDialog( getContext(), url, false, new SimpleDialogListener() {

                            @Override
                            public void onShow( BaseDialog iDialog )
                            {

                            }

                            @Override
                            public void onDismissed( BaseDialog iDialog )
                            {
                                // Clearing the reference lets the next button click open a new web
                                // dialog.
                                mWebDialog = null;
                            }

                            @Override
                            public boolean onOk( BaseDialog iDialog )
                            {
                                String url = ((WebDialog)iDialog).getUrl();
                                // An empty address from the web dialog leaves the field unchanged
                                // and returns false.
                                boolean res = !Helpers.isEmpty( url );
                                if( res )
                                    setUrl( url );
                                return res;
                            }

                        } );
                if( mWebDialog != null )
                    mWebDialog.show();
            }
        }
        catch( Throwable e )
        {
            // Any error while creating or showing the web dialog goes to ExHelper and does not
            // leave the click handler.
            ExHelper.processException( e );
        }
    }
}
private WebDialog mWebDialog = null;
}
