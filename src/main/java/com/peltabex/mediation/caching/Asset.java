/*
 * Records one cached file: its identifier, time-to-live, file name and size, whether it was
 * precached, the serve IDs that use it, and its download, update, display and protection
 * timestamps. The consumed state comes from whether the last display came after the last update,
 * and a ttl of zero marks assets that may be deleted before display. The comparator orders assets
 * by ttl and then by download time, and sumOfFileSizes totals sizes over a collection.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

public class Asset {

    @NonNull
    final String id;
    /*package*/ long ttl;
    @NonNull
    final String file;
    final long fileSize;
    final boolean wasPrecached;
    @NonNull
    NullProofHashSet<String> serveIds;
    /*package-private*/ long downloadTimestamp;
    /*package-private*/ long lastUpdateTimestamp;
    @Nullable
    /*package-private*/Long lastDisplayedTimestamp;

    @Nullable
    /*package*/ Long protectUntilTime;

    public static long sumOfFileSizes(Collection<Asset> assetCollection) {
        // An empty collection sums to 0.
        long sum = 0;
        for (Asset asset : assetCollection){
            sum += asset.fileSize;
        }
        return sum;
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached) {
        // Unknown download and update times are passed as -1, with no display time and an empty
        // serve set.
        this(id, ttl, file, fileSize, wasPrecached, -1, -1, null);
    }
    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached,
          long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize, wasPrecached, downloadTimestamp, lastUpdateTimestamp,
                lastDisplayedTimestamp, new NullProofHashSet<String>());
    }
    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached,
          long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp,
          String... initialServeIds) {
        this(id, ttl, file, fileSize, wasPrecached, downloadTimestamp, lastUpdateTimestamp,
                lastDisplayedTimestamp);
        // The 8-argument constructor already assigned an empty set. It is replaced here and filled
        // from the varargs, with nulls skipped by NullProofHashSet.
        this.serveIds = new NullProofHashSet<>();
        for (String serveId : initialServeIds) {
            this.serveIds.add(serveId);
        }
    }
    public Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached,
          long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp,
          @NonNull NullProofHashSet<String> storedServes) {
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        this.wasPrecached = wasPrecached;
        // The given set is stored by reference, not copied, so later changes by the caller show up
        // in serveIds.
        this.serveIds = storedServes;
        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
        this.protectUntilTime = null;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "id='" + id + '\'' +
                ", ttl=" + ttl +
                ", file='" + file + '\'' +
                ", fileSize=" + fileSize +
                ", wasPrecached=" + wasPrecached +
                ", serveIds=" + serveIds +
                ", downloadTimestamp=" + downloadTimestamp +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                ", lastDisplayedTimestamp=" + lastDisplayedTimestamp +
                ", protectUntilTime=" + protectUntilTime +
                '}';
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (null == obj || getClass() != obj.getClass())
            return false;
        Asset other = (Asset)obj;
        // Every field except protectUntilTime takes part, and serveIds are compared as sets,
        // regardless of order.
        if (this.ttl != other.ttl)
            return false;
        if (this.fileSize != other.fileSize)
            return false;
        if (this.wasPrecached != other.wasPrecached)
            return false;
        if (this.downloadTimestamp != other.downloadTimestamp)
            return false;
        if (this.lastUpdateTimestamp != other.lastUpdateTimestamp)
            return false;
        if (!this.id.equals(other.id))
            return false;
        if (!this.file.equals(other.file))
            return false;
        if (!this.serveIds.equals(other.serveIds))
            return false;

        return lastDisplayedTimestamp != null ? lastDisplayedTimestamp.equals(other.lastDisplayedTimestamp) : other.lastDisplayedTimestamp == null;
    }
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (int) (ttl ^ (ttl >>> 32));
        result = 31 * result + file.hashCode();
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + (wasPrecached ? 1 : 0);
        result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
        result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
        return result;
    }

    public void setProtectUntilTime(@Nullable Long shouldDeleteBefore) {
        this.protectUntilTime = shouldDeleteBefore;
    }

    public File toFile(File targetDirectory) {
        // The path comes from id, not from the file field.
        return new File(targetDirectory, id);
    }

    public boolean isConsumed() {
        // With lastUpdateTimestamp 1000, a display at 1200 counts as consumed. A display at 900
        // does not, because the asset was updated after it, and a null display time is never
        // consumed.
        return null != lastDisplayedTimestamp
                && lastDisplayedTimestamp > lastUpdateTimestamp;
    }
    public boolean mayDeleteBeforeConsumed() {
        return this.ttl == 0;
    }

    public static class NullProofHashSet<T> extends HashSet<T> {
        @Override
        public boolean add(T element) {
            // Returns false for null without touching the set.
            return (null != element) && super.add(element);
        }
    }

    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        @Override
        public int compare(Asset lhs, Asset rhs) {
            // Equal assets give 0. With the same ttl, the earlier download comes first (100 before
            // 200); otherwise the shorter ttl comes first (60 before 300).
            if (lhs.equals(rhs)) {
                return 0;
            } else if (lhs.ttl == rhs.ttl) {
                return Long.compare(lhs.downloadTimestamp, rhs.downloadTimestamp);
            } else {
                return Long.compare(lhs.ttl, rhs.ttl);
            }
        }
    }
}
