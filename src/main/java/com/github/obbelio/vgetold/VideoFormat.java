/*
 * Turns encoded stream descriptions into VideoFormat objects keyed by numeric itag, and pulls
 * video ids out of page URLs. getFormats splits a comma-separated list and passes each entry to
 * create(urlmap, cipher). That method extracts the itag, url, signature and content type, then
 * hands them to create(url, itag, cipher, sig) and apply_signature, which deciphers the signature
 * through Ciphers when a cipher is present and appends it to the url. The static tables
 * parametersMap and itagMap, both keyed by itag, supply container, dimension text and quality for
 * display and sorting. getFormatsList turns the filled SparseArray into a list ordered by compare.
 */
package com.github.obbelio.vgetold;

import android.util.SparseArray;

import com.github.obbelio.Ciphers;
import com.github.obbelio.Rexep;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import ua.taltetec.common.ExHelper;

public class VideoFormat {

	/**
	 * Constants after pUndefined run from the tallest height to the smallest, so ordinal order is
	 * descending height.
	 */
	public enum VideoQuality{
		pUndefined, p3072, p2304, p2160, p1440, p1080, p720, p520, p480, p406, p360, p270, p240, p224, p180, p144, p32;
	};
	
	protected static final Logger log = Logger.getLogger(VideoFormat.class.getCanonicalName());
	protected static final String UTF8 = "UTF-8";
	
	/**
	 * Keyed by itag, each value holding a container label and dimension text. compare orders the
	 * dimension strings as text, so their padding matters: " 480 x  360" sorts before "1280 x
	 * 720" because a space precedes '1'.
	 */
	public static final SparseArray <VideoFormatParameters> parametersMap = new SparseArray <VideoFormatParameters> () {
		{
		    put ( 0, new VideoFormatParameters("FLV", " 320 x  180"));
		    put ( 5, new VideoFormatParameters("FLV", " 320 x  240"));
		    put ( 6, new VideoFormatParameters("FLV", " 480 x  270"));
		    put (13, new VideoFormatParameters("3GP", " 176 x  144"));
		    put (17, new VideoFormatParameters("3GP", " 176 x  144"));
		    put (18, new VideoFormatParameters("MP4", " 480 x  360"));
		    put (22, new VideoFormatParameters("MP4", "1280 x  720"));
		    put (34, new VideoFormatParameters("FLV", " 480 x  360"));
		    put (35, new VideoFormatParameters("FLV", " 640 x  480"));
		    put (36, new VideoFormatParameters("3GP", " 320 x  240"));
		    put (37, new VideoFormatParameters("MP4", "1920 x 1080"));
		    put (38, new VideoFormatParameters("MP4", "2048 x 1080"));
		    put (43, new VideoFormatParameters("WEB", " 480 x  360"));
		    put (44, new VideoFormatParameters("WEB", " 640 x  480"));
		    put (45, new VideoFormatParameters("WEB", "1280 x  720"));
		    put (46, new VideoFormatParameters("WEB", "1920 x 1080"));
		    put (59, new VideoFormatParameters("MP4", " 854 x 480"));
		    put (78, new VideoFormatParameters("MP4", " 720 x 406"));
		    put (82, new VideoFormatParameters("MP4", " 480 x  360 3D"));
		    put (83, new VideoFormatParameters("MP4", " 640 x  480 3D"));
		    put (84, new VideoFormatParameters("MP4", "1280 x  720 3D"));
		    put (85, new VideoFormatParameters("MP4", "1920 x 1080 3D"));
		    put (92, new VideoFormatParameters("MP4", " 320 x  240"));
		    put (93, new VideoFormatParameters("MP4", " 640 x  360"));
		    put (94, new VideoFormatParameters("MP4", " 854 x  480"));
		    put (95, new VideoFormatParameters("MP4", "1280 x  720"));
		    put (96, new VideoFormatParameters("MP4", "1920 x 1080"));
		    put (100, new VideoFormatParameters("WEB", " 480 x  360 3D"));
		    put (101, new VideoFormatParameters("WEB", " 640 x  480 3D"));
		    put (102, new VideoFormatParameters("WEB", "1280 x  720 3D"));
		    put (120, new VideoFormatParameters("FLV", "1280 x  720"));
		    put (132, new VideoFormatParameters("MP4", " 320 x  240"));
		    put (133, new VideoFormatParameters("MP4", " 320 x  240 VO"));
		    put (134, new VideoFormatParameters("MP4", " 480 x  360 VO"));
		    put (135, new VideoFormatParameters("MP4", " 640 x  480 VO"));
		    put (136, new VideoFormatParameters("MP4", "1280 x  720 VO"));
		    put (137, new VideoFormatParameters("MP4", "1920 x 1080 VO"));
		    put (138, new VideoFormatParameters("MP4", "3840 x 2160"));
		    put (151, new VideoFormatParameters("MP4", "  72 x   32"));
		    put (160, new VideoFormatParameters("MP4", " 256 x  144 VO"));
		    put (167, new VideoFormatParameters("WEB", " 640 x  360 VP8"));
		    put (168, new VideoFormatParameters("WEB", " 854 x  480 VP8"));
		    put (169, new VideoFormatParameters("WEB", "1280 x  720"));
		    put (170, new VideoFormatParameters("WEB", "1920 x 1080 VP8"));
		    put (218, new VideoFormatParameters("WEB", " 854 x  480 VP8"));
		    put (219, new VideoFormatParameters("WEB", " 854 x  480 VP8"));
		    put (242, new VideoFormatParameters("WEB", " 426 x  240"));
		    put (243, new VideoFormatParameters("WEB", " 640 x  360"));
		    put (244, new VideoFormatParameters("WEB", " 854 x  480"));
		    put (245, new VideoFormatParameters("WEB", " 854 x  480"));
		    put (245, new VideoFormatParameters("WEB", " 854 x  480"));
		    put (247, new VideoFormatParameters("WEB", "1280 x  720"));
		    put (248, new VideoFormatParameters("WEB", "1920 x 1080"));
		    put (264, new VideoFormatParameters("MP4", "2560 x 1440"));
		    put (266, new VideoFormatParameters("MP4", "3840 x 2160"));
		    put (271, new VideoFormatParameters("WEB", "2560 x 1440"));
		    put (272, new VideoFormatParameters("WEB", "3840 x 2160"));
		    put (278, new VideoFormatParameters("WEB", " 256 x  144"));
		    put (298, new VideoFormatParameters("MP4", "1280 x  720"));
		    put (299, new VideoFormatParameters("MP4", "1920 x 1080"));
		    put (302, new VideoFormatParameters("WEB", "1280 x  720"));
		    put (303, new VideoFormatParameters("WEB", "1920 x 1080"));
		    put (308, new VideoFormatParameters("MP4", "2560 x 1440"));
		    put (313, new VideoFormatParameters("WEB", "3840 x 2160"));
		    put (315, new VideoFormatParameters("WEB", "3840 x 2160"));
		}};
		
