/*
 * Holds the settings for one video segment: a source given either by a raw resource id with a
 * description or by a file path, the frame range and crop area taken from it, and the output
 * file's path, encoder, mime type, size, quality, fps and mirror, gray and reverse flags. Callers
 * build an instance with a constructor, create() or fromString(), adjust it through setters, and
 * check isValid() before passing it on; createDecoder() then opens the source for reading.
 * toString() and fromString() turn the state into key=value text and back, and getInfo() renders
 * it as readable lines. A whole-file segment skips the frame index, size, crop and fps rules that
 * other segments must meet.
 */
package ua.taltetec.viewutils;

import android.content.Context;
import android.graphics.Rect;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ua.taltetec.common.ExHelper;

/**
 * Mutable settings holder whose string fields are kept non-null by every constructor and setter,
 * so the string getters return "" rather than null and equals can call compareToIgnoreCase on them
 * directly.
 */
@SuppressWarnings("unused")
public class VideoSegment {

    public interface OnReadVideoSegmentListener {
        void onRead(VideoSegment vs, VideoSegment vsDefault);
    }

    /**
     * A nonzero id counts as a source only together with a nonempty description (see
     * isValidSourceResourceData); when both are present, getInfo and createDecoder use the
     * resource instead of mSourceFilePath.
     */
    private int mSourceResourceId = 0;              // 0 - if the source video is file
    private String mSourceResourceDescription = "";

    private String mSourceFilePath = "";             // empty if the source video is resource
    /**
     * setSourceDuration truncates this to three decimal places, but the full constructor assigns
     * it unrounded; toString writes it as whole thousandths.
     */
    private double mSourceDuration = 0.0;
    private int mSourceFramesAmount = 0;
    /**
     * The three frame indices use -1 for unset; isValid needs all of them to be >= 0 unless the
     * segment is whole-file, and getInfo prints them one-based.
     */
    private int mMinFrameIndex = -1;
    private int mFrameIndex = -1;
    private int mMaxFrameIndex = -1;
    private int mSourceWidth = 0;
    private int mSourceHeight = 0;
    /**
     * Constructors and clear() copy values into this Rect with set(), but setCropArea replaces it
     * with the caller's own object, and setLeft/setTop/setRight/setBottom change it in place.
     */
    private Rect mCropArea = new Rect(0, 0, 0, 0);

    /**
     * When true, isValid ignores indices, sizes, crop area and fps, and getInfo prints only the
     * source and destination paths plus the flags.
     */
    private boolean mIsWholeFileFlag = false;         // whole source is stored
    private String mSegmentFilePath = "";          // segment destination
    private int mSegmentWidth = 0;
    private int mSegmentHeight = 0;
    private boolean mIsSegmentReversedFlag = false;         // whether segment is reversed
    private boolean mIsSegmentMirroredFlag = false;         // whether segment is mirrored
    private boolean mIsSegmentGrayedFlag = false;           // whether segment is grayed
    /**
     * isValid accepts values from 1e-05 to 1.00001; toString stores it as an integer number of
     * thousandths, so 0.5 becomes 500.
     */
    private float mSegmentQuality = 1.0F;             // segment quality, between 0 and 1
    /**
     * clear() gives 24, but create() sets 0 and fills in the decoder's rate only for non-whole
     * segments; isValid checks for at least 1e-05 only when the segment is not whole-file.
     */
    private float mSegmentFps = 24.0F;
    /**
     * Must be nonempty for isValid to pass; create() fills it with the first encoder listed for
     * the destination extension.
     */
    private String mSegmentEncoderType = "";
    private String mSegmentMimeType = "";
    /**
     * Copied by set(), but not written by toString, not compared by equals and not checked by
     * isValid.
     */
    private boolean mIsStoredFlag = false;

    /**
     * Every field starts at the clear() defaults, so the instance is not valid until a source, a
     * segment path and an encoder type are set.
     */
    public VideoSegment() {
        clear();
    }

    /**
     * Only the resource source is filled in; segment path and encoder type stay empty, so isValid
     * fails until they are set.
     */
    public VideoSegment(int source_resource_id, String source_resource_description) {
        clear();
        mSourceResourceId = source_resource_id;
        mSourceResourceDescription = source_resource_description != null ? source_resource_description : "";
    }

    /**
     * Only the source path is filled in; isValid also needs the file to exist on disk and a
     * segment path and encoder type.
     */
    public VideoSegment(String source_file_path) {
        clear();
        mSourceFilePath = source_file_path != null ? source_file_path : "";
    }

