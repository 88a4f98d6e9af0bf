package pt.wm.wordgrid.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileCopy {

    public static void deletePictures(Context context) {
        try {
            File dir = new File(context.getFilesDir() + "/files/");
            if (dir.exists()) {
                String[] children = dir.list();
                for (String child : children) {
                    new File(dir, child).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * URLs now downloading. An entry blocks a second download and is removed when its task ends,
     * whether it succeeded or not.
     */
    static ArrayList<String> _urls = new ArrayList<>();

    /**
     * Synchronized on the class, the same lock the download task takes to update _urls.
     */
    public static synchronized String downloadInternal(Context context, String url, final String toUser) {
        //get name
        String[] split = url.split("/");
        // Example: .../123?width=100&height=100 with toUser abc gives 123_100_100_me_abc.jpg. A
        // name without ? is used as is, and toUser doesn't affect it.
        String photoName = split[split.length - 1];
        //last parameter is size

        if (photoName.contains("?")) {
            photoName = photoName.replace("?width=", "_");
            photoName = photoName.replace("&height=", "_");
            photoName += "_me_" + toUser + ".jpg";
        }

        File file = new File(context.getFilesDir() + "/files/" + photoName);

        File internalDirectory = new File(context.getFilesDir() + "/files/");
        if (!internalDirectory.exists()) {
            internalDirectory.mkdirs();
        }

        if (file.exists()) {
            url = "file://" + file.getAbsolutePath();
            return url;
        }

        if (!_urls.contains(url) && TestConnection.test()) {
            _urls.add(url);
            final String internalPath = context.getFilesDir().getPath();
            final String finalUrl = url;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... voids) {
                    HttpURLConnection c = null;
                    try {
                        URL url = new URL(finalUrl);
                        c = (HttpURLConnection) url.openConnection();
                        c.setInstanceFollowRedirects(true);
                        c.setDoInput(true);
                        c.setConnectTimeout(10000);
                        c.connect();

                        @SuppressWarnings("deprecation")
                        StatFs statFs = new StatFs(internalPath);
                        @SuppressWarnings("deprecation")
                        double sdAvailSize = (double) statFs.getAvailableBlocks() * statFs.getBlockSize();
                        // getContentLength returns -1 when the length is unknown, so such a
                        // picture is skipped without an error, and a later call tries again.
                        int picSize = c.getContentLength();
                        //check file size before download because we dont want to fill the memory card
                        if (sdAvailSize >= picSize && picSize > 0) {
                            //save the picture
                            try (InputStream is = c.getInputStream(); FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
                                byte[] buf = new byte[4096];
                                int len;
                                while ((len = is.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                                out.flush();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A download cut short leaves no partial picture, so a later call fetches
                        // it again.
                        file.delete();
                    } finally {
                        if (c != null) {
                            c.disconnect();
                        }
                    }

                    // The URL is removed even after a failure, so a later call can retry. The
                    // list is shared with downloadInternal, which holds the class lock.
                    synchronized (FileCopy.class) {
                        _urls.remove(finalUrl);
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return url;
    }
}
