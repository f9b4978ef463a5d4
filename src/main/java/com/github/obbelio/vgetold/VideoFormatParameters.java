/*
 * Holds a container label and dimension text for one stream format, giving display text and a sort
 * order. init turns null into empty text, so toString and compare never see null fields.
 */
package com.github.obbelio.vgetold;

public class VideoFormatParameters {

	private String mExtension = "";
	private String mDimensions = "";

	public VideoFormatParameters(){
		init("", "");
	}
	
	public VideoFormatParameters(String extension, String dimensions) {
		init(extension, dimensions);
	}
	
	public void init(String extension, String dimensions) {
		mExtension = extension == null ? "" : extension;
		mDimensions = dimensions == null ? "" : dimensions;
	}
	
	public String getExtension() {
		return mExtension;
	}


	public String getDimensions() {
		return mDimensions;
	}
	
    @Override
    public String toString() {
        return getExtension() + " " + getDimensions(); 
    }
    
    /**
     * Compares the extension first and then the dimension text, both without regard to case. It
     * returns -1 when either argument is null.
     */
    public static int compare(VideoFormatParameters avfp, VideoFormatParameters bvfp) {
    	int result = -1;
    	if (avfp != null && bvfp != null) {
        		result =  avfp.getExtension().compareToIgnoreCase(bvfp.getExtension());
    		    if (result == 0) {
    		    	result = avfp.getDimensions().compareToIgnoreCase(bvfp.getDimensions());
    		    }
    	}
    	return result;    	
    }
}
