/*
 * Checks the marketing cache Asset. It counts as consumed only once displayed after its last
 * update, and a TTL of 0 allows deletion before consumption. The comparator puts the shortest TTL
 * first and the older file first on a tie, and sumOfFileSizes adds up the list's sizes.
 */
package com.peltabex.android.marketing.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AssetTest {
    @Test
    public void consumedOnlyWhenDisplayedAfterTheLastUpdate() {
        Asset asset = new Asset("a", 60, "a.png", 10, 100, 150, null);
        assertFalse(asset.isConsumed());
        asset.lastDisplayedTimestamp = 150L;
        // A display at 150 is not late enough but 200 is; moving the update to 250 puts it after
        // the display and undoes consumption.
        assertFalse(asset.isConsumed());
        asset.lastDisplayedTimestamp = 200L;
        assertTrue(asset.isConsumed());
        asset.lastUpdateTimestamp = 250;
        assertFalse(asset.isConsumed());
    }

    @Test
    public void zeroTtlMayGoFirstAndShortestTtlThenOldestSortsFirst() {
        Asset keep = new Asset("keep", 300, "k", 1, 10, 10, null);
        Asset older = new Asset("older", 60, "o", 2, 10, 10, null);
        Asset newer = new Asset("newer", 60, "n", 3, 20, 20, null);
        Asset now = new Asset("now", 0, "z", 4, 30, 30, null);
        assertTrue(now.mayDeleteBeforeConsumed());
        assertFalse(older.mayDeleteBeforeConsumed());
        List<Asset> assets = Arrays.asList(keep, newer, now, older);
        assets.sort(new Asset.sortByShortestTtlOrOldestFile());
        // TTL 0 comes first, the two TTL-60 assets tie and fall back to the older file (10 before
        // 20), and TTL 300 comes last.
        assertEquals(Arrays.asList(now, older, newer, keep), assets);
        // File sizes 1, 2, 3 and 4 sum to 10.
        assertEquals(10, Asset.sumOfFileSizes(assets));
    }
}
