/*
 * Keeps settings in two places: each setter writes both the SharedPreferences file "config" and a
 * key=value line in setting.dat in the app's files directory, while every getter reads only
 * setting.dat through readSettings. writeSettings rewrites the whole text file on each call and
 * readSettings scans it line by line. Missing keys, a missing file and read errors all come back
 * as "", which getBoolean and getInt turn into false and 0.
 */
package com.Welrolix.POS.OrderPrint;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PrefUtils {

    public static boolean getBoolean(Context context, String key) {
        // Reads the file twice, once to test for "" and once to parse; any text other than "true",
        // ignoring case, parses as false.
        if(readSettings(context,key).equals(""))
            return false;
        else
            return Boolean.parseBoolean(readSettings(context,key));
    }
    public static void setBoolean(Context context, String key, boolean value) {
        // The SharedPreferences value is applied asynchronously and never read back here, and the
        // file write's boolean result is ignored.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
        writeSettings(context,key,String.valueOf(value));
    }

    public static String getString(Context context, String key) {
        return readSettings(context,key);
    }
    public static void setString(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().
                putString(key, value).apply();
        writeSettings(context,key,value);
    }

    public static int getInt(Context context, String key) {
        // A value that is not a decimal integer, such as a Bluetooth address under the same key,
        // makes Integer.parseInt throw NumberFormatException to the caller.
        if(readSettings(context,key).equals(""))
            return 0;
        else
            return Integer.parseInt(readSettings(context,key));
    }
    public static void setInt(Context context, String key, int value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(key, value).apply();
        writeSettings(context,key,String.valueOf(value));
    }

    public static final String PREF_NAME = "config";

    public static void saveWifiAddress(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().
                putString(key, value).apply();
        writeSettings(context,key,value);
        // Toast needs a thread with a Looper, so callers must be on one such as the main thread.
        Toast.makeText(context,"Saved", Toast.LENGTH_SHORT).show();
    }
    public static String getWifiAddress(Context context, String key) {
        return readSettings(context,key);
    }

    /**
     * Replaces every line whose text before the first '=' equals key with key=value and keeps the
     * rest, appending the pair when no line matched. Example: "a=1\r\nb=2\r\n" with key a and
     * value 3 becomes "a=3\r\nb=2\r\n", and adding c=4 then appends "c=4\r\n".
     */
    public static boolean writeSettings(Context context, String key, String value) {
        File file = null;
        BufferedReader br = null;
        BufferedWriter writer = null;
        try {
            file = new File(context.getFilesDir()+ "/setting.dat");
            if (!file.exists()) {
                file.createNewFile();
            }
            br = new BufferedReader(new FileReader(file));
            String newStr = "";
            String tempstr = null;
            String line = "";
            Boolean exist = false;
            try {
                while ((line = br.readLine()) != null) {
                    tempstr = line;
                    if (tempstr.split("=")[0].equals(key)) {

                        tempstr = key + "=" + value;
                        Log.d("File writer",tempstr);
                        exist = true;
                    }
                    newStr += tempstr + "\r\n";
                }


                if (!exist) {
                    // On an empty file the first pair is written without a line break; the next
                    // rewrite reads it back as a line and adds the break.
                    if(newStr.equals("")) {
                        newStr = key + "=" + value;
                    }else {
                        newStr += key + "=" + value+"\r\n";
                    }
                }
                // FileWriter without append truncates the file, so newStr must hold every line;
                // the text reaches disk when the writer is closed in finally.
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(newStr);
            }
            catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if(br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if(writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // The buffered text did not reach the file.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the trimmed text after the first '=' of the first matching line, cut at any second
     * '=', so "url=a=b" gives "a". A line "key=" has no second part, so indexing throws and the
     * catch returns "", as it does for a missing file or key.
     */
    public static String readSettings(Context context, String key) {
        File file = null;
        BufferedReader br = null;
        String line;
        try {
            file = new File(context.getFilesDir() + "/setting.dat");
            if(file.exists()) {
                br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    if (line.split("=")[0].equals(key)) {
                        Log.d("File Reader",line.split("=")[1]);
                        return line.split("=")[1].trim();
                    }
                }
            }
        } catch (Exception e) {
            return "";
        } finally {
            try {

                if(br != null)
                br.close();
            } catch (IOException e) {
            }
        }
        return "";
    }

}
