/*
 * Holds state shared by file dialogs: the initial folder and file, flags for which item actions
 * are allowed, and the busy indicator. Each per-item check combines a flag with checkPosition.
 * checkPosition rejects every index here, so a subclass must override it before remove, rename or
 * move can report as available. Two static helpers test names and folders without needing a
 * dialog.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Map;

public class BaseFilesDialog extends BaseInputDialog
{

    protected String mInitDir = "";
    protected String mInitFile = "";

    /**
     * Defaults are remove and remove-all off, rename and move on; the constructor sets the same
     * values again.
     */
    protected boolean mRemoveItemsFlag = false;
    protected boolean mRenameItemsFlag = true;
    protected boolean mMoveItemsFlag = true;
    protected boolean mRemoveAllItemsFlag = false;

    public BaseFilesDialog(Context iContext, String title, int iTitleImageId, String dir, String file, Map<String, Integer> colors, int iAnimationStyle, BaseDialog.CreateDrawablesListener iCreateDrawablesListener, BaseDialog.DialogListener iDialogListener, BasicHelpDialog.OnHelpListener onHelpListener)
    {
        super(iContext, title, iTitleImageId, colors, iAnimationStyle, iCreateDrawablesListener, iDialogListener, onHelpListener, 0);
        mInitDir = dir;
        mInitFile = file;
        mRemoveItemsFlag = false;
        mRenameItemsFlag = true;
        mMoveItemsFlag = true;
        mRemoveAllItemsFlag = false;
        setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress));
    }

    /**
     * Stores dir and file before the base init runs, then hides the buttons panel.
     */
    protected void init(int iContentViewId, String dir, String file)
    {
        mInitDir = dir;
        mInitFile = file;
        super.init(iContentViewId);
        showButtonsPanel(false, false, false);
    }

    public static boolean isSystemFile(final String iFilePath)
    {
        // Expects a bare name. ".nomedia" and "Android" match, but "/mnt" does not, because it
        // neither starts with a dot nor equals "mnt". A null argument throws.
        return 
                (iFilePath.startsWith("."))
            || (iFilePath.equalsIgnoreCase("android"))
            || (iFilePath.equalsIgnoreCase("sys"))
            || (iFilePath.equalsIgnoreCase("proc"))
            || (iFilePath.equalsIgnoreCase("mnt"))
        ;
    }
    
    public void setIndeterminateDrawable(Drawable progressDrawable)
    {
        setIndeterminateDrawable(progressDrawable, R.id.browseProgress);
    }

    protected boolean isRemoveAvailable(int index)
    {
        // Because checkPosition returns false here, this and the next two return false for every
        // index until a subclass overrides it.
        return mRemoveItemsFlag && checkPosition(index);
    }
    
    protected boolean isRenameAvailable(int index)
    {
        return mRenameItemsFlag && checkPosition(index);
    }
    
    protected boolean isMoveAvailable(int index)
    {
        return mMoveItemsFlag && checkPosition(index);
    }
    
    protected boolean isRemoveAllAvailable()
    {
        return mRemoveAllItemsFlag;
    }
    
    public boolean checkPosition(int iIndex)
    {
        return false;
    }
    
    /*
    Возвращает false, если <iDir> не существует, не является папкой 
    или запись запрещена (в случае <isCanWrite>==true).
    */
    public static boolean checkDirectory(final File iDir, final boolean isCanWrite)
    {
        // The short-circuit order returns false for null before any File call. With isCanWrite
        // false, a read-only folder passes.
        return 
               (iDir != null)
            && (iDir.exists())
            && (iDir.isDirectory())
            && (
                   (!isCanWrite)
                || (iDir.canWrite())
               )
        ;
    }

}
