/*
 * Mirrors FileType for container formats: it converts extension text to FormatType constants and
 * back, and it falls back to FMT_UNDEFINED. The public arrays list constants and display names by
 * index in declaration order, matching the pairs hard-coded in fromString and toString.
 */
package ua.taltetec.viewutils;

public enum FormatType {
    FMT_UNDEFINED,
    FMT_GIF,
    FMT_3GP,
    FMT_AVI,
    FMT_FLV,
    FMT_MOV,
    FMT_MP4;

    /**
     * Index i here corresponds to FormatTypeNames[i], so both arrays must be extended together and
     * kept in enum order.
     */
    public static final FormatType [] FormatTypes =
            {
                    FMT_UNDEFINED,
                    FMT_GIF,
                    FMT_3GP,
                    FMT_AVI,
                    FMT_FLV,
                    FMT_MOV,
                    FMT_MP4,
            };

    public static final String [] FormatTypeNames =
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
     * Comparison is case-insensitive, so "AVI" maps to FMT_AVI. Any text that matches none of the
     * six names, or null or empty input, leaves the FMT_UNDEFINED default.
     */
    public static FormatType fromString( String ext ) {
        FormatType result = FMT_UNDEFINED;
        if (ext!=null && ext.length()>0) {
            if (ext.compareToIgnoreCase("gif")==0) {
                result = FMT_GIF;
            } else if (ext.compareToIgnoreCase("3gp")==0) {
                result = FMT_3GP;
            } else if (ext.compareToIgnoreCase("avi")==0) {
                result = FMT_AVI;
            } else if (ext.compareToIgnoreCase("flv")==0) {
                result = FMT_FLV;
            } else if (ext.compareToIgnoreCase("mov")==0) {
                result = FMT_MOV;
            } else if (ext.compareToIgnoreCase("mp4")==0) {
                result = FMT_MP4;
            }
        }
        return result;
    }

    /**
     * Switching on a null enum throws NullPointerException. Every constant without its own case,
     * which here is only FMT_UNDEFINED, gives "Undefined", and fromString maps that back to
     * FMT_UNDEFINED.
     */
    public static String toString( FormatType ft ) {
        String result;
        switch (ft) {
            case FMT_GIF:
                result = "gif";
                break;
            case FMT_3GP:
                result = "3gp";
                break;
            case FMT_AVI:
                result = "avi";
                break;
            case FMT_FLV:
                result = "flv";
                break;
            case FMT_MOV:
                result = "mov";
                break;
            case FMT_MP4:
                result = "mp4";
                break;
            default:
                result = "Undefined";
                break;
        }
        return result;
    }
}