    /**
     * Uses the same itag keys as parametersMap and maps each one to a row-count quality.
     * getQuality returns pUndefined for any itag not listed here.
     */
    public static final SparseArray <VideoQuality> itagMap  = new SparseArray <VideoQuality> () {
		{
		    put (  0, VideoQuality.p180);
		    put (  5, VideoQuality.p240);
		    put (  6, VideoQuality.p270);
		    put ( 13, VideoQuality.p144);
		    put ( 17, VideoQuality.p144);
		    put ( 18, VideoQuality.p360);
		    put ( 22, VideoQuality.p720);
		    put ( 34, VideoQuality.p360);
		    put ( 35, VideoQuality.p480);
		    put ( 36, VideoQuality.p240);
		    put ( 37, VideoQuality.p1080);
		    put ( 38, VideoQuality.p1080);
		    put ( 43, VideoQuality.p360);
		    put ( 44, VideoQuality.p480);
		    put ( 45, VideoQuality.p720);
		    put ( 46, VideoQuality.p1080);
		    put ( 59, VideoQuality.p480);
		    put ( 78, VideoQuality.p406);
		    put ( 82, VideoQuality.p360);
		    put ( 83, VideoQuality.p480);
		    put ( 84, VideoQuality.p720);
		    put ( 85, VideoQuality.p1080);
		    put ( 92, VideoQuality.p240);
		    put ( 93, VideoQuality.p360);
		    put ( 94, VideoQuality.p480);
		    put ( 95, VideoQuality.p720);
		    put ( 96, VideoQuality.p1080);
		    put (100, VideoQuality.p360);
		    put (101, VideoQuality.p480);
		    put (102, VideoQuality.p720);
		    put (120, VideoQuality.p720);
		    put (132, VideoQuality.p240);
		    put (133, VideoQuality.p240);
		    put (134, VideoQuality.p360);
		    put (135, VideoQuality.p480);
		    put (136, VideoQuality.p720);
		    put (137, VideoQuality.p1080);
		    put (138, VideoQuality.p2160);
		    put (151, VideoQuality.p32);
		    put (160, VideoQuality.p144);
		    put (167, VideoQuality.p360);
		    put (168, VideoQuality.p480);
		    put (169, VideoQuality.p720);
		    put (170, VideoQuality.p1080);
		    put (218, VideoQuality.p480);
		    put (219, VideoQuality.p480);
		    put (242, VideoQuality.p240);
		    put (243, VideoQuality.p360);
		    put (244, VideoQuality.p480);
		    put (245, VideoQuality.p480);
		    put (245, VideoQuality.p480);
		    put (247, VideoQuality.p720);
		    put (248, VideoQuality.p1080);
		    put (264, VideoQuality.p1440);
		    put (266, VideoQuality.p2160);
		    put (271, VideoQuality.p1440);
		    put (272, VideoQuality.p2160);
		    put (278, VideoQuality.p144);
		    put (298, VideoQuality.p720);
		    put (299, VideoQuality.p1080);
		    put (302, VideoQuality.p720);
		    put (303, VideoQuality.p1080);
		    put (308, VideoQuality.p1440);
		    put (313, VideoQuality.p2160);
		    put (315, VideoQuality.p2160);
		}};

