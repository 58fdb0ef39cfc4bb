/*
 * Packs a logcat dump and the logger's export file into one zip in app storage, then offers it
 * through an email chooser. sendDebugInfo runs the steps in a fixed order: remove old outputs,
 * write system.log from "logcat -d", get the export file from LoggerManager, zip both files, then
 * attach the archive to an ACTION_SEND intent. Both helpers log their IO errors rather than throw
 * them. So the intent is still sent when the archive is partial or empty.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talreria.core.R;
import com.talreria.core.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendDebugInfoHelper {

    private static final String TAG = "SendDebugInfoHelper";
    private static final int BUFFER_SIZE = 2048;

    static public void sendDebugInfo(final Activity activity) {

        File systemLogFile = Utils.getFile(activity, "system.log");

        // Removes a log left over from an earlier call before a new one is written.
        if (systemLogFile.exists())
            systemLogFile.delete();

        // Must run before zip, which reads this file and skips nothing on its own. The file is made
        // first, so it is there (empty) even when logcat can't run.
        exportSystemLogs(systemLogFile);

        File dbFile = LoggerManager.getInstance(activity).exportFile();

        File fOut = Utils.getFile(activity, "dfc.zip");

        // Removes the archive left by an earlier send before it is rebuilt.
        if (fOut.exists())
            fOut.delete();

        zip(fOut, systemLogFile, dbFile);

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
        // one-element array.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.send_error_info_email_address) });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.sendErrorInfoSubject());
        // The attachment is the zip, passed as a file URI, so the app that receives it reads it
        // straight from this path.
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fOut));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "data");

        Utils.disableThreadPolicy();
        // runOnUiThread posts the chooser to the UI thread, so sendDebugInfo can be called from a
        // worker thread. If it is already on the UI thread, the runnable runs at once.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivity(Intent.createChooser(sendIntent, "Send email to developer:"));
            }
        });

    }

    /**
     * Writes each file as a flat entry named by its file name. Any exception (a file that can't be
     * opened, say) stops the archive at that file and is only logged, so the caller is never told;
     * the archive is closed either way, so the entries written before it are sent.
     */
    private static void zip(File zipFile, File... files) {
        // Stays null if the output file can't be opened, because the failure happens before the
        // stream is wrapped.
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            // One buffer is reused for every file in turn.
            byte data[] = new byte[BUFFER_SIZE];

            for (File file : files) {
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    // Only the bare file name is used, so the entries have no folders. Two inputs
                    // with the same name would make putNextEntry throw, which ends the archive at
                    // that file.
                    ZipEntry entry = new ZipEntry(file.getName());
                    out.putNextEntry(entry);
                    int count;
                    // read returns -1 at end of file. For example, a 5000-byte file is copied in
                    // chunks of 2048, 2048 and 904 bytes.
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closes each input even when a write to the archive fails.
                    origin.close();
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "zip", e);
        }
        finally {
            Utils.safeClose(out);
        }
    }

    private static void exportSystemLogs(File logFile) {
        Process process = null;
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;

        try {

            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile)));

            // "-d" makes logcat dump its current buffer and exit, so the readLine loop ends.
            // Without it the process would keep streaming and the loop would block.
            process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            // readLine strips line endings, so the platform separator is added back after each
            // line.
            String separator = System.getProperty("line.separator");

            while ((line = bufferedReader.readLine()) != null) {

                bufferedWriter.write(line);
                bufferedWriter.write(separator);

            }

        } catch (IOException e) {
            Log.e(TAG, "sendDebugInfo", e);
        } finally {
            // The reader is closed first. The writer is closed next, and that close flushes
            // buffered text into the file, so no text is lost.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "sendDebugInfo", e);
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "sendDebugInfo", e);
                }
            }
        }

    }
}
