/*
 * Builds a request address from a task name and key/value pairs, always adds the app's language,
 * downloads the response and parses it as a JSON object. The result is a JSONObject, or null when
 * the connection fails, the body is empty or the body is not valid JSON. If connecting fails and
 * showErrors is true, a non-cancelable alert appears on the activity's UI thread and closes itself
 * after three seconds. request blocks its calling thread on network I/O; ToolbarActivity calls it
 * from an AsyncTask's background step.
 */
package ru.meldetro.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

import ru.meldetro.meldetro.R;

public class ApiClient
{
    private Boolean showErrors;
    private Activity activity;

    /**
     * data is read in pairs, an even index as the key and the next index as its value, and only
     * the values are URL-encoded. Example: task "check" with data {"id","5"} gives
     * <base>check?id=5&lng=<encoded R.string.local>, while an empty array gives
     * <base>check?lng=<...>.
     */
    public JSONObject request(Activity activity, String task, String[] data, Boolean showErrors)
    {
        this.activity = activity;
        this.showErrors = showErrors;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The setting meldetro.server (e.g. http://127.0.0.1:8080) points the app at another server.
        String addr = System.getProperty("meldetro.server") != null ? System.getProperty("meldetro.server") + "/app/1.1/" : "https://api.fuelapp.example/app/1.1/";

        String key, value;
        Boolean params = false;

        addr += task;

        if (data.length > 0 && data.length / 2 == Math.floor(data.length / 2))
        {
            for (int i = 0; i < data.length; i += 2)
            {
                key   = data[i];
                value = data[i+1];

                if (i > 0) {addr += "&";} else {addr += "?"; params = true;}

                try {addr += key + "=" + URLEncoder.encode(value, "UTF-8");}
                catch (Exception ex) {}
            }
        }

        // params records whether a '?' was already written, so lng is joined with '&' after the
        // pairs, or opens the query with '?' when there were none.
        if (params) {addr += "&";} else {addr += "?";}

        try {addr += "lng=" + URLEncoder.encode(activity.getString(R.string.local), "UTF-8");}
        catch (Exception ex) {}

        Boolean error = false;

        try
        {
            URL url = new URL(addr);
            URLConnection connection = url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.connect();

            InputStream inputStream = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            // The body is copied in 1 KB chunks until read returns -1 at end of stream. Any
            // exception in this block sets error, including one thrown by getInputStream for an
            // HTTP error status.
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }

            inputStream.close();
        }
        catch (Exception ex) {error = true;}

        System.gc();

        if (error)
        {
            if (this.showErrors)
            {
                // The dialog is built inside runOnUiThread because request may run on a worker
                // thread. The Handler is created inside that runnable, so the 3000 ms dismissal is
                // posted to the UI thread's looper.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setTitle(R.string.alert_noc_header);
                            dialog.setMessage(R.string.alert_noc_message);
                            dialog.setCancelable(false);
                            AlertDialog alertDialog = dialog.show();

                            final TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                            textView.setTextSize(14);

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    alertDialog.dismiss();
                                }
                            }, 3000);
                        }
                        catch (Exception ex) {}
                    }
                });
            }
        }
        else
        {
            String output = "";

            try
            {
                // The body is decoded as UTF-8. An empty body, or a JSONObject parse failure,
                // falls through to the final return null.
                output = outputStream.toString("UTF-8");
                if (output.length() > 0)
                {
                    return new JSONObject(output);
                }
            }
            catch (Exception ex) {}
        }

        return null;
    }
}