    /**
     * Does not call clear() because it assigns every field itself. crop_area's values are copied
     * into this object's own Rect, so the caller may reuse it, while a null crop_area gives an
     * empty Rect that checkRect rejects.
     */
    public VideoSegment(String source_file_path,
                        double source_duration,
                        int source_frames,
                        String segment_file_path,
                        String segment_encoder_type,
                        String segment_mime_type,
                        int min_index,
                        int index,
                        int max_index,
                        int source_width,
                        int source_height,
                        Rect crop_area,
                        int segment_width,
                        int segment_height,
                        boolean segment_is_mirrored,
                        boolean segment_is_grayed,
                        boolean segment_is_reversed,
                        float segment_quality,
                        float segment_fps) {
        mSourceResourceId = 0;
        mSourceResourceDescription = "";
        mSourceFilePath = source_file_path != null ? source_file_path : "";
        mSourceDuration = source_duration;
        mSourceFramesAmount = source_frames;
        mSegmentFilePath = segment_file_path != null ? segment_file_path : "";
        mSegmentEncoderType = segment_encoder_type != null ? segment_encoder_type : "";
        mSegmentMimeType = segment_mime_type != null ? segment_mime_type : "";
        mMinFrameIndex = min_index;
        mFrameIndex = index;
        mMaxFrameIndex = max_index;
        mSourceWidth = source_width;
        mSourceHeight = source_height;
        // Rect.set copies the four coordinates, keeping mCropArea a separate object from the
        // argument.
        mCropArea.set(crop_area != null ? crop_area : new Rect(0, 0, 0, 0));
        mSegmentWidth = segment_width;
        mSegmentHeight = segment_height;
        mSegmentQuality = segment_quality;
        mSegmentFps = segment_fps;
        mIsSegmentMirroredFlag = segment_is_mirrored;
        mIsSegmentGrayedFlag = segment_is_grayed;
        mIsSegmentReversedFlag = segment_is_reversed;
        mIsWholeFileFlag = false;
        mIsStoredFlag = false;
    }

    /**
     * Builds a whole-file segment: source duration, frames, indices, size and crop stay empty
     * because isValid does not check them when mIsWholeFileFlag is true.
     */
    public VideoSegment(String source_file_path,
                        String segment_file_path,
                        String segment_encoder_type,
                        String segment_mime_type,
                        int segment_width,
                        int segment_height,
                        boolean segment_is_mirrored,
                        boolean segment_is_grayed,
                        boolean segment_is_reversed,
                        float segment_quality,
                        float segment_fps) {
        mSourceResourceId = 0;
        mSourceResourceDescription = "";
        mSourceFilePath = source_file_path != null ? source_file_path : "";
        mSourceDuration = 0;
        mSourceFramesAmount = 0;
        mSegmentFilePath = segment_file_path != null ? segment_file_path : "";
        mSegmentEncoderType = segment_encoder_type != null ? segment_encoder_type : "";
        mSegmentMimeType = segment_mime_type != null ? segment_mime_type : "";
        mMinFrameIndex = -1;
        mFrameIndex = -1;
        mMaxFrameIndex = -1;
        mSourceWidth = 0;
        mSourceHeight = 0;
        mCropArea.set(new Rect(0, 0, 0, 0));
        mSegmentQuality = segment_quality;
        mSegmentFps = segment_fps;
        mSegmentWidth = segment_width;
        mSegmentHeight = segment_height;
        mIsSegmentMirroredFlag = segment_is_mirrored;
        mIsSegmentGrayedFlag = segment_is_grayed;
        mIsSegmentReversedFlag = segment_is_reversed;
        mIsWholeFileFlag = true;
        mIsStoredFlag = false;
    }

    /**
     * Field initializers have already run, so when vs is null or invalid set() copies nothing and
     * this instance holds the same defaults as clear(). The crop area comes through getCropArea,
     * so the copy gets its own Rect.
     */
    public VideoSegment(VideoSegment vs) {
        set(vs);
    }

    /**
     * Resource-based twin of the full file constructor: delegating with an empty path leaves
     * mSourceFilePath "", so validity then depends on the resource id and description set below.
     */
    public VideoSegment(int source_resource_id,
                        String source_resource_description,
                        double source_duration,
                        int source_frames,
                        String segment_file_path,
                        String segment_encoder_type,
                        String segment_mime_type,
                        int min_index,
                        int index,
                        int max_index,
                        int source_width,
                        int source_height,
                        Rect crop_area,
                        int segment_width,
                        int segment_height,
                        boolean segment_is_mirrored,
                        boolean segment_is_grayed,
                        boolean segment_is_reversed,
                        float segment_quality,
                        float segment_fps) {
        this("",
                source_duration,
                source_frames,
                segment_file_path,
                segment_encoder_type,
                segment_mime_type,
                min_index,
                index,
                max_index,
                source_width,
                source_height,
                crop_area,
                segment_width,
                segment_height,
                segment_is_mirrored,
                segment_is_grayed,
                segment_is_reversed,
                segment_quality,
                segment_fps);
        mSourceResourceId = source_resource_id;
        mSourceResourceDescription = source_resource_description != null ? source_resource_description : "";
    }

    /**
     * Restores the declaration defaults; the existing crop Rect object is reused and zeroed rather
     * than replaced.
     */
    public void clear() {
        mSourceResourceId = 0;
        mSourceResourceDescription = "";
        mSourceFilePath = "";
        mSourceDuration = 0;
        mSourceFramesAmount = 0;
        mSegmentFilePath = "";
        mSegmentEncoderType = "";
        mSegmentMimeType = "";
        mMinFrameIndex = -1;
        mFrameIndex = -1;
        mMaxFrameIndex = -1;
        mSourceWidth = 0;
        mSourceHeight = 0;
        mCropArea.set(new Rect(0, 0, 0, 0));
        mSegmentWidth = 0;
        mSegmentHeight = 0;
        mIsSegmentMirroredFlag = false;
        mIsSegmentGrayedFlag = false;
        mIsSegmentReversedFlag = false;
        mSegmentQuality = 1;
        mSegmentFps = 24;
        mIsWholeFileFlag = false;
        mIsStoredFlag = false;
    }

