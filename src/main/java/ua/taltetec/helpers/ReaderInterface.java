package ua.taltetec.helpers;

import java.util.List;

/***
 * Configuration dictionary which offers
 * unified access to the set of key-value  objects basic configuration
 *   It can be used for loading config data from any storage
 */

public interface ReaderInterface {

    /***
     * Gets value of the configuration option that represents the boolean value.
     *
     * @param iKey         Name of the option.
     * @param iDefaultValue Default boolean value.
     * @return Boolean value
     */
    public boolean getBoolean(String iKey, boolean iDefaultValue);

    /***
     * Gets value of the configuration option that represents the numeric value.
     *
     * @param iKey         Name of the option.
     * @param iDefaultValue Default numeric value.
     * @return Numeric value
     */

    public int getInteger(String iKey, int iDefaultValue);

    /***
     * Gets value of the configuration option that represents the list of text values.
     *
     * @param iKey            Name of the option.
     * @param iDefaultValue   Default list of text values.
     * @param iDelimeter Delimiter used for splitting the list.
     * @return List of Text values
     */
    public List<String> getList(String iKey,
                                List<String> iDefaultValue,
                                String iDelimeter);

    /***
     * Gets value of the configuration option that represents the simple text value.
     *
     * @param iKey         Name of the option.
     * @param iDefaultValue Default text value.
     * @return Text value
     */
    public String getString(String iKey, String iDefaultValue);

}