	private String mUrl = null;
	/**
	 * The default of -1 is what isValid treats as not a usable format.
	 */
	private int mItag = -1;
	private String mCipher = null;
	private String mSig = null;
	
	/**
	 * Protected, so callers get instances only through the create factories; all three strings
	 * pass through Rexep.checkedText before they are stored.
	 */
	protected VideoFormat(String url, int itag, String cipher, String sig) {
		mUrl = Rexep.checkedText(url);
		mItag = itag;
		mCipher = Rexep.checkedText(cipher);
		mSig = Rexep.checkedText(sig);
	}
	
	/**
	 * getFormats uses this to drop entries that create returned as null.
	 */
	public static boolean isValid(VideoFormat vf) {
		return vf != null && vf.getItag() >= 0; 
	}
	
	/**
	 * Accepts two entry shapes, "itag|url" or a query string such as
	 * "itag=18&url=...&type=video%2Fmp4&s=...". It returns null when no video content type is
	 * found, and also when any step throws, because every Throwable is caught below.
	 */
	public static VideoFormat create(String urlmap, String cipher) throws UnsupportedEncodingException {
		VideoFormat result = null;
		try{
		if (urlmap != null) {
			String itag = "", url = "", sig = "", sig2 = "";
			{
				Matcher matcher = Rexep.getMatcher(urlmap, "^\\d+\\|", true);
				if (matcher.find()) { // "itag|url" form
					matcher = Rexep.getMatcher(urlmap, "^(.*?)\\|(.*)$", true);
					if(matcher.find() && matcher.groupCount() >= 2) {
						itag = matcher.group(1);
						url = matcher.group(2);
					}
				} else { // query-string form
					// The query-string form is tried only when the entry begins with a lower-case
					// key followed by '='.
					String input = Rexep.match(urlmap, "^[a-z][a-z\\d_]*=", 0, false);
					if(!Rexep.isEmpty(input)) {
						sig = Rexep.match(urlmap,  "(\\bsig=)([^&]+)", 2, false);
						// The "s" value is the one that gets deciphered later. A plain "sig" value
						// is used as it stands.
						sig2 = Rexep.match(urlmap, "(\\bs=)([^&]+)", 2, false);

						itag = Rexep.match(urlmap,  "(\\bitag=)(\\d+)", 2, false);
						url = Rexep.match(urlmap,   "(\\burl=)([^&]+)", 2, false);
						// The url value arrives percent-encoded inside the entry, so it is
						// unquoted before further use.
						url = Rexep.url_unquote(url);
					}
				}
			}
			// Strips everything up to the first pipe, in case the url still carries an "itag|"
			// prefix.
			url = url.replaceAll("^.*?\\|", "");
			// Adds ratebypass=yes unless the url's sparams already names ratebypass.
			if (!Rexep.getMatcher(url, "sparams=[^?&]*ratebypass", true).find()) {
				url += "&ratebypass=yes";
			}
			
			String ct = Rexep.url_unquote(Rexep.match(urlmap, "\\btype=([^&]+)", 0, false));
			// The quality of the entry is not checked; only a "video/..." token in the type
			// decides whether a format is built.
			ct = Rexep.match(ct, "\\b(video/[-_a-z\\d]+)\\b", 0, false);
			if (!Rexep.isEmpty(ct)) { 
				// The cipher is dropped when there is no "s" value, so apply_signature will not
				// run a plain "sig" through the decipher function.
				if(Rexep.isEmpty(sig2)) {
					cipher = null;
				}
				
				// An explicit "sig" takes priority. Otherwise "s" is used, and with neither, sig
				// is null and no signature is appended.
				if(Rexep.isEmpty(sig)) {
					if(!Rexep.isEmpty(sig2)) {
						sig = sig2;
					} else {
						sig = null;
					}
				}
				
				result = create(url, itag, cipher, sig);
			}
		}
		} catch (Throwable e) {
			// NumberFormatException from a non-numeric itag ends up here too, leaving result null.
			ExHelper.processException(e);
		}
		
		return result;
	}
	
