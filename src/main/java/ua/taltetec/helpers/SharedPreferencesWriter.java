/*
 * Writes typed values into SharedPreferences through WriterInterface using one Editor obtained at
 * construction. Puts only stage changes in that editor; nothing is stored until commit() runs
 * Editor.commit, which writes synchronously and whose success result is discarded. Without a
 * SharedPreferences every call does nothing.
 */
package ua.taltetec.helpers;

import android.content.SharedPreferences;

import java.util.List;

        public class SharedPreferencesWriter implements WriterInterface
        {
                // = Class members ========================================================
                private SharedPreferences.Editor      mEditor     = null;


                // = Public interface =====================================================
                public SharedPreferencesWriter(SharedPreferences iWriter)
                {
                        if (iWriter != null)
                        {
                                mEditor = iWriter.edit();
                        }
                }


                // = Writer methods ======================================================
                public void putBoolean(String iName, boolean iValue)
                {
                        if (mEditor != null)
                        {
                                mEditor.putBoolean(iName, iValue);
                        }
                }


                // = Writer methods =======================================================
                public void putInteger(String iName, int iValue)
                {
                        if (mEditor != null)
                        {
                                mEditor.putInt(iName, iValue);
                        }
                }


                // = Writer methods =======================================================
                public void putString(String iName, String iValue)
                {
                        if (mEditor != null)
                        {
                                mEditor.putString(iName, iValue);
                        }
                }


                // = Writer methods ======================================================
                public void putList(String iName, List<String> iList, String separator)
                {
                        // Any exception, including the NullPointerException from a null editor, is
                        // swallowed, so a failed list write is silent.
                        try
                        {
                                // A null list stores nothing and leaves any earlier value in
                                // place.
                                if (iList != null)
                                {
                                        // The list is joined into one string with the separator,
                                        // ';' when none is given, matching
                                        // SharedPreferencesReader.getList; the -1 goes to
                                        // Helpers.stringsToString as is.
                                        String  LData = Helpers.stringsToString(iList, Helpers.isEmpty(separator) ? ";" : separator, -1);
                                        mEditor.putString(iName, LData);
                                }
                        }
                        catch (Exception LExcept) {}
                }


                // = Writer methods =======================================================
                public void commit()
                {
                        if (mEditor != null)
                        {
                                // The same editor keeps working after commit, so each later call
                                // writes whatever was staged since the previous one.
                                mEditor.commit();
                        }
                }
        }
