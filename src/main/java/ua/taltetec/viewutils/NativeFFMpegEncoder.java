/*
 * Pairs a static table of supported output formats with thin instance wrappers over the static
 * encoding calls of FFMpegEncodeUtils; the instances hold no state of their own. Each
 * EncodeFormats row is read column by column through the *Index constants. getItems collects one
 * column from the rows whose extension matches, getItem picks the entry whose encoder name
 * matches, and the typed getters convert that cell into dimensions, a format, a mime type or a
 * description. The dimension helpers choose the first listed frame size that covers a requested
 * size and report per-axis limits. The GIF row has no size list, so GIF uses the MinGif and MaxGif
 * bounds instead.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import ua.taltetec.ffmpegutils.FFMpegEncodeUtils;

public class NativeFFMpegEncoder {

    /**
     * Column positions within each EncodeFormats row; they must match the column order of the
     * table literal below.
     */
    public static final int FileTypeIndex = 0;
    public static final int EncodeTypeIndex = 1;
    public static final int FormatTypeIndex = 2;
    public static final int ExtensionIndex = 3;
    public static final int DimensionsIndex = 4;
    public static final int EncoderNameIndex = 5;
    public static final int MimeTypeIndex = 6;
    public static final int DescriptionIndex = 7;

    /**
     * GIF size bounds used by getMinDimensions and getMaxDimensions, because the GIF row has no
     * dimension list; they are public and mutable.
     */
    public static int MinGifWidth = 32;
    public static int MaxGifWidth = 320;
    public static int MinGifHeight = 32;
    public static int MaxGifHeight = 320;

    /**
     * Candidate frame sizes as {width, height} pairs. In every list, width never decreases from
     * one entry to the next, and findDimensionIndex relies on that order because it returns the
     * first entry that fits.
     */
    public static final int[][] h263 = new int[][] { {128,  96}, {176, 144}, {352, 288}, {704,  576}, {1408, 1152} };
    public static final int[][] flv  = new int[][] { {128,  96}, {176, 144}, {352, 288}, {704,  576}, {1408, 1152} };
    public static final int[][] mpeg4 = new int[][] { {176, 144}, {320, 240}, {352, 240}, {352, 288}, {480, 320}, {640, 480}, {704, 576}, {720, 480}, {720, 576}, {960, 540}, {1280, 720}, {1440, 1080}, {1920, 1080} };
    public static final int[][] h264 = new int[][] { {176, 144}, {320, 240}, {352, 240}, {352, 288}, {480, 320}, {640, 480}, {704, 576}, {720, 480}, {720, 576}, {960, 540}, {1024, 576},{1280, 720}, {1440, 1080}, {1920, 1080} };
    /**
     * Row order matters: getItem without an encoder name takes the first row for an extension,
     * findTypeIndex returns a row position, and the MOV and MP4 rows share the encoder name
     * "h264".
     */
    public static final Object[][] EncodeFormats = new Object[][] {
        //           file type,             encode type,         format type,       extension, dimensions, encoder name, file mime type, description
        new Object[] {FileType.FT_GIF,      EncoderType.ET_GIF,   FormatType.FMT_GIF,   "gif",         null,     "gif",      "image/gif",              "GIF (Gif89a)"},
        new Object[] {FileType.FT_3GP,      EncoderType.ET_H263,  FormatType.FMT_3GP,   "3gp",         h263,     "h263", "video/3gpp",        "3GP (H.263)"},
        new Object[] {FileType.FT_AVI,      EncoderType.ET_MPEG4, FormatType.FMT_AVI,   "avi",         mpeg4,    "mpeg4", "video/x-msvideo",         "AVI (MPEG4)"},
        new Object[] {FileType.FT_FLV,      EncoderType.ET_FLV,   FormatType.FMT_FLV,   "flv",         flv,      "flv", "video/x-flv",        "FLV (H.263)"},
        new Object[] {FileType.FT_MOV,      EncoderType.ET_H264,  FormatType.FMT_MOV,   "mov",         h264,     "h264", "video/quicktime",         "MOV (H.264)"},
        new Object[] {FileType.FT_MP4,      EncoderType.ET_H264, FormatType.FMT_MP4,   "mp4",         h264,     "h264", "application/mp4",           "MP4 (H.264)"},
    };

    public NativeFFMpegEncoder() {
    }

    public boolean start(String filePath, String encoderType, String mimeType, String formatType, int bit_rate, float quality, float fps, int width, int height, int bpp) {
        // Forwards directly to the native encoder, which receives every parameter unchanged.
        return FFMpegEncodeUtils.startEncode(filePath, encoderType, mimeType, formatType, bit_rate, quality, fps, width, height, bpp);
    }

    public boolean init(boolean iSilentMode) {
        return FFMpegEncodeUtils.init(iSilentMode);
    }

    public boolean addFrame(Bitmap bitmap) {
        return FFMpegEncodeUtils.addFrameToEncode(bitmap);
    }

    public boolean finish() {
        return FFMpegEncodeUtils.finishEncode();
    }

    public String[] getFormats() {
        return FFMpegEncodeUtils.getFormats();
    }

    public String[] getEncoders() {
        return FFMpegEncodeUtils.getEncoders();
    }

    /**
     * Never returns null. It returns an empty array when no row matches or the cell is not
     * int[][], as with "gif", whose cell is null.
     */
    public static int[][] getDimensions(String ext, String encoderType) {
        Object result = getItem(ext, encoderType, DimensionsIndex);
        if (result != null && result instanceof int[][]) {
            result = (int[][]) result;
        } else {
            result = new int[0][];
        }
        return (int[][]) result;
    }

    public static String[] getDimensionsStrings(String ext, String encoderType) {
        return getDimensionsStrings(getDimensions(ext, encoderType));
    }

    /**
     * Returns null for null or empty input. Entries with fewer than two values stay null in the
     * result. For example, {176, 144} becomes "176 x 144".
     */
    public static String[] getDimensionsStrings(int[][] dimensions) {
        String[] result = null;
        if (dimensions != null && dimensions.length > 0) {
            result = new String[dimensions.length];
            for (int i = 0; i < dimensions.length; i++) {
                if (dimensions[i] != null && dimensions[i].length > 1) {
                    result[i] = String.valueOf(dimensions[i][0]) + " x " + dimensions[i][1];
                }
            }
        }
        return result;
    }

    /**
     * Scans the list in order and returns the first entry that covers both w and h; a non-null
     * dims replaces the table lookup. For the h264 list, 500x300 skips the entries up to 480x320
     * and returns index 5 (640x480). Returns -1 when nothing fits, for example a width of 2000.
     */
    public static int findDimensionIndex(String ext, String encoderType, int w, int h, int[][] dims) {
        int result = -1;
        int[][] dimensions;
        if (dims != null) {
            dimensions = dims;
        } else {
            dimensions = getDimensions(ext, encoderType);
        }
        if (dimensions != null && dimensions.length > 0) {
            // The Point here only holds the current entry while it is compared; it is not
            // returned.
            Point dim = new Point(w, h);
            for (int ndx = 0; ndx < dimensions.length; ndx++) {
                if (dimensions[ndx] != null) {
                    dim.x = dimensions[ndx][0];
                    dim.y = dimensions[ndx][1];
                    if (w <= dim.x && h <= dim.y) {
                        result = ndx;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the format has no size list, as with GIF, or when no listed size covers w
     * by h.
     */
    public static Point getFrameDimensions(String ext, String encoderType, int w, int h) {
        Point result = null;
        int[][] dimensions = getDimensions(ext, encoderType);
        if (dimensions != null && dimensions.length > 0) {
            int ndx = findDimensionIndex(ext, encoderType, w, h, dimensions);
            if (ndx >= 0 && ndx < dimensions.length) {
                result = new Point(dimensions[ndx][0],dimensions[ndx][1]);
            }
        }
        return result;
    }

    /**
     * A null or empty ext yields the names of all six rows, including "h264" twice. Never returns
     * null; with no match it returns an empty array.
     */
    public static String[] getEncoders(String ext) {
        String[] result = null;
        Object[] items = getItems(ext, NativeFFMpegEncoder.EncoderNameIndex);
        if (items != null && items.length > 0) {
            List<String> strings = new ArrayList<String>();
            for (Object item : items) {
                if (item != null && item instanceof String) {
                    strings.add((String) item);
                }
            }
            if (strings.size() > 0) {
                result = new String[strings.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = strings.get(i);
                }
            }
        }
        if (result == null) {
            result = new String[] {};
        }
        return result;
    }

    /**
     * Returns the encoder type of the first row with this file type, or ET_UNDEFINED when ft is
     * null or no row matches.
     */
    public static EncoderType getEncoderType(FileType ft) {
        EncoderType result = EncoderType.ET_UNDEFINED;
        if (ft != null) {
            for (int i = 0; i < EncodeFormats.length; i ++) {
                Object fto = EncodeFormats[i][FileTypeIndex];
                if (fto != null && fto instanceof FileType && (FileType)fto == ft) {
                    Object eto = EncodeFormats[i][EncodeTypeIndex];
                    if (eto != null && eto instanceof EncoderType) {
                        result = (EncoderType) eto;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the encoder-name column as a string, or "" when no row matches.
     */
    public static String getEncoderType(String ext, String encoderType) {
        Object result = getItem(ext, encoderType, EncoderNameIndex);
        if (result != null && result instanceof String) {
            result = (String)result;
        } else {
            result = "";
        }
        return (String) result;
    }

    public static String getFormatType(String ext, String encoderType) {
        Object result = getItem(ext, encoderType, FormatTypeIndex);
        // A FormatType cell is converted with FormatType.toString, a String cell is passed through
        // as it is, and anything else gives "".
        return result != null && result instanceof FormatType ? FormatType.toString((FormatType)result) :
                result != null && result instanceof String ? (String)result : "";
    }

    public static String getMimeType(String ext, String encoderType) {
        Object result = getItem(ext, encoderType, MimeTypeIndex);
        if (result != null && result instanceof String) {
            result = (String)result;
        } else {
            result = "";
        }
        return (String) result;
    }

    public static String getDescription(String ext, String encoderType) {
        Object result = getItem(ext, encoderType, DescriptionIndex);
        if (result != null && result instanceof String) {
            result = (String)result;
        } else {
            result = "";
        }
        return (String) result;
    }

    /**
     * Gathers the requested column and the encoder-name column from the same matching rows, so
     * position i in both arrays refers to one row. Encoder names are compared case-insensitively.
     * With an empty encoderType the first matching row's cell is returned. For example, ext ""
     * with "h264" returns the MOV row's value, because MOV comes before MP4.
     */
    public static Object getItem(String ext, String encoderType, int index) {
        Object result = null;
        Object[] items = getItems(ext, index);
        if (items != null && items.length > 0) {
            if (encoderType != null && encoderType.length() > 0) {
                Object[] encoders = getItems(ext, NativeFFMpegEncoder.EncoderNameIndex);
                for (int i = 0; i < encoders.length; i++) {
                    Object encoder = encoders[i];
                    if (encoder != null && encoder instanceof String) {
                        if (encoderType.compareToIgnoreCase((String) encoder) == 0) {
                            result = items[i];
                            break;
                        }
                    }
                }
            } else {
                result = items[0];
            }
        }
        return result;
    }

    /**
     * A null or empty ext matches every row, and extensions are compared case-insensitively. A
     * negative index gives an empty array, and rows shorter than index are skipped.
     */
    public static Object[] getItems(String ext, int index) {
        List<Object> items = new ArrayList<Object>();
        if (index >= 0) {
            for (int i = 0; i < EncodeFormats.length; i++) {
                if (ext == null || ext.length() <= 0 ||
                        (EncodeFormats[i][ExtensionIndex] instanceof String &&
                                (ext.compareToIgnoreCase((String) EncodeFormats[i][ExtensionIndex])) == 0)) {
                    if (EncodeFormats[i] != null) {
                        if (index < EncodeFormats[i].length) {
                            items.add(EncodeFormats[i][index]);
                        }
                    }
                }
            }
        }
        return items.toArray();
    }

    /**
     * Starts at 2x2, which is also the result when there is no size list. Width and height are
     * minimised separately, so they may come from different entries; the h264 list gives 176 x
     * 144. The 2048 starting value means entries of 2048 or more never count.
     */
    public static Point getMinDimensions(String ext, String encoderType) {
        Point result = new Point(2, 2);
        if (FileType.fromString(ext) == FileType.FT_GIF) {
            result.x = MinGifWidth;
            result.y = MinGifHeight;
        } else {
            int[][] dimensions = NativeFFMpegEncoder.getDimensions(ext, encoderType);
            if (dimensions != null && dimensions.length > 0) {
                int min_x = 2048;
                int min_y = 2048;
                for (int ndx = 0; ndx < dimensions.length; ndx++) {
                    if (dimensions[ndx] != null) {
                        if (dimensions[ndx][0] > 0 && dimensions[ndx][0] < min_x) {
                            min_x = dimensions[ndx][0];
                            result.x = min_x;
                        }
                        if (dimensions[ndx][1] > 0 && dimensions[ndx][1] < min_y) {
                            min_y = dimensions[ndx][1];
                            result.y = min_y;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Width and height are maximised separately, starting from 2, so the result is never below
     * 2x2; the h264 list gives 1920 x 1080.
     */
    public static Point getMaxDimensions(String ext, String encoderType) {
        Point result = new Point(2, 2);
        if (FileType.fromString(ext) == FileType.FT_GIF) {
            result.x = MaxGifWidth;
            result.y = MaxGifHeight;
        } else {
            int[][] dimensions = NativeFFMpegEncoder.getDimensions(ext, encoderType);
            if (dimensions != null && dimensions.length > 0) {
                int max_x = 2;
                int max_y = 2;
                for (int ndx = 0; ndx < dimensions.length; ndx++) {
                    if (dimensions[ndx] != null) {
                        if (dimensions[ndx][0] > 0 && dimensions[ndx][0] > max_x) {
                            max_x = dimensions[ndx][0];
                            result.x = max_x;
                        }
                        if (dimensions[ndx][1] > 0 && dimensions[ndx][1] > max_y) {
                            max_y = dimensions[ndx][1];
                            result.y = max_y;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the position of the first row matching both the file type and the encoder type, or
     * -1 otherwise. For example, FT_MP4 with ET_H264 gives 5.
     */
    public static int findTypeIndex(FileType ft, EncoderType et) {
        int result = -1;
        if (ft != null && et != null) {
            for (int i = 0; i < NativeFFMpegEncoder.EncodeFormats.length; i++) {
                Object[] encodeFormat = NativeFFMpegEncoder.EncodeFormats[i];
                if (encodeFormat != null) {
                    if (encodeFormat[NativeFFMpegEncoder.FileTypeIndex] instanceof FileType) {
                        FileType itemFileType = (FileType)encodeFormat[NativeFFMpegEncoder.FileTypeIndex];
                        if (encodeFormat[NativeFFMpegEncoder.EncodeTypeIndex] instanceof EncoderType) {
                            EncoderType itemEncoderType = (EncoderType)encodeFormat[NativeFFMpegEncoder.EncodeTypeIndex];
                            if (itemFileType != null && itemFileType.equals(ft) &&
                                    itemEncoderType != null && itemEncoderType.equals(et)) {
                                result = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
