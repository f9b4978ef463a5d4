/*
 * Mutable holder for a key and a value. The copy constructor and set copy both fields from another
 * pair, or clear both to null when given null.
 */
package ua.taltetec.helpers;

public class Pair<T1, T2> {
	private T1 mKey = null;
	private T2 mValue = null;
	
	
	public Pair() {
		setKey(null);
		setValue(null);
	}
	
	public Pair(T1 key, T2 value) {
		setKey(key);
		setValue(value);
	}

	public Pair(Pair<T1, T2> src) {
		this.set(src);
	}

	public void set(Pair<T1, T2> src) {
		if (src != null) {
			setKey(src.getKey());
			setValue(src.getValue());
		}
		else {
			setKey(null);
			setValue(null);
		}
	}

	public T1 getKey() { return(mKey); }
	public void setKey(T1 value) { mKey = value; }
	public T2 getValue() { return(mValue); }
	public void setValue(T2 value) { mValue = value; }
	
}