	/**
	 * Returns null unless both url and itag are non-empty. The stored signature is the one
	 * returned by apply_signature, which may be deciphered, while the cipher argument is stored
	 * unchanged.
	 */
	public static VideoFormat create(String url, String itag, String cipher, String sig) throws UnsupportedEncodingException, NumberFormatException {
		VideoFormat result = null;
		if(!Rexep.isEmpty(url) && !Rexep.isEmpty(itag)) {
			String[] data = apply_signature(url, cipher, sig);
			result = new VideoFormat(data[0], Integer.valueOf(itag), cipher, data[1]);
		}
		return result;
	}

	/**
	 * Returns {url, sig}. Only when both url and sig are non-empty is sig deciphered (if a cipher
	 * is given) and written into the url.
	 */
	protected static String[] apply_signature(String url, String cipher, String sig) {
		if (!Rexep.isEmpty(url) && !Rexep.isEmpty(sig)) {

			if (!Rexep.isEmpty(cipher)) {
				String func = Ciphers.getFunction(cipher);
				sig = Ciphers.decipher(func, sig);
			}

			// Removes any existing signature parameter so that only one remains. For example,
			// "a=1&signature=x&b=2" becomes "a=1&b=2", and then "&signature=y" is appended.
			url = url.replaceAll("signature=([^&,]*)([&]*)", "");
			url += "&signature=" + sig;
		}
		// The url is unquoted on both paths, even when no signature was applied.
		return new String[] { Rexep.url_unquote(url), sig };
	}
	
	/**
	 * Fills formats from the comma-separated src_urlmap and returns true if at least one entry
	 * parsed. When formats is non-null, src_urlmap must be non-null for the split to work.
	 */
	public static boolean getFormats(SparseArray <VideoFormat> formats, String cipher, String src_urlmap) throws UnsupportedEncodingException {
		boolean result = false;
		if (formats != null) {
			
			// Earlier contents are discarded even if nothing in the new list parses.
			formats.clear();
			
			String[] src_urlmaps = src_urlmap.split(",");
			if (src_urlmaps != null)  {
				for (String urlmap: src_urlmaps) {
					VideoFormat vf = create(urlmap, cipher);
					if(isValid(vf)) {
						// Keyed by itag, so a later entry with the same itag replaces an earlier
						// one.
						formats.put(vf.getItag(), vf);
					}
				}
			}
			
			result = formats.size() > 0;
		}
		return result;
	}
	
    /**
     * Returns null rather than an empty list when formats is null or empty. Otherwise it returns a
     * new list of the non-null values, sorted with compare.
     */
    public static List <VideoFormat> getFormatsList(SparseArray <VideoFormat> formats) {
    	List<VideoFormat> result = null;
		if (formats != null && formats.size() > 0) {
			result = new ArrayList<VideoFormat>();
			
	    	for (int i = 0; i < formats.size(); i++) {
	    		VideoFormat vf = formats.valueAt(i);
	    		if (vf != null) {
			    	result.add(vf);
	    		}
	    	}
			
		    Comparator<VideoFormat> comparator = new Comparator<VideoFormat>() {
				@Override
				public int compare(VideoFormat avf, VideoFormat bvf) {
					return VideoFormat.compare(avf, bvf);
				}
		    };
		    Collections.sort(result, comparator);
		
		}
		return result;
    }
	
