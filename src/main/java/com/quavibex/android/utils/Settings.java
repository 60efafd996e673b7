/*
 * Reads and writes the app's user settings in the shared preferences store held by
 * AppContext.prefs, which every method here uses. Each setting has a numeric key that is turned
 * into its decimal string (100 becomes "100") before the store is used. The public getters and
 * setters pass through typed private helpers, and each setter commits its change at once. Two
 * methods turn a stored choice index into a working value: a camera image size and a JPEG quality.
 */
package com.quavibex.android.utils;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.quavibex.android.scanner.AppContext;

public class Settings 
{
    /**
     * Keys 100 to 111 are distinct; changing a number changes the stored key string, so a value
     * saved under the old number is no longer read.
     */
    private short SHAREDPREF_LICENSE_CODE_KEY = 100;
    private short SHAREDPREF_SETT_DEBUG = 101;
    private short SHAREDPREF_SETT_OCRLASTTIME = 102;
    private short SHAREDPREF_SETT_LANGUAGE = 103;
    private short SHAREDPREF_DETECTION_SENSITIVITY = 104;
    private short SHAREDPREF_CAMERA_IMAGESIZE = 105;
    private short SHAREDPREF_CAMERA_FLASH = 106;
    private short SHAREDPREF_CAMERA_SYSTEM = 107;
    private short SHAREDPREF_SOUNDS = 108;
    private short SHAREDPREF_SEARCHINTEXT = 109;
    private short SHAREDPREF_PDFQUALITY = 110;
    private short SHAREDPREF_VERSION = 111;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Shared Preference common functions
    private String getString(short akey)
    {
        // Returns an empty string when the key has never been stored.
        return AppContext.prefs.getString(""+akey, "");
    }

    /**
     * Takes an already formatted key, so callers must build the string themselves, as getLanguage
     * and getVersion do.
     */
    private String getString(String akey, String defaultValue)
    {
        return AppContext.prefs.getString(akey, defaultValue);
    }

    private void setString(short akey, String avalue)
    {
        SharedPreferences.Editor editor = AppContext.prefs.edit();
        editor.putString(""+akey, avalue);
        // commit writes synchronously, so a following get sees the new value.
        editor.commit();
    }


    private int getInt(short akey)
    {
        return AppContext.prefs.getInt(""+akey, 0);
    }

    private int getInt(short akey, int defValue)
    {
        return AppContext.prefs.getInt(""+akey, defValue);
    }

    private void setInt(short akey, int avalue)
    {
        SharedPreferences.Editor editor = AppContext.prefs.edit();
        editor.putInt(""+akey, avalue);
        editor.commit();
    }

    private Long getLong(short akey)
    {
        // The primitive long from the store is boxed into a Long on return.
        return AppContext.prefs.getLong(""+akey, 0);
    }

    private Long getLong(short akey, Long defValue)
    {
        return AppContext.prefs.getLong(""+akey, defValue);
    }

    private void setLong(short akey, Long avalue)
    {
        SharedPreferences.Editor editor = AppContext.prefs.edit();
        editor.putLong(""+akey, avalue);
        editor.commit();
    }

    private boolean getBool(short akey)
    {
        return AppContext.prefs.getBoolean(""+akey, false);
    }

    private boolean getBool(short akey, boolean defValue)
    {
        return AppContext.prefs.getBoolean(""+akey, defValue);
    }

