/*
 * Persists string settings as one JSON object, written as a single serialized String to the
 * private file config.dat. The constructor loads the file once, and each put or remove rewrites
 * the whole file from this instance's copy. Two instances created at different times can therefore
 * hold different copies, and whichever writes last replaces the file.
 */
package ru.meldetro.library;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public class PreferencesStore
{
    private JSONObject settings;
    private Context context;

    public PreferencesStore(Context context)
    {
        this.context = context;

        try
        {
            ObjectInputStream inputStream = new ObjectInputStream(this.context.openFileInput("config.dat"));
            this.settings = new JSONObject((String)inputStream.readObject());

            inputStream.close();
        }
        catch (Exception ex)
        {
            // A missing file, unreadable content or invalid JSON all start with an empty settings
            // object rather than failing.
            this.settings = new JSONObject();
        }
    }

    /**
     * Returns an empty string for a missing key, so callers test length() or equals() instead of
     * checking for null.
     */
    public String getSetting(String key) {return this.settings.optString(key, "");}

    public void putSetting(String key, String value)
    {
        try
        {
            this.settings.put(key, value);

            FileOutputStream fileStream = this.context.openFileOutput("config.dat", Context.MODE_PRIVATE);
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);

            objectStream.writeObject(this.settings.toString());
            objectStream.close();
        }
        catch (Exception ex) {}
    }

    public void removeSetting(String key)
    {
        try
        {
            this.settings.remove(key);

            FileOutputStream fileStream = this.context.openFileOutput("config.dat", Context.MODE_PRIVATE);
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);

            objectStream.writeObject(this.settings.toString());
            objectStream.close();
        }
        catch (Exception ex) {}
    }
}
