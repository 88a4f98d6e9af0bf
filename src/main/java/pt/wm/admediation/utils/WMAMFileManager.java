/*
 * Stores the mediation JSON under a wmadmediation folder in the app's internal files directory,
 * seeding it from a bundled asset of the same name, downloading replacements over HTTP and parsing
 * it back into a JSONObject. The path helpers build the one file path the other methods use.
 * fileExists copies the asset when the file is absent and a context is given; writeJSONToFile
 * replaces the file with new text; readJSONFromFile parses it. Failures are printed and turned
 * into false, null or an early return rather than thrown.
 */
package pt.wm.admediation.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import pt.wm.wordgrid.utils.TestConnection;

public class WMAMFileManager {

    private static String jsonFileName = "wmadmediation.json";
    public static String packageName = "";


    // Get folder path
    public static String getFolderPath(Context context) {
        // The trailing slash is needed because getJSONFilePath appends the file name directly.
        return context.getFilesDir().getAbsolutePath() + "/wmadmediation/";
    }

    // Return json file path
    public static String getJSONFilePath(Context context) {
        return getFolderPath(context) + jsonFileName;
    }


    /**
     * Return true if file exists
     */
    public static boolean fileExists(Context context, String fpath) {
        File file = new File(fpath);
        // A null context, as readJSONFromFile passes, skips the asset copy and only checks the
        // disk.
        if (!file.exists() && context != null) {
            // if local file was not created, lets get json file from assets folder
            try {
                List<String> list;
                // Lists only the root of the assets folder, so the asset must sit there under the
                // exact file name.
                list = Arrays.asList(context.getAssets().list(""));
                if (list.contains(jsonFileName)) {
                    // copy file from assets folder to app storages
                    InputStream fin = context.getAssets().open(jsonFileName);
                    boolean result = writeInputStreamToFile(fin, fpath);
                    if (result) {
                        file = new File(fpath);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.exists();
    }


    /**
     * Download Json file from server and return the object
     */
    public static JSONObject downloadJSONFile(String URL) {
        HttpURLConnection mHttpUrlConnection = null;
        InputStream mInputStream = null;
        BufferedReader mBufferReader = null;
        JSONObject json = null;
        String line = "";
        StringBuilder res = new StringBuilder();
        try {
            // When TestConnection.test() returns false no request is made and null is returned.
            if (TestConnection.test()) {
                URL mUrl = new URL(URL);
                mHttpUrlConnection = (HttpURLConnection) mUrl.openConnection();
                mHttpUrlConnection.setDoInput(true);
                mHttpUrlConnection.setConnectTimeout(10000);// 10 Sec.
                mHttpUrlConnection.connect();
                mInputStream = mHttpUrlConnection.getInputStream();
                // Lines are read and rejoined with "\n", so every line of the body, including the
                // last, ends in a single newline.
                mBufferReader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"), 8);
                while ((line = mBufferReader.readLine()) != null) {
                    res.append(line).append("\n");
                }

                mInputStream.close();
                mHttpUrlConnection.disconnect();
                // A body of exactly "[]" counts as no data and yields null; any other body must
                // parse as a JSON object, or the caught exception leaves json null.
                if (!res.toString().equals("[]\n")) {
                    json = new JSONObject(res.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failed read leaves neither the stream nor the connection open.
            if (mHttpUrlConnection != null) {
                mHttpUrlConnection.disconnect();
            }
        }
        return json;
    }

    /**
     * Write the inputStream into file
     */
    private static boolean writeInputStreamToFile(InputStream fin, String fPath) {
        try {
            // Create dir
            File fdir = new File(fPath.substring(0, fPath.lastIndexOf("/")));
            fdir.mkdirs();

            // Write file
            OutputStream output = new FileOutputStream(fPath, false);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = fin.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            fin.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Save the object into local file
     */
    public static void writeJSONToFile(String fpath, String json) {
        String[] splitPath = fpath.split("/");
        // The folder is found by removing "/" plus the last path segment; e.g.
        // ".../wmadmediation/wmadmediation.json" drops "/wmadmediation.json" to leave
        // ".../wmadmediation".
        String fdir = fpath.replace("/" + splitPath[splitPath.length-1], "");
        File fFile = new File(fpath);
        File dFile = new File(fdir);
        // If the folder can't be made or the old file can't be deleted, the method returns quietly
        // and the caller cannot tell.
        if (!dFile.exists()) {
            if (!dFile.mkdirs()) {
                return;
            }
        }
        if (fFile.exists()) {
            if (!fFile.delete()) {
                return;
            }
        }
        try {
            // Written with the platform default charset, the same one readJSONFromFile reads with.
            BufferedWriter bw = new BufferedWriter(new FileWriter(fFile));
            bw.write(json);
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Get local file, and return an json object in it
     */
    public static JSONObject readJSONFromFile(String fpath) {
        JSONObject json = null;
        // Passing null means no asset copy here, so a missing file simply yields null.
        if (fileExists(null, fpath)) {
            try {
                File fFile = new File(fpath);
                FileInputStream iStream = new FileInputStream(fFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

                StringBuilder strBuilder = new StringBuilder();
                String theLine;
                while ((theLine = bReader.readLine()) != null) {
                    // The newline is put back only to keep lines apart; the JSON parser ignores
                    // it.
                    strBuilder.append(theLine);
                    strBuilder.append("\n");
                }
                bReader.close();
                String json_str = strBuilder.toString();

                iStream.close();

                json = new JSONObject(json_str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    
}
