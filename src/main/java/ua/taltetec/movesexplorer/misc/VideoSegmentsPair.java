/*
 * Couples the segment a clip started from with the segment to be saved. Both references are
 * shared, not copied, and a pair is valid only when both segments pass VideoSegment.isValid.
 * create turns a list of segments into pairs whose two sides start out as the same segment.
 */
package ua.taltetec.movesexplorer.misc;

import java.util.ArrayList;
import java.util.List;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.viewutils.VideoSegment;

public class VideoSegmentsPair {
    private VideoSegment mInitialVideoSegment = null;
    private VideoSegment mSaveVideoSegment = null;

    public VideoSegmentsPair(VideoSegmentsPair src) {
        set(src);
    }

    public VideoSegmentsPair(VideoSegment initialVideoSegment, VideoSegment saveVideoSegment) {
        mInitialVideoSegment = initialVideoSegment;
        mSaveVideoSegment = saveVideoSegment;
    }

    /**
     * A null source clears both sides instead of throwing.
     */
    public void set(VideoSegmentsPair src) {
        if (src != null) {
            mInitialVideoSegment = src.getInitialVideoSegment();
            mSaveVideoSegment = src.getSaveVideoSegment();
        } else {
            mInitialVideoSegment = null;
            mSaveVideoSegment = null;
        }
    }

    /**
     * Returns null for an empty list, as judged by Helpers.isEmpty, and skips invalid segments.
     * The result may therefore be shorter than the input, or even empty.
     */
    public static List<VideoSegmentsPair> create(List<VideoSegment> aList) {
        List<VideoSegmentsPair> result = null;

        if (!Helpers.isEmpty(aList)) {
            result = new ArrayList<VideoSegmentsPair>();

            for (VideoSegment vs : aList) {
                if (VideoSegment.isValid(vs)) {
                    result.add(new VideoSegmentsPair(vs, vs));
                }
            }
        }

        return result;
    }

    public static boolean isValid(VideoSegmentsPair vsp) {
        return (vsp != null) && vsp.isValid();
    }

    public boolean isValid() {
        return VideoSegment.isValid(getInitialVideoSegment())
               && VideoSegment.isValid(getSaveVideoSegment());
    }

    public VideoSegment getInitialVideoSegment() {
        return mInitialVideoSegment;
    }

    public VideoSegment getSaveVideoSegment() {
        return mSaveVideoSegment;
    }
}
