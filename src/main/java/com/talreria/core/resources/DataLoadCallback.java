/*
 * Receives loaded JSON data with its downloaded file, local modification date and update flag,
 * plus inaccessible and finish signals.
 */
package com.talreria.core.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public interface DataLoadCallback {
    void onLoad(final InputStream jsonData, final File downloadedFile,
            final Date lastModifiedLocal, final boolean isUpdated);

    void inaccessible();

    void finish();
}
