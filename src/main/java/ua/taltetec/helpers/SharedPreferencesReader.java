/*
 * Reads typed values from an Android SharedPreferences through ReaderInterface, passing each
 * call's default through when no value is stored. Lists come back from one delimited string, the
 * form SharedPreferencesWriter.putList stores, with the same ';' fallback separator.
 */
package ua.taltetec.helpers;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

        public class SharedPreferencesReader implements ReaderInterface
        {
                // = Class members ========================================================
                private SharedPreferences   mReader    = null;


                // = Public interface =====================================================
                public SharedPreferencesReader(SharedPreferences iReader)
                {
                        // With a null SharedPreferences the three simple getters return their
                        // defaults.
                        mReader     = iReader;
                }


                // = Public methods =======================================================
                public boolean getBoolean(String iName, boolean iDefaultValue)
                {
                        return mReader != null ? mReader.getBoolean(iName, iDefaultValue) : iDefaultValue;
                }


                // = Public methods =======================================================
                public int getInteger(String iName, int iDefaultValue)
                {
                        return mReader != null ? mReader.getInt(iName, iDefaultValue) : iDefaultValue;
                }


                // = Public methods =======================================================
                public String getString(String iName, String iDefaultValue)
                {
                        return mReader != null ? mReader.getString(iName, iDefaultValue) : iDefaultValue;
                }


                // = Public methods =======================================================
                public List<String> getList(String iName, List<String> iDefaultValue, String separator)
                {
                        // Splits the stored string by the separator, or ';' when Helpers.isEmpty
                        // reports it empty. A missing key, a false result from
                        // Helpers.stringToStrings or any exception, including the
                        // NullPointerException from a null mReader, returns iDefaultValue itself,
                        // not a copy.
                        List<String>        LList = iDefaultValue;
                        try
                        {
                                String  LData = mReader.getString(iName, null);
                                if (LData != null)
                                {
                                        LList = new ArrayList<>();
                                        if (!Helpers.stringToStrings(LData, Helpers.isEmpty(separator) ? ";" : separator, LList))
                                        {
                                                LList = iDefaultValue;
                                        }
                                }
                        }
                        catch (Exception LExcept)
                        {
                                // Catching Exception also covers SharedPreferences.getString
                                // throwing ClassCastException when the key holds a non-string
                                // value.
                                LList = iDefaultValue;
                        }

                        return LList;
                }
        }
