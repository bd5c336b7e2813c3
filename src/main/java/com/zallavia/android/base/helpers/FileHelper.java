/*
 * Stores app files under external storage when it is mounted, otherwise under the app's files
 * directory. createDBFile writes a string to a db folder, replacing any old copy.
 * downloadMedicineImage fetches an image once, scales it to 120 pixels wide and saves it as PNG in
 * a medimages folder. exportDatabase copies the app database to a timestamped file through
 * copyFile. The first two methods return the target path even when nothing was written.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

public class FileHelper {
    /**
     * Write errors are printed and swallowed, and the returned path is built from the directory
     * and name either way. The content bytes use the platform default charset.
     */
    public static String createDBFile(String content, String fileName, Context context) {
        File fileDir;
        String absPath = "";
        if ("mounted".equals(Environment.getExternalStorageState())) {
            absPath = Environment.getExternalStorageDirectory().toString() + "/db/";
        } else if (context != null) {
            absPath = context.getFilesDir() + "/db/";
        }
        File dir = new File(absPath);
        if (dir.exists()) {
            fileDir = dir;
        } else {
            dir.mkdir();
            fileDir = dir;
        }
        File file = new File(dir, fileName);
        // An existing file is deleted and a fresh File made, so the write below runs when the
        // delete succeeds.
        if (file.exists()) {
            file.delete();
            file = new File(dir, fileName);
        }
        if (!file.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(content.getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // File.toString drops the trailing slash of the directory, so this yields a path ending in
        // /db/ followed by the name.
        return fileDir + "/" + fileName;
    }

    /**
     * Works as a cache keyed by file name: if the file exists, nothing is downloaded. Network and
     * stream errors propagate to the caller. If decoding gives null, nothing is written. A failed
     * save deletes the partial file so a later call tries again.
     */
    public static String downloadMedicineImage(String fileName, String urlString, Context context) throws IOException {
        File fileDir;
        String absPath = "";
        if ("mounted".equals(Environment.getExternalStorageState())) {
            absPath = Environment.getExternalStorageDirectory().toString() + "/medimages/";
        } else if (context != null) {
            absPath = context.getFilesDir() + "/medimages/";
        }
        File dir = new File(absPath);
        if (dir.exists()) {
            fileDir = dir;
        } else {
            dir.mkdir();
            fileDir = dir;
        }
        File file = new File(dir, fileName);
        if (!file.exists()) {
            URL url = new URL(urlString);
            InputStream is = (InputStream) url.getContent();
            Drawable d;
            try {
                d = Drawable.createFromStream(is, "src");
            } finally {
                is.close();
            }
            if (d != null) {
                // The decoded drawable is cast to BitmapDrawable; any other drawable type throws
                // ClassCastException to the caller.
                Bitmap bm = ((BitmapDrawable) d).getBitmap();
                int width = 120;
                // scale to a fixed width of 120 while keeping the aspect ratio
                int height = Math.round(((float) bm.getHeight()) * 120.0F / ((float) bm.getWidth()));
                OutputStream fOut = null;
                // A 400x300 image gives round(300*120/400) = 90, so the result is 120x90. The true
                // flag turns on filtering while scaling.
                Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, true);
                file.createNewFile();
                try {
                    fOut = new FileOutputStream(file);
                    // PNG is lossless, so the encoder ignores the quality value of 100.
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    Mlog.e("downloadMedicineImage", "error saving medicine", e);
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException ignored) {
                        }
                    }
                    file.delete();
                }
            }
        }
        return fileDir + "/" + fileName;
    }

    /**
     * Copies mediapps.db to exp_<millis>.db at the external storage root and returns that file. On
     * an IOException it deletes any partial copy and returns null.
     */
    public static File exportDatabase(Context context) {
        File backupFile = null;
        try {
            String path = context.getDatabasePath("mediapps.db").getPath();
            String backupPath = Environment.getExternalStorageDirectory().toString() + "/";
            String backupDBPath = "exp_" + System.currentTimeMillis() + ".db";
            backupFile = new File(backupPath + backupDBPath);
            FileInputStream in = new FileInputStream(new File(path));
            FileOutputStream out;
            try {
                out = new FileOutputStream(backupFile);
            } catch (IOException e) {
                // The input stream is already open at this point, so it is closed before the error
                // is rethrown.
                in.close();
                throw e;
            }
            copyFile(in, out);
            Mlog.i("file helper", "database export complete. path: " + backupPath);
        } catch (IOException e) {
            Mlog.e("file helper", "exportDatabase()", e);
            if (backupFile != null) {
                backupFile.delete();
            }
            backupFile = null;
        }
        return backupFile;
    }

    /**
     * Transfers the whole input from offset 0 in one transferTo call, then closes both channels.
     * If closing the input channel throws, the nested try still closes the output channel before
     * rethrowing.
     */
    public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = in.getChannel();
            outChannel = out.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (Throwable th) {
                    if (outChannel != null) {
                        outChannel.close();
                    }
                    throw th;
                }
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
