/*
 * Holds a key and value of type String, where a null passed to the setters is stored as an empty
 * string. The getters also map null to empty, covering any null the Pair base already holds.
 */
package ua.taltetec.helpers;

public class StringsPair extends
		Pair<String, String> 
{

	public StringsPair()
	{
		super();
	}
	
	public StringsPair(String key, String value)
	{
		super(key, value);
	}
	
	public StringsPair(StringsPair src)
	{
		super(src);
	}
	
	@Override
	public String getKey() {
		return super.getKey() != null ? super.getKey() : "";
	}

	@Override
	public void setKey(String key) {
		super.setKey(key != null ? key : "");
	}

	@Override
	public String getValue() {
		return super.getValue() != null ?super.getValue() : "";
	}

	@Override
	public void setValue(String value) {		
		super.setValue(value != null ? value : "");
	}	

	
}
