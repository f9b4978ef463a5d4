/*
 * Maps media file extensions to enum constants and back, with FT_UNDEFINED as the fallback in both
 * directions. The two public arrays follow the enum's declaration order, so FileTypes[i] pairs
 * with FileTypeNames[i], and fromString and toString encode that same pairing in code.
 */
package ua.taltetec.viewutils;

public enum FileType {
    FT_UNDEFINED,
    FT_GIF,
    FT_3GP,
    FT_AVI,
    FT_FLV,
    FT_MOV,
    FT_MP4;

    /**
     * Same order as the enum declaration, so a new constant needs an entry here and in
     * FileTypeNames at the same position.
     */
    public static final FileType [] FileTypes =
            {
                    FT_UNDEFINED,
                    FT_GIF,
                    FT_3GP,
                    FT_AVI,
                    FT_FLV,
                    FT_MOV,
                    FT_MP4,
            };

    public static final String [] FileTypeNames =
            {
                    "Undefined",
                    "gif",
                    "3gp",
                    "avi",
                    "flv",
                    "mov",
                    "mp4",
            };

    /**
     * Matching ignores case, so "MP4" and "Mp4" both give FT_MP4. Null, empty or unknown text,
     * including an extension with a leading dot such as ".gif", gives FT_UNDEFINED.
     */
    public static FileType fromString( String ext ) {
        FileType result = FT_UNDEFINED;
        if (ext!=null && ext.length()>0) {
            if (ext.compareToIgnoreCase("gif")==0) {
                result = FT_GIF;
            } else if (ext.compareToIgnoreCase("3gp")==0) {
                result = FT_3GP;
            } else if (ext.compareToIgnoreCase("avi")==0) {
                result = FT_AVI;
            } else if (ext.compareToIgnoreCase("flv")==0) {
                result = FT_FLV;
            } else if (ext.compareToIgnoreCase("mov")==0) {
                result = FT_MOV;
            } else if (ext.compareToIgnoreCase("mp4")==0) {
                result = FT_MP4;
            }
        }
        return result;
    }

    /**
     * A null argument makes the switch throw NullPointerException instead of reaching default.
     * FT_UNDEFINED gives "Undefined", which fromString also turns back into FT_UNDEFINED through
     * its fallback.
     */
    public static String toString( FileType ft ) {
        String result;
        switch (ft) {
            case FT_GIF:
                result = "gif";
                break;
            case FT_3GP:
                result = "3gp";
                break;
            case FT_AVI:
                result = "avi";
                break;
            case FT_FLV:
                result = "flv";
                break;
            case FT_MOV:
                result = "mov";
                break;
            case FT_MP4:
                result = "mp4";
                break;
            default:
                result = "Undefined";
                break;
        }
        return result;
    }
}