    private void setBool(short akey, boolean avalue)
    {
        SharedPreferences.Editor editor = AppContext.prefs.edit();
        editor.putBoolean(""+akey, avalue);
        editor.commit();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String getKey() { return getString(SHAREDPREF_LICENSE_CODE_KEY); }
    public void setKey(String szParam)
    {
        setString(SHAREDPREF_LICENSE_CODE_KEY, szParam);
    }

    /**
     * With nothing stored, debug reads as on.
     */
    public boolean getDebug() { return getBool(SHAREDPREF_SETT_DEBUG, true); }
    public void setDebug(boolean debug)
    {
        setBool(SHAREDPREF_SETT_DEBUG, debug);
    }

    /**
     * With nothing stored, this returns 20000 ms.
     */
    public long getOCRLastTime() { return getLong(SHAREDPREF_SETT_OCRLASTTIME, 20000L); }
    public void setOCRLastTime(long ms)
    {
        setLong(SHAREDPREF_SETT_OCRLASTTIME, ms);
    }

    /**
     * With nothing stored, the language reads as "eng".
     */
    public String getLanguage() { return getString(""+SHAREDPREF_SETT_LANGUAGE, "eng"); }
    public void setLanguage(String szParam)
    {
        setString(SHAREDPREF_SETT_LANGUAGE, szParam);
    }

    /**
     * With nothing stored, sensitivity is index 1.
     */
    public int getDetectionSensitivity() { return getInt(SHAREDPREF_DETECTION_SENSITIVITY, 1); }
    public void setDetectionSensitivity(int param)
    {
        setInt(SHAREDPREF_DETECTION_SENSITIVITY, param);
    }

    /**
     * The stored value is a choice index, not pixels; getWorkImageSize maps it to a resolution.
     */
    public int getCameraImageSize() { return getInt(SHAREDPREF_CAMERA_IMAGESIZE, 1); }
    public void setCameraImageSize(int param)
    {
        setInt(SHAREDPREF_CAMERA_IMAGESIZE, param);
    }

    // returns the real Image Size from the Size represented by the user
    public Point getWorkImageSize()
    {
        Point size;
        // With nothing stored, the index is 1, so the default result is 1280 x 960.
        int index = getCameraImageSize();
        switch (index)
        {
            case 0:
                size = new Point(640, 480);

                break;
            case 1:
                size = new Point(1280, 960);

                break;
            case 2:
                size = new Point(2560, 1920);

                break;
            // An index outside 0 to 2 falls back to the smallest size, 640 x 480.
            default:
                size = new Point(640, 480);
                break;
        }
        return size;
    }

    public boolean getCameraFlashSet() { return getBool(SHAREDPREF_CAMERA_FLASH, true); }
    public void setCameraFlashSet(boolean param)
    {
        setBool(SHAREDPREF_CAMERA_FLASH, param);
    }

    public boolean getCameraSystem() { return getBool(SHAREDPREF_CAMERA_SYSTEM, false); }
    public void setCameraSystem(boolean param)
    {
        setBool(SHAREDPREF_CAMERA_SYSTEM, param);
    }

    public boolean getUseSounds() { return getBool(SHAREDPREF_SOUNDS, false); }
    public void setUseSounds(boolean param)
    {
        setBool(SHAREDPREF_SOUNDS, param);
    }

    /**
     * A choice index, mapped to a JPEG quality by getJPGCompressionFactor.
     */
    public int getPDFQuality() { return getInt(SHAREDPREF_PDFQUALITY, 1); }
    public void setPDFQuality(int param)
    {
        setInt(SHAREDPREF_PDFQUALITY, param);
    }
    public int getJPGCompressionFactor()
    {
        // Starting at 70 makes any index outside 0 to 2 give 70, the same as index 1, not the
        // lowest value. For example, a stored 5 returns 70, while 0 returns 40 and 2 returns 90.
        int nQuality = 70;
        int nSelectedQuality = getPDFQuality();
        switch (nSelectedQuality)
        {
            case 0:
                nQuality = 40;
                break;
            case 1:
                nQuality = 70;
                break;
            case 2:
                nQuality = 90;
                break;
        }
        return nQuality;
    }

    public boolean getSearchInText() { return getBool(SHAREDPREF_SEARCHINTEXT, true); }
    public void setSearchInText(boolean param)
    {
        setBool(SHAREDPREF_SEARCHINTEXT, param);
    }

    /**
     * With nothing stored, this returns an empty string.
     */
    public String getVersion() { return getString(""+SHAREDPREF_VERSION, ""); }
    public void setVersion(String szParam)
    {
        setString(SHAREDPREF_VERSION, szParam);
    }

}
