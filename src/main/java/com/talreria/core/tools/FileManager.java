/*
 * Stores and retrieves app data in the context's private file storage. It handles Java-serialized
 * objects, which are read directly or on background tasks, and parsed-object caches, which are
 * reused only if they are no older than their source. It also handles raw resource files whose
 * paths are derived from URLs. A single instance is shared through a soft reference and holds only
 * a context, so getInstance can rebuild it after the garbage collector clears it. loadResource
 * hands an already cached copy of a resource to a callback without downloading anything.
 * cacheAndLoadData writes a downloaded stream to disk and reopens it from there.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.resources.ClosableBufferedInputStream;
import com.talreria.core.resources.DataLoadCallback;
import com.talreria.core.resources.StringResourceCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;

public class FileManager {

    private static final String TAG = "FileManager";

    /**
     * Result of loadResource: resourceAccessible becomes true only after the callback has returned
     * normally, and cachedResourceInputStream is the stream opened on the cached file, which
     * loadResource leaves open.
     */
    public class LoadResourceResult {
        public boolean resourceAccessible;
        public ClosableBufferedInputStream cachedResourceInputStream;
    }

    /**
     * A soft reference, so the instance may be cleared under memory pressure; getInstance then
     * creates a new one.
     */
    private static SoftReference<FileManager> instanceRef;

    private final Context appContext;

    /**
     * Synchronized so that two threads finding the reference empty or cleared cannot each build a
     * separate instance.
     */
    public static synchronized FileManager getInstance() {
        if (instanceRef == null || instanceRef.get() == null) {
            instanceRef = new SoftReference<FileManager>(new FileManager(App.getAppContext()));
        }
        return instanceRef.get();
    }

    private FileManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Reads back one object that saveObjectInFile wrote to the private file of this name. It
     * returns null when the file is absent or when opening or deserializing throws, for example on
     * a truncated file or a changed class; the failure is only logged. It locks the instance, like
     * cacheAndLoadData, so these two never run at the same time.
     */
    public synchronized Object loadObjectFromFile(String fileName) {
        File file = appContext.getFileStreamPath(fileName);
        if (file.exists()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file), 10240));
                return in.readUnshared();
            } catch (Exception e) {
                Log.w(TAG, "Failed to load " + fileName, e);
            } finally {
                Utils.safeClose(in);
            }
        }
        return null;
    }

    /**
     * Does the same read as loadObjectFromFile on a background task built around postExecutor,
     * with doInBackground returning the object or null. It takes no lock, so it can overlap a
     * write to the same file.
     */
    public void loadObjectFromFileAsync(final String name, AsyncTasks.PostExecutor<Object> postExecutor) {
        new AsyncTasks.PostExecutorTask<Object>(postExecutor) {

            @Override
            protected Object doInBackground(Void... params) {
                File file = appContext.getFileStreamPath(name);
                if (file.exists()) {
                    ObjectInputStream in = null;
                    try {
                        in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file), 10240));
                        return in.readUnshared();
                    } catch (Exception e) {
                        // Instead of logging, the failure goes into the tag, error and message
                        // fields inherited from the task class.
                        TAG = FileManager.TAG;
                        error = e;
                        errorMsg = "Failed to load object " + name + " to file.";
                    } finally {
                        Utils.safeClose(in);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns the parsed form cached under the URL-derived name plus ".parsed", but only if that
     * file is not older than cachedResourceLastModified. For example, a cache written at 10:05 is
     * used for a resource modified at 10:00, but not for one modified at 10:06. Otherwise it
     * returns null, and inputStream is never read here. The unchecked cast means a type mismatch
     * shows up as a ClassCastException where the caller assigns the result.
     */
    public <T> T getParsedObject(String resourceUrl, InputStream inputStream,
                                 Date cachedResourceLastModified) throws Exception {
        String fileName = Utils.urlToFileName(resourceUrl) + ".parsed";
        File file_cache_pared_xml = appContext.getFileStreamPath(fileName);
        // Using !before makes equal timestamps count as fresh.
        if (file_cache_pared_xml.exists() && !(new Date(file_cache_pared_xml.lastModified())).before(cachedResourceLastModified)) {
            ObjectInputStream in_od = null;
            try {
                in_od = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file_cache_pared_xml), 10240));
                return (T)in_od.readObject();

            } catch (Throwable e) {
                Log.d(TAG, "Failed to create input stream for:" + fileName, e);
            } finally {
                Utils.safeClose(in_od);
            }
        }
        return null;
    }

    /**
     * Serializes obj into the private file named by name on a background task. MODE_PRIVATE
     * replaces any earlier contents, so a write that fails partway, for example on a
     * non-serializable field, leaves a truncated file, which loadObjectFromFile then reads as
     * null.
     */
    public void saveObjectInFile(final Object obj, final String name) {
        new AsyncTasks.VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.i(TAG, "ResultData Object Written1 " + obj.toString());
                FileOutputStream fos = null;
                ObjectOutputStream out = null;
                try {
                    fos = appContext.openFileOutput(name, Context.MODE_PRIVATE);

                    Log.i(TAG, "ResultData Object Written2 " + obj.toString());
                    out = new ObjectOutputStream(new BufferedOutputStream(fos, 10240));
                    Log.i(TAG, "ResultData Object Written3 " + obj.toString());
                    out.writeObject(obj);
                    // flush moves the 10 KB buffer into fos, and sync forces the bytes onto
                    // storage before the streams are closed.
                    out.flush();
                    fos.getFD().sync();
                } catch (Exception e) {
                    TAG = FileManager.TAG;
                    error = e;
                    errorMsg = "Failed to save object " + name + " to file.";
                } finally {
                    // Closing out also closes fos; fos is closed on its own as well for the case
                    // where the ObjectOutputStream was never created.
                    Utils.safeClose(out);
                    Utils.safeClose(fos);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Looks for a locally cached copy of resourceUrl and never downloads. URLs under the
     * configured service URL are mapped with convertUrlToFilePath; any other URL only has ? and &
     * replaced, so "a?b=1&c=2" becomes "a_b=1_c=2". If a service URL has no cached file, the
     * convertUrlToFilePathWithoutPk path is tried when it differs from the first. Exceptions,
     * including ones thrown by the callback, are logged and the partial result is returned.
     */
    public LoadResourceResult loadResource(String resourceUrl, DataLoadCallback dataLoadCallback) {
        LoadResourceResult result = new LoadResourceResult();
        result.resourceAccessible = false;
        String service_url = StringResourceCache.get(appContext, R.string.service_url);
        String filePath =
                resourceUrl.startsWith(service_url) ?
                        Utils.convertUrlToFilePath(resourceUrl) :
                        resourceUrl.replaceAll("[\\?\\&]", "_");
        File cacheTarget = Utils.cacheFileToLocalStorage(appContext, filePath);
        try {
            if (cacheTarget != null && cacheTarget.exists()) {
                result.cachedResourceInputStream = new ClosableBufferedInputStream(new FileInputStream(cacheTarget));
                dataLoadCallback.onLoad(result.cachedResourceInputStream, cacheTarget, new Date(cacheTarget.lastModified()), false);
                // Set only after onLoad returns, so a callback that throws leaves the result
                // inaccessible even though a stream was opened.
                result.resourceAccessible = true;
            } else if (resourceUrl.startsWith(service_url)) {
                String filePathPkFree = Utils.convertUrlToFilePathWithoutPk(resourceUrl);
                if (!filePathPkFree.equals(filePath)) {
                    File cacheTarget_pkfree = Utils.cacheFileToLocalStorage(appContext, filePathPkFree);
                    if (cacheTarget_pkfree != null && cacheTarget_pkfree.exists()) {
                        result.cachedResourceInputStream = new ClosableBufferedInputStream(
                                new FileInputStream(cacheTarget_pkfree));
                        dataLoadCallback.onLoad(result.cachedResourceInputStream, cacheTarget_pkfree, new Date(cacheTarget_pkfree.lastModified()), false);
                        result.resourceAccessible = true;
                    }
                }
            }
        } catch (Exception x) {
            Log.e(TAG, "unable to use precached file " + resourceUrl, x);
        }
        return result;
    }

    /**
     * Deletes the cached file of a resource on a background task, mapping the name with
     * convertUrlToFilePath. The boolean from delete is ignored, so a missing file is not reported.
     */
    public void deleteResourceFile(final String resourceName) {
        new AsyncTasks.VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String filePath = Utils.convertUrlToFilePath(resourceName);
                    File fileResource = Utils.cacheFileToLocalStorage(appContext, filePath);
                    if (fileResource != null) {
                        fileResource.delete();
                    }
                } catch (Exception e) {
                    TAG = FileManager.TAG;
                    error = e;
                    errorMsg = "Failed to delete resource file: " + resourceName;
                }
                return null;
            }
        }.execute();
    }

    /**
     * Copies the whole httpStream into the cache file for resourceName, closes both streams, and
     * returns a new buffered stream over the written file, so the caller reads the disk copy. If
     * no cache file is available, the original stream is returned unread. Copy failures propagate
     * as IOException after both streams are closed. The method is synchronized with
     * loadObjectFromFile on the instance.
     */
    public synchronized InputStream cacheAndLoadData(String resourceName, InputStream httpStream) throws IOException {
        BufferedInputStream httpInputStream = new BufferedInputStream(httpStream);
        InputStream cachedInputStream;
        File fileResource = Utils.cacheFileToLocalStorage(appContext, resourceName);
        if (fileResource != null) {
            fileResource.createNewFile();
            // FileOutputStream truncates an existing file, so an older cached copy is replaced
            // rather than appended to.
            FileOutputStream fos = new FileOutputStream(fileResource);
            try {
                Utils.copy(httpInputStream, fos);
            } finally {
                Utils.safeClose(httpInputStream);
                Utils.safeClose(fos);
            }
            cachedInputStream = new BufferedInputStream(new FileInputStream(fileResource), 10240);
        } else {
            cachedInputStream = httpStream;
        }
        return cachedInputStream;
    }
}
