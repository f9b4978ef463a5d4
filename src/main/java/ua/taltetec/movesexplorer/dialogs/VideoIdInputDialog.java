/*
 * Lets the user enter a YouTube video ID, using FileInputDialog with its own layout and empty
 * root, name and extension. When the base dialog reports file input, an anonymous listener passes
 * the edit field's text and the root to doVideoIdInput. doVideoIdInput forwards the text to the
 * OnVideoIdInputListener given to the constructor. A button builds a YouTube watch URL from the
 * current ID and opens it in a WebDialog. When that dialog is confirmed, the ID is extracted from
 * the page address and written back into the field. mWebDialog holds the open WebDialog and is
 * cleared when it is dismissed.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.obbelio.vgetold.VideoFormat;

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

public class VideoIdInputDialog extends FileInputDialog {

public interface OnVideoIdInputListener
{
    /**
     * The returned value becomes the result of doVideoIdInput.
     */
    boolean onInput( VideoIdInputDialog iDialog, String iVideoId );
}

protected OnVideoIdInputListener mOnVideoIdInputListener = null;
protected TextView mVideoIdText = null;
protected EditText mVideoIdEdit = null;
protected OfdImageButton mUrlButton = null;

public VideoIdInputDialog( MovesExplorerActivity iActivity, String iTitle, int iTilteImageId, String iVideoId,
        CreateDrawablesListener iCreateFaceDrawablesListener,
        OnVideoIdInputListener iOnVideoIdInputListener, DialogListener iDialogListener )
{
    // Root, name and extension are empty strings and the flag is false; dialog colors come from
    // the preferences and the file listeners from the activity.
    super( iActivity, iTitle, iTilteImageId, "", "", "", false, PreferencesActivity.getData().getDialogColors(),
            iCreateFaceDrawablesListener, null, iDialogListener,
            iActivity.getOnRenamedFileProcessListener(), iActivity.getOnGetFileInfoListener(),
            iActivity.getOnGetFilePreviewListener(), iActivity.getGetFileImageListener() );

    mOnVideoIdInputListener = iOnVideoIdInputListener;

    // init runs after the listener is stored, and the view fields are looked up only inside it, so
    // getVideoId and setVideoId need this call first.
    init( iVideoId );
}

protected void init( String iVideoId )
{
    super.init( R.layout.video_id_input_dialog, "", "", "" );

    // File name and extension from the base callback are ignored; only the root is passed on, and
    // doVideoIdInput does not use it.
    setOnFileInputListener( new OnFileInputListener() {

                public boolean onFileInput( FileInputDialog iDialog, String iRoot, String iFileName, String iFileExt )
                                {
                                    return doVideoIdInput( getVideoId(), iRoot );
                                }
                            } );

    mVideoIdText = ((TextView)findViewById( R.id.video_id_text ));
    initTextView( mVideoIdText );
    mVideoIdEdit = ((EditText)findViewById( R.id.video_id_edit ));
    initEditText( mVideoIdEdit, null );
    mVideoIdEdit.setBackgroundDrawable( null );

    mUrlButton = ((OfdImageButton)findViewById( R.id.youtube_button ));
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

    View v = findViewById( R.id.video_id_layout );
    v.setBackgroundDrawable( createBackgroundDrawable() );

    // The field is filled last, once mVideoIdEdit has been looked up.
    setVideoId( iVideoId );
}

public String getVideoId()
{
    return mVideoIdEdit.getText().toString();
}

public void setVideoId( String iValue )
{
    mVideoIdEdit.setText( iValue );
}

public boolean doVideoIdInput( String iVideoId, String iRoot )
{
    boolean res = false;

    // With no listener the input counts as not handled and false is returned.
    if( mOnVideoIdInputListener != null )
        res = mOnVideoIdInputListener.onInput( this, iVideoId );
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
        String videoId = getVideoId();
        String url = "http://www.youtube.com/watch?v=" + (Helpers.isEmpty( videoId ) ? "" : videoId);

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
                                boolean res = false;
                                String url = ((WebDialog)iDialog).getUrl();
                                // Only a non-empty address that VideoFormat recognises as a
                                // YouTube URL is accepted; any other address leaves the field
                                // unchanged and returns false.
                                res = !Helpers.isEmpty( url ) && VideoFormat.isYouTubeUrl( url.toString() );
                                if( res )
                                {
                                    // The extracted ID is written into the field even when it is
                                    // empty.
                                    String videoId = VideoFormat.extractId( url );
                                    setVideoId( videoId );
                                    // An empty extracted ID turns the result to false, although
                                    // the field has already been overwritten.
                                    res &= !Helpers.isEmpty( videoId );
                                }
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
