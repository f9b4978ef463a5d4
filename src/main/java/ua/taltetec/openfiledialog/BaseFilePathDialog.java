/*
 * Builds an input dialog where the user types or picks a folder, a file name and an extension, and
 * checks them before the positive button goes through. The path button opens a folder picker and
 * the file button opens a file picker. Both pickers write their choice back through setPathName,
 * setFileName and setFileExtension, and mFilesDialog holds at most one picker at a time. Text
 * watchers pass edits to the overridable onFileFolderChanged, onFileNameChanged and
 * onFileExtensionChanged hooks. Four item hooks let a subclass narrow what either picker lists.
 * init must run before the setters are used, because they read the views it looks up.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.Map;

import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.NotEditableTextWatcher;

public class BaseFilePathDialog extends BaseFilesDialog
{

    protected static int mContentViewId = R.layout.ofd_file_path_input_dialog;

    /**
     * Read through isPreview. When false, the file picker's image callback returns null and the
     * file picker receives true as its last constructor flag.
     */
    private boolean mPreviewFlag = false;

    /**
     * Title exactly as given to the constructor, kept unchanged for getTitleBase.
     */
    protected String mTitleBase = "";

    /**
     * Views found by init and null before it; getPathName and getFileName return "" in that state.
     */
    protected TextView mPathNameText = null;
    protected EditText mPathNameEdit = null;
    protected OfdImageButton mPathChangeButton = null;
    
    protected TextView mFileNameText = null;
    protected EditText mFileNameEdit = null;
    
    protected TextView mDotText = null;
    protected EditText mFileExtensionEdit = null;
    protected OfdImageButton mFileChangeButton = null;

    /**
     * Search text handed to each picker as it is created; this class only reads it.
     */
    protected String mFindText = "";
    /**
     * The picker that is currently open, or null. cancelFilesDialog closes and clears it before a
     * new one is built.
     */
    protected BaseFilesListDialog mFilesDialog = null;
    /**
     * Caller listeners, any of which may be null. The file picker's callbacks fall back to false
     * or null when the matching one is missing, and the rename listener goes to both pickers.
     */
    protected BaseFilesListDialog.OnRenamedFileProcessListener mOnRenamedFileProcessListener = null;
    protected BaseFilesListDialog.OnGetFileInfoListener mOnGetFileInfoListener = null;
    protected BaseFilesListDialog.OnGetFilePreviewListener mOnGetFilePreviewListener = null;
    protected BaseFilesListDialog.OnGetFileImageListener mOnGetFileImageListener = null;

    /**
     * Reacts only while the dialog is showing, so a path set before it is shown does not reach
     * onFileFolderChanged. Any throwable from the hook is caught here and does not leave the text
     * change.
     */
    private NotEditableTextWatcher mPathNameTextWatcher = new NotEditableTextWatcher()
    {
        public void afterTextChanged(Editable s) 
        {
            try
            {
                if(BaseFilePathDialog.this.isShowing())
                    if(s != null) 
                        onFileFolderChanged(s.toString());
            }
            catch(Throwable e)
            {
            }
        }
    };

    /**
     * Stores the listeners, base title and preview flag but builds no views, which init does. When
     * no help listener is given, a default one is installed.
     */
    public BaseFilePathDialog(Context context,  String title, int iTilteImageId, String dir, String file, String ext, boolean isPreview, Map<String, Integer> colors, BaseDialog.CreateDrawablesListener iCreateDrawablesListener, BaseDialog.DialogListener dialogListener, BasicHelpDialog.OnHelpListener onHelpListener, BaseFilesListDialog.OnRenamedFileProcessListener onRenamedFileProcessListener, BaseFilesListDialog.OnGetFileInfoListener onGetFileInfoListener, BaseFilesListDialog.OnGetFilePreviewListener onGetFilePreviewListener, BaseFilesListDialog.OnGetFileImageListener  onGetFileImageListener)
    {
        super(context, title, iTilteImageId, dir, file, colors, R.style.ofd_input_dialog_animation, iCreateDrawablesListener, dialogListener, (onHelpListener != null)?onHelpListener:null);
        mOnRenamedFileProcessListener = onRenamedFileProcessListener;
        mOnGetFileInfoListener = onGetFileInfoListener;
        mOnGetFilePreviewListener = onGetFilePreviewListener;
        mOnGetFileImageListener = onGetFileImageListener;
        mTitleBase = title;
        setPreview(isPreview);
        if(onHelpListener == null)
        {
            // The default help lists the folder and file buttons only when both their row and
            // their edit field are visible, and always adds cancel and OK with their colours. For
            // example, with the path row hidden the list is the file button, cancel and OK.
            setOnHelpListener
            (
                new BasicHelpDialog.OnHelpListener() 
                {
                    
                    @Override
                    public void onHelp(BasicHelpDialog dialog)
                    {
                        if(dialog != null)
                            if(!dialog.isDismissed())
                            {
                                dialog.addTitleItem(R.string.ofd_help_buttons_title);
                                if(findViewById(R.id.pathNameRow).getVisibility() == View.VISIBLE)
                                    if(mPathNameEdit.getVisibility() == View.VISIBLE)
                                        dialog.addItem(R.drawable.ofd_folder_light, R.string.choose_folder_title_text);
                                if(findViewById(R.id.fileNameRow).getVisibility() == View.VISIBLE)
                                    if(mFileNameEdit.getVisibility() == View.VISIBLE)
                                        dialog.addItem(R.drawable.btn_file_light, R.string.choose_file_title_text);
                                dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_btn_cancel_text, dialog.getNoButtonsColors());
                                dialog.addItem(R.drawable.btn_ok_light, R.string.ofd_btn_ok_text, dialog.getYesButtonsColors());
                            }
                    }
                }
            );
        }
    }

    /**
     * Looks up and styles every input view, wires the two picker buttons and fills the fields
     * last. The fill must come last because setPathName and setFileName skip work while their
     * views are null, and setFileExtension reads its view directly.
     */
    protected void init(int iContentViewId, String dir, String file, String ext)
    {
        super.init(iContentViewId, dir, file);
        mPathNameText = (TextView)findViewById(R.id.pathNameText);
        initTextView(mPathNameText);
        mPathNameEdit = (EditText)findViewById(R.id.pathNameEdit);
        initEditText(mPathNameEdit, mPathNameTextWatcher);
        mPathNameEdit.setBackgroundDrawable(null);
        findViewById(R.id.path_name_layout).setBackgroundDrawable(createBackgroundDrawable());
        // The watcher gets the field and its current text before setPathName at the end of init
        // changes it.
        mPathNameTextWatcher.init(mPathNameEdit, getPathName());
        mPathChangeButton = (OfdImageButton)findViewById(R.id.pathChangeButton);
        mPathChangeButton.setFaceColor(getButtonsFaceColor());
        mPathChangeButton.setPatternId(getColor("PatternId", 0));
        mPathChangeButton.setOnClickListener
        (
            new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    showOpenFolderDialog();
                }
            }
        );
        mFileNameText = (TextView)findViewById(R.id.fileNameText);
        initTextView(mFileNameText);
        mFileNameEdit = (EditText)findViewById(R.id.fileNameEdit);
        initEditText(mFileNameEdit, getFileNameTextWatcher());
        mFileNameEdit.setBackgroundDrawable(null);
        findViewById(R.id.file_name_extension_layout).setBackgroundDrawable(createBackgroundDrawable());
        mDotText = (TextView)findViewById(R.id.dotTextView);
        initTextView(mDotText);
        mDotText.setTextColor(getButtonsFaceColor());
        mFileExtensionEdit = (EditText)findViewById(R.id.fileExtensionEdit);
        initEditText(mFileExtensionEdit, getFileExtensionTextWatcher());
        mFileExtensionEdit.setBackgroundDrawable(null);
        mFileExtensionEdit.setTextColor(getButtonsFaceColor());
        mFileChangeButton = (OfdImageButton)findViewById(R.id.fileChangeButton);
        mFileChangeButton.setFaceColor(getButtonsFaceColor());
        mFileChangeButton.setPatternId(getColor("PatternId", 0));
        mFileChangeButton.setOnClickListener
        (
            new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    showOpenFileDialog();
                }
            }
        );
        setSeparatorColors(R.id.top_separator);
        setSeparatorColors(R.id.bottom_separator);
        // An empty dir becomes the external storage root inside setPathName.
        setPathName(dir);
        setFileName(file);
        setFileExtension(ext);
    }

    @Override
    protected void doPositiveClick(View v)
    {
        // Both operands of & are evaluated, so checkFields runs, and may show a warning, even when
        // mDialogListener is null. The base positive action runs only when a listener exists and
        // every check passes.
        if(mDialogListener != null & checkFields())
            super.doPositiveClick(v);
    }

    public String getPathName()
    {
        return (mPathNameEdit != null)?mPathNameEdit.getText().toString():"";
    }

    public void setPathName(String iValue)
    {
        if(mPathNameEdit != null)
        {
            // Empty input falls back to the external storage root. A value equal to the current
            // text is ignored, so no watcher fires and the caret does not move.
            String s = ((!isEmpty(iValue))?iValue:FileData.getExternalStorageRootDirectory()); 
            if(s.compareTo(getPathName()) != 0)
            {
                // The watcher receives the new value before the field itself changes.
                if(mPathNameTextWatcher != null)
                    mPathNameTextWatcher.setText(s);
                mPathNameEdit.setText(s);
                // Puts the caret after the last character of the new path.
                mPathNameEdit.setSelection(s.length());
            }
        }
    }
    
    public String getFileName()
    {
        return (mFileNameEdit != null)?mFileNameEdit.getText().toString():"";
    }

    /**
     * Unlike setPathName, this writes even an unchanged or empty value and has no fallback.
     */
    public void setFileName(String value)
    {
        if(mFileNameEdit != null)
            mFileNameEdit.setText(value);
    }
    
    protected void onFileFolderChanged(String fileFolder)
    {
    }
        
    protected void onFileNameChanged(String fileName)
    {
        dummy();
    }
    
    protected void onFileExtensionChanged(String fileExtension)
    {
    }
        
    /**
     * Reads lower case in the default locale, while setFileExtension shows upper case. A typed
     * "Txt" is read back as "txt", and a set "pdf" is displayed as "PDF".
     */
    public String getFileExtension()
    {
        return mFileExtensionEdit.getText().toString().toLowerCase(Locale.getDefault());
    }

    public void setFileExtension(String iValue)
    {
        mFileExtensionEdit.setText(iValue.toUpperCase(Locale.getDefault()));
    }

    /**
     * Replaces any open picker with a folder picker that starts at the corrected current path, and
     * writes the chosen folder into the path field. Each of its four item checks needs both the
     * picker's own rule and this dialog's matching hook, so a subclass can only narrow the list.
     */
    protected void showOpenFolderDialog()
    {
        cancelFilesDialog();
        mFilesDialog = new OpenFolderDialog
        (
            getContext(),
            getString(R.string.choose_folder_title_text),
            R.drawable.ofd_folder_light,
            getCorrectPath(getPathName()),
            new String[] { "" },
            mFindText,
            getColors(),
            getCreateDrawablesListener(),
            new OpenFolderDialog.OnFolderSelectedListener()
            {
                @Override
                public void onFolderSelected(OpenFolderDialog dialog, File folder)
                {
                    // Goes through setPathName, so choosing the folder already shown changes
                    // nothing and fires no watcher.
                    setPathName(folder.getPath());
                }
            },
            mOnRenamedFileProcessListener
        )
        {
            //Возвращает false, если запрещено любое открытие файла в этом списке. 
            @Override
            public boolean isFileItemEnabled(final File f)
            {
                boolean result = super.isFileItemEnabled(f);
                return result && BaseFilePathDialog.this.isFileItemEnabled(this, f);
            }

            /*
            Возвращает false, если запрещено добавление файла в этом списке.
            */
            @Override
            public boolean isFileItemCanAdd(final File f)
            {
                boolean result = super.isFileItemCanAdd(f);
                return result && BaseFilePathDialog.this.isFileItemCanAdd(this, f);
            }

            /*
            Возвращает false, если запрещено любое открытие папки в этом списке. 
            */
            @Override
            public boolean isDirectoryItemEnabled(final File dir)
            {
                boolean result = super.isDirectoryItemEnabled(dir);
                return result && BaseFilePathDialog.this.isDirectoryItemEnabled(this, dir);
            }

            /*
            Возвращает false, если запрещено добавление папки в этом списке.
            */
            @Override
            public boolean isDirectoryItemCanAdd(final File dir)
            {
                boolean result = super.isDirectoryItemCanAdd(dir);
                return result && BaseFilePathDialog.this.isDirectoryItemCanAdd(this, dir);
            }
        };
    }
    
    /**
     * Opens a file picker that starts in the current folder with the current name and extension
     * preselected and filtered. Choosing a file splits it back into path, name and extension.
     * Info, preview and image requests go to the caller's listeners, while rename, delete and move
     * go to the picker's own helpers.
     */
    protected void showOpenFileDialog()
    {
        final BaseFilesListDialog.OnFileSelectedListener fileSelectedListener = new BaseFilesListDialog.OnFileSelectedListener()
        { 
            /* Обрабатываем выбранный файл. */
            @Override
            public boolean onFileSelected(final BaseFilesListDialog iDialog, final File f)
            {
                // Returns true only after all three fields are updated. A null file or any
                // exception gives false, and any field set before the exception keeps its new
                // value.
                boolean result = false;
                try
                {
                    if(f != null)
                    {
                        final String fileName = ((f.getName() != null)?f.getName():"");
                        final String fileExt = extractFileExtension(f.getName());
                        // A file without a parent yields "", which setPathName turns into the
                        // external storage root. Picking /sdcard/Docs/report.pdf sets the path to
                        // /sdcard/Docs.
                        setPathName((f.getParent() != null)?f.getParent():"");
                        // This splits at the last dot, so "a.b.txt" gives name "a.b" and extension
                        // from extractFileExtension. A name without a dot is used whole.
                        final int dotIndex = fileName.lastIndexOf('.');
                        setFileName((dotIndex >= 0)?fileName.substring(0, dotIndex):fileName);
                        setFileExtension(fileExt);
                        result = true;
                    }
                }
                catch(Exception e)
                {
                }
                return result;
            }
            
            @Override
            public boolean onGetFileInfo(final BaseFilesListDialog iDialog, final File f)
            {
                // With no caller listener, info and preview requests report false.
                return (mOnGetFileInfoListener != null)?mOnGetFileInfoListener.onGetFileInfo(iDialog, f):false;
            }
            
            @Override
            public boolean onGetFilePreview(final BaseFilesListDialog iDialog, final int index, final File f)
            {
                return (mOnGetFilePreviewListener != null)?mOnGetFilePreviewListener.onGetFilePreview(iDialog, index, f):false;
            }
            
            @Override
            public void onFileRename(final BaseFilesListDialog iDialog, final File f, BaseFilesListDialog.OnFileRenameListener iOnFileRenameListener)
            {
                // The picker performs the rename itself, passing along the caller's rename-process
                // listener.
                iDialog.doFileRename(f, iOnFileRenameListener, mOnRenamedFileProcessListener);
            }
            
            @Override
            public void onException(final BaseFilesListDialog iDialog, final Throwable e)
            {
                iDialog.doException("OnFileSelectedListener.onException", e);
            }
            
            @Override
            public boolean onCreateFolder(final BaseFilesListDialog iDialog,  final File iRoot)
            {
                // Always reports false; this callback offers no folder creation.
                return false;
            }
    
            @Override
            public boolean onDeleteFolder(final BaseFilesListDialog iDialog,  final File iRoot, final BaseFilesListDialog.OnDeleteFolderListener iOnDeleteFolderListener)
            {
                // A null dialog gives false here, while onDeleteFile below tests the file instead.
                return (iDialog != null)?iDialog.doDeleteFolder(iRoot, iOnDeleteFolderListener):false;
            }

            @Override
            public boolean onDeleteFile(final BaseFilesListDialog iDialog, final File iFile, final BaseFilesListDialog.OnDeleteFileListener iOnDeleteFileListener)
            {
                return (iFile != null)?iDialog.doDeleteFile(iFile, iOnDeleteFileListener):false;
            }
    
            @Override
            public void onMoveFolder(final BaseFilesListDialog iDialog, final File folder)
            {
                if(folder != null)
                    iDialog.doMoveFolder(folder);
            }

            @Override
            public void onMoveFile(final BaseFilesListDialog iDialog, final File file)
            {
                if(file != null)
                    iDialog.doMoveFile(file);
            }

            @Override
            public void onInitContextMenuItems(final BaseFilesListDialog dialog, final ContextMenuDialog contextMenuDialog, final int selectedIndex, final float itemTextSize, final int[] textColors, final int[] buttonsColors)
            {
            }
        };
        // Supplies images only when preview is on and a caller image listener exists; otherwise it
        // returns null.
        final BaseFilesListDialog.OnGetFileImageListener getFileImageListener = new BaseFilesListDialog.OnGetFileImageListener()
        {
            @Override
            public Bitmap onGetFileImage(final ItemData item_data, final String iFilePath, final int iWidth, final int iHeight)
            {
                return (isPreview() && mOnGetFileImageListener != null)?mOnGetFileImageListener.onGetFileImage(item_data, iFilePath, iWidth, iHeight):null;
            }
        };
        // Closes any open picker before the fields are read for the new one.
        cancelFilesDialog();
        final String PathName = getCorrectPath(getPathName());
        final String FileName = getFileName(); 
        // The initial file name is the name plus "." and the extension, so "notes" with "txt"
        // gives "notes.txt" and an empty extension gives just "notes". The only filter entry is
        // the current extension.
        mFilesDialog = new OpenFileDialog
        (
            getContext(),
            getString(R.string.choose_file_title_text),
            R.drawable.btn_file_light,
            PathName,
            FileName + (!isEmpty(getFileExtension()) ?("." + getFileExtension()):""),
            new String[] { getFileExtension() },
            mFindText,
            getColors(),
            mDialogListener,
            null,
            getCreateDrawablesListener(),
            mOnRenamedFileProcessListener,
            fileSelectedListener,
            getFileImageListener,
            false, 
            false, 
            !isPreview()
        )
        {
            @Override
            protected boolean checkDir(File dir, FilenameFilter filter)
            {
                // When isAllFolders is true, folders are judged by checkSystemFile alone and the
                // filter is ignored. isAllFolders is false in this class, so the picker's own
                // check applies unless a subclass overrides it.
                return ((BaseFilePathDialog.this.isAllFolders())?checkSystemFile(dir):super.checkDir(dir, filter));
            }

            @Override
            public boolean isFileInfoEnabled(File f)
            {
                // Info is offered only for files that also pass checkExtension.
                return super.isFileInfoEnabled(f) && checkExtension(f);
            }

            @Override
            public boolean isFolderDeleteEnabled()
            {
                // Folder and file deletion are switched on for this picker whatever its defaults
                // are.
                return true;
            }

            @Override
            public boolean isFileDeleteEnabled()
            {
                return true;
            }

            @Override
            public boolean isFileItemEnabled(final File f)
            {
                boolean result = super.isFileItemEnabled(f);
                // Same combination as in the folder picker: the outer hook is asked only when the
                // picker's own rule passes.
                return result && BaseFilePathDialog.this.isFileItemEnabled(this, f);
            }

            @Override
            public boolean isFileItemCanAdd(final File f)
            {
                boolean result = super.isFileItemCanAdd(f);
                return result && BaseFilePathDialog.this.isFileItemCanAdd(this, f);
            }

            @Override
            public boolean isDirectoryItemEnabled(final File dir)
            {
                boolean result = super.isDirectoryItemEnabled(dir);
                return result && BaseFilePathDialog.this.isDirectoryItemEnabled(this, dir);
            }

            @Override
            public boolean isDirectoryItemCanAdd(final File dir)
            {
                boolean result = super.isDirectoryItemCanAdd(dir);
                return result && BaseFilePathDialog.this.isDirectoryItemCanAdd(this, dir);
            }
        };
        // The picker gets the same gray progress drawable as this dialog before it is shown.
        mFilesDialog.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress));
        mFilesDialog.show();
    }
 
    protected void cancelFilesDialog()
    {
        // Does nothing when no picker is open. Clearing the field lets a later call skip the
        // cancel.
        if(mFilesDialog != null)
        {
            mFilesDialog.cancel();
            mFilesDialog = null;
        }
    }
 
    /**
     * Walks visible descendants depth first and stops at the first visible EditText with no text,
     * showing one warning and returning false. Hidden views and everything under them are skipped.
     * A null group, or one with no empty field, returns true.
     */
    protected boolean checkEmptyFields(final ViewGroup iViewGroup)
    {
        boolean result = true;
        if(iViewGroup != null)
            for(int i = 0; i < iViewGroup.getChildCount(); i++)
            {
                final View child = iViewGroup.getChildAt(i);
                if(child != null)
                    if(child.getVisibility() == View.VISIBLE)
                    {
                        if(child instanceof ViewGroup)
                        {
                            if(!checkEmptyFields((ViewGroup)child))
                                return false;
                        }
                        else if(child instanceof EditText)
                        {
                            String txt = ((EditText)child).getText().toString();
                            if(txt.length() <= 0)
                            {
                                showMessage(getTitle(), 0, getString(R.string.empty_fields_warning_message_text));
                                return false;
                            }
                        }
                    }
            }
        return result;
    }
    
    /**
     * Passes only when no visible field is empty and, if both the path and file name rows and
     * their edits are visible, checkFileName accepts both values. An empty field stops before the
     * second check, so a call shows at most one warning.
     */
    protected boolean checkFields()
    {
        boolean result = false;
        ViewGroup vg = (ViewGroup)findViewById(R.id.main_layout);
        if(checkEmptyFields(vg))
        {
            result = true;
            if(
                   (findViewById(R.id.pathNameRow).getVisibility() == View.VISIBLE)
                && (mPathNameEdit.getVisibility() == View.VISIBLE)
                && (findViewById(R.id.fileNameRow).getVisibility() == View.VISIBLE)
                && (mFileNameEdit.getVisibility() == View.VISIBLE)
            )
            {
                if(!(checkPathField() && checkFileNameField()))
                {
                    result = false;
                    showMessage(getTitle(), 0, getString(R.string.file_path_check_warning_message_text));
                }
            }
        }
        return result;
    }
 
    /**
     * Passes the final name text to onFileNameChanged only while the dialog is showing, and
     * catches any throwable from the hook.
     */
    protected TextWatcher getFileNameTextWatcher()
    {
        TextWatcher result = new TextWatcher() 
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) 
            {
                try
                {
                    if(isShowing())
                        if(s != null) 
                            onFileNameChanged(s.toString());
                }
                catch(Throwable e)
                {
                }
            }
        };
        return result;
    }
 
    /**
     * Unlike the path and name watchers, this one has no isShowing check, so text set in init also
     * reaches onFileExtensionChanged, in lower case.
     */
    protected TextWatcher getFileExtensionTextWatcher()
    {
        TextWatcher result = new TextWatcher() 
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) 
            {
                if(s != null)
                {
                    try
                    {
                        onFileExtensionChanged(s.toString().toLowerCase(Locale.getDefault()));
                    }
                    catch(Throwable e)
                    {
                    }
                }
            }
        };
        return result;
    }
 
    public String getTitleBase()
    {
        return mTitleBase;
    }
     
    @Override
    public void initTextView(TextView textView)
    {
        // The base setup runs first, then this dialog's text size replaces whatever size it
        // applied.
        super.initTextView(textView);
        if(textView != null)
            textView.setTextSize(getTextSize());
    }
 
    @Override
    public void initEditText(EditText editText, TextWatcher listener)
    {
        super.initEditText(editText, listener);
        if(editText != null)
            editText.setTextSize(getTextSize());
    }
 
    /**
     * Sets the window to full width first, then to the smaller of 420 dp and the screen width,
     * with height wrapping the content. For example, if 420 dp is 840 px, a 1080 px screen gets
     * 840 and a 720 px screen gets 720.
     */
    protected void checkSize(int id)
    {
        if(getWindow() != null)
        {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int screenWidth = getScreenWidth();
            int maxw = Math.min(convertDpToPixels(420f), screenWidth);
            getWindow().getDecorView().getLayoutParams().width = maxw;
            getWindow().setLayout(maxw, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void doShow()
    {
        // Acts only if the base show left the dialog undismissed: it focuses the path field when
        // that field is enabled, then sizes the window.
        super.doShow();
        if(!isDismissed())
        {
            if(mPathNameEdit.isEnabled())
                mPathNameEdit.requestFocus();
            checkSize(R.id.main_layout);
        }
    }
    
    public void onOrientationChanged(int orientation)
    {
        super.onOrientationChanged(orientation);
        // The screen width, and so the width cap in checkSize, can change on rotation.
        checkSize(R.id.main_layout);
    }
    
    //Возвращает false, если запрещено любое открытие файла в этом списке. 
    public boolean isFileItemEnabled(final BaseFilesListDialog dialog, final File f)
    {
        // By default every non-null file is allowed. Both pickers call these hooks with themselves
        // as the dialog, and only after their own rule has passed.
        return f != null;
    }

    /*
    Возвращает false, если запрещено добавление файла в этом списке.
    */
    public boolean isFileItemCanAdd(final BaseFilesListDialog dialog, final File f)
    {
        return f != null;
    }

    /*
    Возвращает false, если запрещено любое открытие папки в этом списке. 
    */
    public boolean isDirectoryItemEnabled(final BaseFilesListDialog dialog, final File dir)
    {
        return dir != null;
    }

    /*
    Возвращает false, если запрещено добавление папки в этом списке.
    */
    public boolean isDirectoryItemCanAdd(final BaseFilesListDialog dialog, final File dir)
    {
        return dir != null;
    }

    /*
    Возвращает false, если поле пути имеет недопустимое значени.
    */
    public boolean checkPathField()
    {
        // Called from checkFields only when both rows are visible; checkFileName decides validity.
        return checkFileName(getPathName());
    }
    
    /*
    Возвращает false, если поле имени файла имеет недопустимое значени.
    */
    public boolean checkFileNameField()
    {
        return checkFileName(getFileName());
    }
    
    public boolean isPreview()
    {
        return mPreviewFlag;
    }
    
    public void setPreview(boolean value)
    {
        mPreviewFlag = value;
    }
    
    public boolean isAllFolders()
    {
        // A subclass returns true to make the file picker accept folders by checkSystemFile alone
        // instead of its filter.
        return false;
    }
}
