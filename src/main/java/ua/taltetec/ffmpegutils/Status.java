/*
 * Mutable boolean holder that can be shared or passed to carry a flag. A null Status is read as
 * false when copying or setting.
 */
package ua.taltetec.ffmpegutils;

public class Status {

	public Status(boolean value) {
		mValue = value;
	}

	public Status() {
		this(false);
	}

	public Status(Status status) {
		this(status != null ? status.get() : false);
	}

	public boolean get() {
		return mValue;
	}
	
	public void set(boolean value) {
		mValue = value;
	}

	public void set(Status status) {
		set(status != null ? status.get() : false);
	}

	private boolean mValue = false;
};
