/*
 * Holds the metadata for one cached file: id, a file string, size, ttl, serve IDs and download,
 * update and display timestamps. Constructors chain to the full one, filling missing timestamps
 * with -1 and giving an empty serve-ID set that drops nulls. Helpers drive cache decisions: the
 * file on disk is named by id, an asset counts as consumed once displayed after its last update, a
 * ttl of 0 allows deletion before display, and the comparator orders by ttl, then download time.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * This class represents the state needed to locally cache, and make an Asset available for use.
 */
public class Asset {

    @NonNull
    public final String id;
    public long ttl;
    @NonNull
    public final String file;
    public final long fileSize;
    @NonNull
    public NullProofHashSet<String> serveIds;
    public long downloadTimestamp;
    public long lastUpdateTimestamp;

    /**
     * can be null when file hasn't yet been shown to the end-user
     */
    @Nullable
    public Long lastDisplayedTimestamp;

    /**
     * Sums as long, so an empty collection gives 0 and three 1 GB files give 3,221,225,472 without
     * int overflow.
     */
    static long sumOfFileSizes(Collection<Asset> assets) {
        long size = 0;
        for (Asset asset : assets) {
            size += asset.fileSize;
        }
        return size;
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize) {
        this(id, ttl, file, fileSize, -1, -1, null);
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp,
            long lastUpdateTimestamp, @Nullable final Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp, new NullProofHashSet<String>());
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp,
          long lastUpdateTimestamp, @Nullable final Long lastDisplayedTimestamp, String... serveIds) {
        // Delegating first assigns an empty set, which is then replaced by a fresh one filled from
        // the varargs; null entries are skipped by NullProofHashSet.add and duplicates collapse.
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
        this.serveIds = new NullProofHashSet<>();
        for (String serveId : serveIds) {
            this.serveIds.add(serveId);
        }
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp,
            long lastUpdateTimestamp, @Nullable final Long lastDisplayedTimestamp, @NonNull NullProofHashSet<String> serveIds) {
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        // The set is stored by reference, so later changes to it show through this asset.
        this.serveIds = serveIds;
        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "id='" + id + '\'' +
                ", ttl=" + ttl +
                ", file='" + file + '\'' +
                ", fileSize=" + fileSize +
                ", serveIds=" + serveIds +
                ", downloadTimestamp=" + downloadTimestamp +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                ", lastDisplayedTimestamp=" + lastDisplayedTimestamp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Asset asset = (Asset)o;

        if (ttl != asset.ttl) return false;
        if (fileSize != asset.fileSize) return false;
        if (downloadTimestamp != asset.downloadTimestamp) return false;
        if (lastUpdateTimestamp != asset.lastUpdateTimestamp) return false;
        if (!id.equals(asset.id)) return false;
        if (!file.equals(asset.file)) return false;
        if (!serveIds.equals(asset.serveIds)) return false;
        // lastDisplayedTimestamp is the only nullable field, so it is compared null-safely: two
        // nulls match, null against a value does not.
        if (lastDisplayedTimestamp != null ? !lastDisplayedTimestamp.equals(asset.lastDisplayedTimestamp) : asset.lastDisplayedTimestamp != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Each long is folded to int by XORing its high and low 32 bits, keeping hashCode
        // consistent with equals over all eight fields.
        result = 31 * result + (int)(ttl ^ (ttl >>> 32));
        result = 31 * result + file.hashCode();
        result = 31 * result + (int)(fileSize ^ (fileSize >>> 32));
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + (int)(downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = 31 * result + (int)(lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
        result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
        return result;
    }

    File toFile(File folder) {
        // Named after id, not after the file field.
        return new File(folder, id);
    }

    boolean isConsumed() {
        // Requires display strictly after the last update: displayed at 500 with update at 400 is
        // consumed, both at 400 is not, and null never is.
        return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
    }

    boolean mayDeleteBeforeConsumed() {
        // Only a ttl of exactly 0 qualifies.
        return 0 == ttl;
    }

    static class NullProofHashSet<T> extends HashSet<T> {
        @Override
        public boolean add(T object) {
            // Null is rejected with false before HashSet sees it.
            return object != null && super.add(object);
        }
    }

    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        @Override
        public int compare(Asset asset1, Asset asset2) {
            // Equal assets give 0; otherwise equal ttls fall back to earlier download first, and
            // different ttls put the smaller first, e.g. ttl 10 before ttl 60.
            if (asset1.equals(asset2)) return 0;
            if (asset1.ttl == asset2.ttl) {
                return Long.compare(asset1.downloadTimestamp, asset2.downloadTimestamp);
            } else {
                return Long.compare(asset1.ttl, asset2.ttl);
            }
        }
    }
}