    /**
     * Orders by extension, then dimension text, then itag. It returns -1 whenever either side is
     * null. For example, itag 18 ("MP4", " 480 x  360") and itag 22 ("MP4", "1280 x  720") tie on
     * extension, and 18 sorts first because its dimension text starts with a space.
     */
    public static int compare(VideoFormat avf, VideoFormat bvf) {
		int result = -1;
		if(avf != null && bvf != null) {
				
		    result = VideoFormatParameters.compare(avf.getParamers(), bvf.getParamers());
		    if(result == 0) {
		    	// Two itags with identical parameters, such as 22 and 95, are ordered by number.
		    	result = avf.getItag() - bvf.getItag();
		    }
		}
	    return result;
    }
    
	public String getUrl() {
		return mUrl;
	}

	public int getItag() {
		return mItag;
	}

	public String getCipher() {
		return mCipher;
	}

	public String getSig() {
		return mSig;
	}
	
	public VideoQuality getQuality() {
		// The lookup never returns null; unknown itags report pUndefined.
		return itagMap.get(getItag(), VideoQuality.pUndefined);
	}
	
	public VideoFormatParameters getParamers() {
		// Unknown itags get a fresh empty VideoFormatParameters, so callers always receive a
		// non-null object.
		return parametersMap.get(getItag(), new VideoFormatParameters());
	}

	@Override
	public String toString() {
		VideoFormatParameters vfp = getParamers(); 
        // For itag 18 this gives "18   MP4  480 x  360", since the itag is left-aligned in four
        // columns.
        return String.format(Locale.getDefault(), "%-4d %s", getItag(), vfp != null ? vfp.toString() : "");		
	}
	
	public String getMembers() {
        // A null url or signature prints as "undef".
        return String.format("itag=%d, url=%s, sig=%s\n", getItag(), (getUrl() != null ? getUrl() : "undef"), (getSig() != null ? getSig() : "undef"));		
	}

	public static boolean isYouTubeUrl(String url) {
		boolean result = false;
		if (url != null) {
			result |= (url.contains("www.youtube.com/"));
			result |= (url.contains("m.youtube.com/"));
		}
		return result;
	}

	public static boolean isYouTubeUrl(URL url) {
		// url must be non-null.
		return isYouTubeUrl(url.toString());
	}
	
	// Tries several URL patterns in turn to pull out the video id
	public static String extractId(String url) {
		String result = "";
    	try {
    		Matcher um = null;
    		// This first pattern has to match the whole string, and group 7 is kept only if it is
    		// exactly 11 characters. For example, ".../watch?v=abcdefghijk" yields "abcdefghijk".
    		// If the pattern matches but the group has another length, the result stays empty and
    		// no later pattern is tried.
    		um = Rexep.getMatcher(url, "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*", false);
            if(um.matches()){
                String groupIndex1 = um.group(7);
                if(groupIndex1 != null && groupIndex1.length()==11) {
                    result = groupIndex1;
                }
            } else {
            	um = Rexep.getMatcher(url, "http://(?:www\\.)?youtu(?:\\.be/|be\\.com/(?:watch\\?v=|v/|embed/|user/(?:[\\w#]+/)+))([^&#?\n]+)", true);
            	if (um.find()) {
            		result = um.group(1);
            	} else {
            		um = Rexep.getMatcher(url, ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*", false);
            		if (um.find()) { 
            			result = um.group(1);
            		} else {
            			um = Rexep.getMatcher(url, "/watch?.*v=([^&]*)", false);
            			if (um.find()) {
            				result = um.group(1);
            			} else {
            				um = Rexep.getMatcher(url, "youtube.com/v/([^&]*)", false);
            				if (um.find()) {
            					result = um.group(1);
            				}
            			}
            		}
            	}
            }    		
    	} catch (Throwable e) {
    		ExHelper.processException(e);
    	}
    	// The result is empty text when no pattern produced an id or an exception was caught.
    	return Rexep.checkedText(result);
	}

	public static String extractId(URL url) {
		// url must be non-null.
		return extractId(url.toString());
	}
}