    /**
     * Copies nothing and returns false when vs is null or invalid, leaving this instance
     * unchanged. Otherwise each field goes through its setter, so the duration is truncated to
     * thousandths and the crop area is an independent copy; the return value is this instance's
     * own isValid after the copy.
     */
    public boolean set(VideoSegment vs) {
        boolean result = VideoSegment.isValid(vs);
        if (result) {
            setSourceResourceId(vs.getSourceResourceId());
            setSourceResourceDescription(vs.getSourceResourceDescription());
            setSourceFilePath(vs.getSourceFilePath());
            setSourceDuration(vs.getSourceDuration());
            setSourceFramesAmount(vs.getSourceFramesAmount());
            setSegmentFilePath(vs.getSegmentFilePath());
            setSegmentEncoderType(vs.getSegmentEncoderType());
            setSegmentMimeType(vs.getSegmentMimeType());
            setMaxFrameIndex(vs.getMaxFrameIndex());
            setMinFrameIndex(vs.getMinFrameIndex());
            setFrameIndex(vs.getFrameIndex());
            setSourceWidth(vs.getSourceWidth());
            setSourceHeight(vs.getSourceHeight());
            setCropArea(vs.getCropArea());
            setSegmentWidth(vs.getSegmentWidth());
            setSegmentHeight(vs.getSegmentHeight());
            setSegmentQuality(vs.getSegmentQuality());
            setSegmentFps(vs.getSegmentFps());
            setSegmentMirrored(vs.isSegmentMirrored());
            setSegmentGrayed(vs.isSegmentGrayed());
            setSegmentReversed(vs.isSegmentReversed());
            setWholeFile(vs.isWholeFile());
            setStored(vs.isStored());
            result = isValid();
        }
        return result;
    }

    /**
     * File.getParent returns null when the path has no parent part, so "clip.mp4" gives null
     * rather than ""; a null path makes the File constructor throw, which is caught and leaves "".
     * Callers must allow for a null result.
     */
    public static String getFolder(String file_path) {
        String result = "";
        try {
            result = new File(file_path).getParent();
        } catch (Throwable t) {
            ExHelper.processException(t);
        }
        return result;
    }

    /**
     * Takes the last path element and, when with_extension is false, cuts at its last dot:
     * "/v/clip.v1.mp4" gives "clip.v1", and a name starting with its only dot, such as ".cfg",
     * gives "".
     */
    public static String getFileName(String file_path, boolean with_extension) {
        String result = "";
        if (file_path != null && file_path.length() > 0) {
            try {
                result = new File(file_path).getName();
                if (!with_extension) {
                    int ndx = result.lastIndexOf('.');
                    if (ndx >= 0) {
                        result = result.substring(0, ndx);
                    }
                }
            } catch (Throwable t) {
                result = "";
                ExHelper.processException(t);
            }
        }
        return result;
    }

    /**
     * Looks for the last dot anywhere in the whole path, not only in the file name, and returns
     * the text after it: "/v/clip.mp4" gives "mp4", a path ending in a dot gives "", and no dot
     * gives "".
     */
    public static String getExtension(String file_path) {
        String result = "";
        if (file_path != null && file_path.length() > 0) {
            try {
                int ndx = file_path.lastIndexOf('.');
                if (ndx >= 0) {
                    result = file_path.substring(ndx + 1);
                }
            } catch (Throwable t) {
                ExHelper.processException(t);
            }
        }
        return result;
    }

    /**
     * Null-safe form used by set() and equals.
     */
    public static boolean isValid(VideoSegment vs) {
        return vs != null && vs.isValid();
    }

    /**
     * The source part passes when the file path names an existing non-directory file on disk, or
     * when resource data is present, so the result can change as files are created or deleted.
     * Segment path and encoder type must be nonempty, and quality is allowed a small tolerance on
     * both ends of its 0..1 range.
     */
    public boolean isValid() {
        boolean result = (checkPath(mSourceFilePath) || isValidSourceResourceData())
                && mSegmentFilePath != null && mSegmentFilePath.length() > 0
                && mSegmentEncoderType != null && mSegmentEncoderType.length() > 0
                && getSegmentQuality() >= 1e-05F && getSegmentQuality() <= 1.00001F;
        if (result) {
            // Segments that take a frame range also need non-negative indices, positive source and
            // segment sizes, a crop rectangle with positive width and height, and a positive fps.
            if (!isWholeFile()) {
                result &= (getMinFrameIndex() >= 0) && (getFrameIndex() >= 0) && (getMaxFrameIndex() >= 0)
                        && (getSourceWidth() > 0) && (getSourceHeight() > 0)
                        && (getSegmentWidth() > 0) && (getSegmentHeight() > 0)
                        && checkRect(mCropArea)
                        && getSegmentFps() >= 1e-05F;
            }
        }
        return result;
    }

