/*
 * Lists encoder formats and converts them to and from short lowercase names. toString maps
 * ET_UNDEFINED to "Undefined", and a null argument throws a NullPointerException at the switch.
 * fromString ignores case and returns ET_UNDEFINED for null, empty or unknown text. The two arrays
 * pair by index; for example, index 2 is ET_H263 and "h263".
 */
package ua.taltetec.viewutils;

public enum EncoderType {
	ET_UNDEFINED,
	ET_GIF,
	ET_H263,
	ET_FLV,
	ET_H264,
	ET_MPEG4;

	public final static EncoderType[] EncoderTypes = {ET_UNDEFINED, ET_GIF, ET_H263, ET_FLV, ET_H264, ET_MPEG4};
	public final static String[] EncoderTypeNames = {"Undefined", "gif", "h263", "flv", "h264", "mpeg4"};
	
	public static String toString(EncoderType et) {
		String result;
		switch (et) {
			case ET_GIF: 		result = "gif"; break;
			case ET_H263: 		result = "h263"; break;
			case ET_FLV: 		result = "flv"; break;
			case ET_H264: 		result = "h264"; break;
			case ET_MPEG4: 		result = "mpeg4"; break;
			default: 			result = "Undefined"; break;
		}
		return result;
	}
	

	public static EncoderType fromString(String type) {
		EncoderType result = ET_UNDEFINED;
		// Case-insensitive, so "GIF" or "Gif" both give ET_GIF.
		if (type != null && type.length() > 0) {
			if (type.compareToIgnoreCase("gif") == 0) result = ET_GIF; else 
			if (type.compareToIgnoreCase("h263") == 0) result = ET_H263; else 
			if (type.compareToIgnoreCase("flv") == 0) result = ET_FLV; else 
			if (type.compareToIgnoreCase("h264") == 0) result = ET_H264; else 
			if (type.compareToIgnoreCase("mpeg4") == 0) result = ET_MPEG4; 
		}
		return result;
	}

	
}