    /**
     * Needs both a nonzero id and a nonempty description; either alone is treated as no resource
     * source.
     */
    public boolean isValidSourceResourceData() {
        return getSourceResourceId() != 0
                && getSourceResourceDescription() != null && getSourceResourceDescription().length() > 0;
    }

    public int getSourceResourceId() {
        return mSourceResourceId;
    }

    protected void setSourceResourceId(int value) {
        mSourceResourceId = value;
    }

    public String getSourceResourceDescription() {
        return mSourceResourceDescription != null ? mSourceResourceDescription : "";
    }

    protected void setSourceResourceDescription(String value) {
        mSourceResourceDescription = value != null ? value : "";
    }

    public int getMinFrameIndex() {
        return mMinFrameIndex;
    }

    public void setMinFrameIndex(int value) {
        mMinFrameIndex = value;
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    public void setFrameIndex(int value) {
        mFrameIndex = value;
    }

    public int getMaxFrameIndex() {
        return mMaxFrameIndex;
    }

    public void setMaxFrameIndex(int value) {
        mMaxFrameIndex = value;
    }

    public String getSourceFilePath() {
        return mSourceFilePath != null ? mSourceFilePath : "";
    }

    public void setSourceFilePath(String value) {
        mSourceFilePath = value != null ? value : "";
    }

    public double getSourceDuration() {
        return mSourceDuration;
    }

    /**
     * Truncates toward zero at the millisecond: 12.3456 becomes 12345 and then 12.345, and -1.2345
     * becomes -1.234.
     */
    public void setSourceDuration(double value) {
        long to_store = (long)(value * 1000.);
        mSourceDuration = (double)to_store / 1000.;
    }

    public int getSourceFramesAmount() {
        return mSourceFramesAmount;
    }

    public void setSourceFramesAmount(int value) {
        mSourceFramesAmount = value;
    }

    public String getSourceFolder() {
        return getFolder(getSourceFilePath());
    }

    public String getSourceFileName() {
        return getSourceFileName(true);
    }

    public String getSourceFileName(boolean with_extension) {
        return getFileName(getSourceFilePath(), with_extension);
    }

    public String getSourceExtension() {
        return getExtension(getSourceFilePath());
    }

    public String getSegmentFilePath() {
        return mSegmentFilePath != null ? mSegmentFilePath : "";
    }

    public void setSegmentFilePath(String value) {
        mSegmentFilePath = value != null ? value : "";
    }

    public String getSegmentEncoderType() {
        return mSegmentEncoderType != null ? mSegmentEncoderType : "";
    }

    public void setSegmentEncoderType(String value) {
        mSegmentEncoderType = value != null ? value : "";
    }

    public String getSegmentMimeType() {
        return mSegmentMimeType != null ? mSegmentMimeType : "";
    }

    public void setSegmentMimeType(String value) {
        mSegmentMimeType = value != null ? value : "";
    }

    public String getSegmentFolder() {
        return getFolder(getSegmentFilePath());
    }

    public String getSegmentFileName() {
        return getSegmentFileName(true);
    }

    public String getSegmentFileName(boolean with_extension) {
        return getFileName(getSegmentFilePath(), with_extension);
    }

    public String getSegmentExtension() {
        return getExtension(getSegmentFilePath());
    }

    /**
     * Rebuilds the path from folder, name without extension and the new extension: "/v/out.avi"
     * with "mp4" becomes "/v/out.mp4", and "out.avi" (no parent) becomes "out.mp4". The value is
     * joined after a dot, so it should be passed without one.
     */
    public void setSegmentExtension(String value) {
        String folder = getSegmentFolder();
        setSegmentFilePath((folder != null ? folder + File.separator : "") + getSegmentFileName(false) + "." + value);
    }

    /**
     * Returns a copy, so changing the result does not touch this segment's crop area.
     */
    public Rect getCropArea() {
        return new Rect(mCropArea);
    }

    /**
     * Stores the given object itself, so later changes the caller makes to that Rect show up in
     * this segment.
     */
    public void setCropArea(Rect value) {
        mCropArea = value;
    }

    /**
     * These four accessors read and write the current crop Rect in place; fromString builds the
     * crop area through them on the Rect made at construction.
     */
    public int getLeft() {
        return mCropArea.left;
    }

    public void setLeft(int value) {
        mCropArea.left = value;
    }

    public int getTop() {
        return mCropArea.top;
    }

    public void setTop(int value) {
        mCropArea.top = value;
    }

    public int getRight() {
        return mCropArea.right;
    }

    public void setRight(int value) {
        mCropArea.right = value;
    }

    public int getBottom() {
        return mCropArea.bottom;
    }

    public void setBottom(int value) {
        mCropArea.bottom = value;
    }

    public int getSourceWidth() {
        return mSourceWidth;
    }

    public void setSourceWidth(int value) {
        mSourceWidth = value;
    }

    public int getSourceHeight() {
        return mSourceHeight;
    }

    public void setSourceHeight(int value) {
        mSourceHeight = value;
    }

    public int getSegmentWidth() {
        return mSegmentWidth;
    }

    public void setSegmentWidth(int value) {
        mSegmentWidth = value;
    }

    public int getSegmentHeight() {
        return mSegmentHeight;
    }

    public void setSegmentHeight(int value) {
        mSegmentHeight = value;
    }

    public float getSegmentQuality() {
        return mSegmentQuality;
    }

    public void setSegmentQuality(float value) {
        mSegmentQuality = value;
    }

    public float getSegmentFps() {
        return mSegmentFps;
    }

    public void setSegmentFps(float value) {
        mSegmentFps = value;
    }

    public boolean isSegmentMirrored() {
        return mIsSegmentMirroredFlag;
    }

    public void setSegmentMirrored(boolean value) {
        mIsSegmentMirroredFlag = value;
    }

    public boolean isSegmentGrayed() {
        return mIsSegmentGrayedFlag;
    }

    public void setSegmentGrayed(boolean value) {
        mIsSegmentGrayedFlag = value;
    }

    public boolean isSegmentReversed() {
        return mIsSegmentReversedFlag;
    }

    public void setSegmentReversed(boolean value) {
        mIsSegmentReversedFlag = value;
    }

    public boolean isWholeFile() {
        return mIsWholeFileFlag;
    }

    public void setWholeFile(boolean value) {
        mIsWholeFileFlag = value;
    }

    public boolean isStored() {
        return mIsStoredFlag;
    }

    public void setStored(boolean value) {
        mIsStoredFlag = value;
    }

    /**
     * Two segments are equal only when both are valid, so two invalid segments, even the same
     * object, compare unequal. Strings are compared ignoring case, duration, quality and fps
     * within 1e-05, and the current frame index and stored flag take no part.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof VideoSegment) {
            VideoSegment vs = (VideoSegment)obj;
            result = isValid(this) && isValid(vs);
            result &= isWholeFile() == vs.isWholeFile();
            result &= getSourceResourceId() == vs.getSourceResourceId();
            result &= getSourceResourceDescription().compareToIgnoreCase(vs.getSourceResourceDescription()) == 0;
            result &= getSourceFilePath().compareToIgnoreCase(vs.getSourceFilePath()) == 0;
            result &= getSegmentFilePath().compareToIgnoreCase(vs.getSegmentFilePath()) == 0;
            result &= getSegmentEncoderType().compareToIgnoreCase(vs.getSegmentEncoderType()) == 0;
            result &= getSegmentMimeType().compareToIgnoreCase(vs.getSegmentMimeType()) == 0;
            result &= Math.abs(getSourceDuration() - vs.getSourceDuration()) <= 1e-05F;
            result &= getSourceFramesAmount() == vs.getSourceFramesAmount();
            result &= getMinFrameIndex() == vs.getMinFrameIndex()
                    && getMaxFrameIndex() == vs.getMaxFrameIndex();
            result &= getSourceWidth() == vs.getSourceWidth()
                    && getSourceHeight() == vs.getSourceHeight();
            result &= getSegmentWidth() == vs.getSegmentWidth()
                    && getSegmentHeight() == vs.getSegmentHeight();
            result &= isSegmentMirrored() == vs.isSegmentMirrored()
                    && isSegmentGrayed() == vs.isSegmentGrayed()
                    && isSegmentReversed() == vs.isSegmentReversed();
            result &= Math.abs(getSegmentQuality() - vs.getSegmentQuality()) <= 1e-05F;
            result &= Math.abs(getSegmentFps() - vs.getSegmentFps()) <= 1e-05F;
            result &= mCropArea.left == vs.mCropArea.left && mCropArea.top == vs.mCropArea.top;
            result &= mCropArea.right == vs.mCropArea.right && mCropArea.bottom == vs.mCropArea.bottom;
        }
        return result;
    }

    /**
     * True only for a nonempty path naming an existing entry that is not a directory.
     */
    public static boolean checkPath(String path) {
        boolean result = false;
        if (path != null && path.length() > 0) {
            File f = new File(path);
            result = f != null && f.exists() && !f.isDirectory();
        }
        return result;
    }

    /**
     * All four coordinates must be non-negative and the rectangle must have positive width and
     * height: (10, 10, 10, 50) fails because its width, right minus left, is 0.
     */
    public static boolean checkRect(Rect rect) {
        return rect != null
                && rect.left >= 0 && rect.top >= 0
                && rect.right >= 0 && rect.bottom >= 0
                && rect.width() > 0 && rect.height() > 0;
    }

    /**
     * Builds multi-line display text. A resource source is shown by its description, a file source
     * by folder and name, and the aspect ratios fall back to 0 when the height is 0 to avoid
     * dividing by zero.
     */
    public String getInfo() {
        String result = "Source\n";
        if (isValidSourceResourceData()) {
            result += " resource: " + getSourceResourceDescription() + "\n";
        } else {
            result += " folder: " + getSourceFolder() + "\n";
            result += " file: " + getSourceFileName() + "\n";
        }
        if (isWholeFile()) {
            result += "Destination" + "\n";
            result += " folder: " + getSegmentFolder() + "\n";
            result += " file: " + getSegmentFileName() + "\n";
        } else {
            // Non-whole-file segments add source duration, frame count, source size and crop area
            // before the destination section, so these lines still sit under the "Source" heading.
            result += " duration: " + TimeHelper.getTimeText(getSourceDuration()) + "\n";
            result += " frames: " + getSourceFramesAmount() + "\n";
            result += String.format(Locale.getDefault(), " frame size: (%dx%d) %.4f",
                    getSourceWidth(), getSourceHeight(),
                    (double)getSourceHeight() != 0 ? ((double)getSourceWidth() / (double)getSourceHeight()) : 0) + "\n";
            result += " crop area: (" + getLeft() + ", " + getTop() + ", " + getRight() + ", " + getBottom() + ") "
                    + String.format(Locale.getDefault(), "%dx%d %.4f",
                           mCropArea.width(), mCropArea.height(),
                    (double)mCropArea.height() != 0 ? ((double)mCropArea.width() / (double)mCropArea.height()) : 0)
                    + "\n\n";

            result += "Destination\n";
            result += " folder: " + getSegmentFolder() + "\n";
            result += " file: " + getSegmentFileName() + "\n";
            // Indices are shown one-based, and the trailing count is max + 1 - min: min 0, max 99
            // prints "(1, …, 100) 100".
            result += " frames: (" + (getMinFrameIndex() + 1) + ", " + (getFrameIndex() + 1) + ", " + (getMaxFrameIndex() + 1) + ") "
                    + (getMaxFrameIndex() + 1 - getMinFrameIndex()) + "\n";
            result += String.format(Locale.getDefault(), " frame size: (%dx%d) %.4f",
                    getSegmentWidth(), getSegmentHeight(),
                    (double)getSegmentHeight() != 0 ? ((double)getSegmentWidth() / (double)getSegmentHeight()) : 0) + "\n";
            result += " fps: " + getSegmentFps() + "\n";
        }
        result += " quality: " + getSegmentQuality();
        result += (isSegmentMirrored() ? "\n mirrored" : "");
        result += (isSegmentGrayed() ? "\n grayed" : "");
        result += (isSegmentReversed() ? "\n reversed" : "");
        return result;
    }

    /**
     * Converts VideoSegment instance to string expression.
     * @param delimiter String, delimiter between params. Can be null or empty for default value "&"
     * @return String, string serialized VideoSegment instance
     */
    public String toString(String delimiter) {
        if (delimiter == null || delimiter.length() <= 0) {
            delimiter = "&";
        }
        // Every entry ends with the delimiter, including the last. Duration, quality and fps are
        // written as integer thousandths and flags as 1 or 0: quality 0.5 gives "quality=500", fps
        // 24 gives "fps=24000". The stored flag is not written, so it reads back as false.
        String result =
                  "src_res_id=" + getSourceResourceId() + delimiter
                + "src_res_desc=" + getSourceResourceDescription() + delimiter
                + "src_path=" + getSourceFilePath() + delimiter
                + "src_duration=" + (int)(getSourceDuration() * 1000.) + delimiter
                + "src_frames=" + getSourceFramesAmount() + delimiter
                + "dst_path=" + getSegmentFilePath() + delimiter
                + "encoder_type=" + getSegmentEncoderType() + delimiter
                + "mime_type=" + getSegmentMimeType() + delimiter
                + "min_index=" + getMinFrameIndex() + delimiter
                + "cur_index=" + getFrameIndex() + delimiter
                + "max_index=" + getMaxFrameIndex() + delimiter
                + "src_width=" + getSourceWidth() + delimiter
                + "src_height=" + getSourceHeight() + delimiter
                + "crop_left=" + getLeft() + delimiter
                + "crop_top=" + getTop() + delimiter
                + "crop_right=" + getRight() + delimiter
                + "crop_bottom=" + getBottom() + delimiter
                + "dst_width=" + getSegmentWidth() + delimiter
                + "dst_height=" + getSegmentHeight() + delimiter
                + "quality=" + (int)(getSegmentQuality() * 1000.f) + delimiter
                + "fps=" + (int)(getSegmentFps() * 1000.f) + delimiter
                + "mirrored=" + (isSegmentMirrored() ? 1 : 0) + delimiter
                + "grayed=" + (isSegmentGrayed() ? 1 : 0) + delimiter
                + "reversed=" + (isSegmentReversed() ? 1 : 0) + delimiter
                + "whole_file=" + (isWholeFile() ? 1 : 0) + delimiter;
        return result;
    }

    /**
     * Creates new VideoSegment instance as result of parsing source string situation
     * @param source String, source situation serialized by the toString method
     * @param delimiter String, delimiter between params. Can be null or empty for default value "&"
     * @return VideoSegment, parsed video segment.
     */
    public static VideoSegment fromString(String source, String delimiter) {
        // Starts from the clear() defaults; any key missing from the text keeps its default value.
        VideoSegment result = new VideoSegment();
        try {
            if (source != null && source.length() > 0) {
                if (delimiter == null || delimiter.length() <= 0) {
                    delimiter = "&";
                }
                Map<String, String> values = new HashMap<>();
                // String.split treats the delimiter as a regular expression, and each item is
                // trimmed only at its ends, so spaces around '=' stay part of the key or value.
                for (String item : source.split(delimiter)) {
                    String param = item.trim();
                    if (param.length() > 0) {
                        // Splits at the first '=', so a value may itself contain '='; items with
                        // no '=' are skipped.
                        int eq = param.indexOf("=");
                        if (eq >= 0) {
                            String key = param.substring(0, eq);
                            String value = param.substring(eq + 1, param.length());
                            // When a key appears more than once, HashMap.put keeps the last value.
                            values.put(key, value);
                        }
                    }
                }
                Object value = values.get("src_res_id");
                Object value_desc = values.get("src_res_desc");
                Object value_path = values.get("src_path");
                Object value_duration = values.get("src_duration");
                Object value_frames = values.get("src_frames");
                Object value_file_path = values.get("dst_path");
                Object value_encoder_type = values.get("encoder_type");
                Object value_mime_type = values.get("mime_type");
                Object value_min_index = values.get("min_index");
                Object value_index = values.get("cur_index");
                Object value_max_index = values.get("max_index");
                Object value_src_width = values.get("src_width");
                Object value_src_height = values.get("src_height");
                Object value_left = values.get("crop_left");
                Object value_top = values.get("crop_top");
                Object value_right = values.get("crop_right");
                Object value_bottom = values.get("crop_bottom");
                Object value_dst_width = values.get("dst_width");
                Object value_dst_height = values.get("dst_height");
                Object value_quality = values.get("quality");
                Object value_fps = values.get("fps");
                Object value_mirror = values.get("mirrored");
                Object value_gray = values.get("grayed");
                Object value_reverse = values.get("reversed");
                Object value_whole_file = values.get("whole_file");
                if (value != null && value instanceof String) {
                    result.setSourceResourceId(Integer.valueOf((String)value));
                }
                if (value_desc != null && value_desc instanceof String) {
                    result.setSourceResourceDescription((String)value_desc);
                }
                if (value_path != null && value_path instanceof String) {
                    result.setSourceFilePath((String)value_path);
                }
                // The stored integer thousandths are divided back: "12345" gives 12.345, then
                // setSourceDuration truncates to thousandths again.
                if (value_duration != null && value_duration instanceof String) {
                    double duration = Double.valueOf((String)value_duration) / 1_000.;
                    result.setSourceDuration(duration);
                }
                if (value_frames != null && value_frames instanceof String) {
                    int frames = Integer.valueOf((String)value_frames);
                    result.setSourceFramesAmount(frames);
                }
                if (value_file_path != null && value_file_path instanceof String) {
                    result.setSegmentFilePath((String)value_file_path);
                }
                if (value_encoder_type != null && value_encoder_type instanceof String) {
                    result.setSegmentEncoderType((String)value_encoder_type);
                }
                if (value_mime_type != null && value_mime_type instanceof String) {
                    result.setSegmentMimeType((String)value_mime_type);
                }
                if (value_min_index != null && value_min_index instanceof String) {
                    result.setMinFrameIndex(Integer.valueOf((String)value_min_index));
                }
                if (value_index != null && value_index instanceof String) {
                    result.setFrameIndex(Integer.valueOf((String)value_index));
                }
                if (value_max_index != null && value_max_index instanceof String) {
                    result.setMaxFrameIndex(Integer.valueOf((String)value_max_index));
                }
                if (value_src_width != null && value_src_width instanceof String) {
                    result.setSourceWidth(Integer.valueOf((String)value_src_width));
                }
                if (value_src_height != null && value_src_height instanceof String) {
                    result.setSourceHeight(Integer.valueOf((String)value_src_height));
                }
                if (value_left != null && value_left instanceof String) {
                    result.setLeft(Integer.valueOf((String)value_left));
                }
                if (value_top != null && value_top instanceof String) {
                    result.setTop(Integer.valueOf((String)value_top));
                }
                if (value_right != null && value_right instanceof String) {
                    result.setRight(Integer.valueOf((String)value_right));
                }
                if (value_bottom != null && value_bottom instanceof String) {
                    result.setBottom(Integer.valueOf((String)value_bottom));
                }
                if (value_dst_width != null && value_dst_width instanceof String) {
                    result.setSegmentWidth(Integer.valueOf((String)value_dst_width));
                }
                if (value_dst_height != null && value_dst_height instanceof String) {
                    result.setSegmentHeight(Integer.valueOf((String)value_dst_height));
                }
                // The thousandths are turned back into a float: "500" gives 0.5. A non-integer
                // string makes Integer.valueOf throw, which the catch below handles.
                if (value_quality != null && value_quality instanceof String) {
                    float quality = (float)Integer.valueOf((String)value_quality) / 1_000.f;
                    result.setSegmentQuality(quality);
                }
                if (value_fps != null && value_fps instanceof String) {
                    float fps = (float)Integer.valueOf((String)value_fps) / 1_000.f;
                    result.setSegmentFps(fps);
                }
                // Any nonzero number sets a flag, not only 1.
                if (value_mirror != null && value_mirror instanceof String) {
                    result.setSegmentMirrored(Integer.valueOf((String)value_mirror) != 0);
                }
                if (value_gray != null && value_gray instanceof String) {
                    result.setSegmentGrayed(Integer.valueOf((String)value_gray) != 0);
                }
                if (value_reverse != null && value_reverse instanceof String) {
                    result.setSegmentReversed(Integer.valueOf((String)value_reverse) != 0);
                }
                if (value_whole_file != null && value_whole_file instanceof String) {
                    result.setWholeFile(Integer.valueOf((String)value_whole_file) != 0);
                }
            }
        } catch (Throwable t) {
            // A parse failure stops the remaining keys, so the returned segment keeps the fields
            // set before the failing key and defaults for the rest.
            ExHelper.processException(t);
        }
        return result;
    }

    /**
     * Creates a decoder for current source video segment.
     * @param context Context, application context for access to resources
     * @param frame_mode Frame.FrameMode, mode for future decoder.
     * @return BasicDecoderInterface, created decoder on the base of the current video segment.
     */
    public BasicDecoderInterface createDecoder(Context context, Frame.FrameMode frame_mode) {
        // Returns null when context is null or the segment is invalid; no decoder is created
        // otherwise in those cases.
        BasicDecoderInterface result = null;
        if (context != null && isValid()) {
            // A resource source is read from the raw resource stream by a GifDecoder3, even when a
            // file path is also set.
            if (isValidSourceResourceData()) {
                result = new GifDecoder3(BasicFramesView.getDefaultDelay(), frame_mode);
                InputStream is = context.getResources().openRawResource(getSourceResourceId());
                if (is != null && result != null) {
                    result.read(is, 0);
                }
            } else {
                // For a file source the decoder is chosen by the source file's extension, with
                // width and height passed as 1, and then reads the file from its path.
                String back_extension = getSourceExtension();
                int width = 1;
                int height = 1;
                result = FramesView.createDecoder(0, back_extension, width, height, frame_mode);
                if (result != null) {
                    result.read(getSourceFilePath(), 0);
                }
            }
        }
        return result;
    }

    /**
     * Builds a segment from a source and a destination path with null paths treated as "". The
     * encoder, the mime type and default output settings are filled in only when an encoder exists
     * for the destination extension; otherwise the segment keeps an empty destination path and
     * encoder type and fails isValid.
     */
    public static VideoSegment create(String src_file_path, String dst_file_path, boolean whole_file) {
        String srcFilePath = src_file_path != null ? src_file_path : "";
        String dstFilePath = dst_file_path != null ? dst_file_path : "";
        VideoSegment result = new VideoSegment(srcFilePath);
        if (result != null) {
            String src_ext = VideoSegment.getExtension(srcFilePath);
            String dst_ext = VideoSegment.getExtension(dstFilePath);
            // encoder
            String[] encoders = NativeFFMpegEncoder.getEncoders(dst_ext);
            if (encoders != null && encoders.length > 0) {
                // Only the first encoder returned for the extension is used.
                String encoder_type = encoders[0];
                String mime_type = NativeFFMpegEncoder.getMimeType(dst_ext, encoder_type);
                result.setSegmentFilePath(dstFilePath);
                result.setSegmentEncoderType(encoder_type);
                result.setSegmentMimeType(mime_type);
                // set default segment parameters
                result.setSegmentQuality(1.f);
                // fps starts at 0 and stays there for whole-file segments, which isValid allows
                // because it checks fps only for segments with a frame range.
                result.setSegmentFps(0.f);
                result.setSegmentMirrored(false);
                result.setSegmentGrayed(false);
                result.setSegmentReversed(false);
                result.setWholeFile(whole_file);
                // For a frame range, the source metadata is read from the file, and the crop area
                // and output size start as the full source frame.
                if (!whole_file) {
                    // check source video file
                    File srcFile = new File(srcFilePath);
                    if (srcFile != null && srcFile.exists()) {
                        // open source file and read necessary info
                        BasicDecoderInterface decoder = FramesView.createDecoder(0, src_ext, 1, 1, Frame.FrameMode.FM_BITMAP);
                        if (decoder != null) {
                            try {
                                int frames = decoder.read(srcFilePath, 0);
                                // A negative result from read leaves indices at -1 and sizes at 0,
                                // so the segment fails isValid.
                                if (frames >= 0) {
                                    result.setSourceDuration(decoder.getDuration());
                                    result.setSourceFramesAmount(decoder.getFramesAmount());
                                    // The range covers every frame: a 250-frame source gives min
                                    // 0, current 0 and max 249.
                                    result.setMaxFrameIndex(decoder.getFramesAmount() - 1);
                                    result.setMinFrameIndex(0);
                                    result.setFrameIndex(0);
                                    result.setSourceWidth(decoder.getWidth());
                                    result.setSourceHeight(decoder.getHeight());
                                    // set crop area at first
                                    result.setCropArea(new Rect(0, 0, decoder.getWidth(), decoder.getHeight()));
                                    result.setSegmentWidth(decoder.getWidth());
                                    result.setSegmentHeight(decoder.getHeight());
                                    result.setSegmentFps((float)decoder.getFps());
                                }
                            } finally {
                                // The finally block clears the decoder whether or not reading
                                // throws; only plain values were copied out of it before this
                                // point.
                                decoder.clear();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

}
