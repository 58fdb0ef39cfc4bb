/*
 * Drives the process-wide VastContentManager through storing, replacing, consuming and removing
 * CacheableVastObjects keyed by adapter id and optional zone ids. It uses a VastCacheManager
 * subclass that records every discarded object. A zoned object wins for its zone while an
 * adapter-wide one answers a null zone, and a replaced object is discarded only if no other key
 * still holds it. Objects expired on arrival are held as processing and mark their adapter as
 * needing content.
 */
package com.peltabex.mediation.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class VastContentManagerTest {
    @Test
    public void storesReplacesAndRemovesContentPerAdapterAndZone() {
        final List<CacheableVastObject> discarded = new ArrayList<>();
        AdAdapterIdentifier any5 = new AdAdapterIdentifier(5), zone51 = new AdAdapterIdentifier(5, 1), any6 = new AdAdapterIdentifier(6);
        VastContentManager manager = VastContentManager.createInstance();
        manager.vastCacheManager = new VastCacheManager(Arrays.asList(any5, zone51, any6)) {
            @Override
            public void onContentDiscarded(CacheableVastObject ad) {
                discarded.add(ad);
                super.onContentDiscarded(ad);
            }
        };
        // Expiry is a millisecond time a minute ahead, so these objects stay valid through the
        // test, unlike the one built with 0 below.
        long later = System.currentTimeMillis() + 60_000;

        CacheableVastObject first = new CacheableVastObject(5, null, later);
        manager.onNewAdBodyReceived(first);
        // With no zone-specific object, the adapter-wide one (zones null) answers a lookup for any
        // zone of adapter 5.
        assertSame(first, manager.getStoredCacheableVastObject(5, 1));
        CacheableVastObject zoned = new CacheableVastObject(5, new int[]{1}, later);
        manager.onNewAdBodyReceived(zoned);
        assertSame(zoned, manager.getStoredCacheableVastObject(5, 1));
        assertSame(first, manager.getStoredCacheableVastObject(5, null));

        CacheableVastObject second = new CacheableVastObject(5, null, later), zonedAgain = new CacheableVastObject(5, new int[]{1}, later);
        manager.onNewAdBodyReceived(second);
        manager.onNewAdBodyReceived(zonedAgain);
        // Each replacement discards the object it displaced, in arrival order: first when second
        // arrives, zoned when zonedAgain arrives.
        assertEquals(Arrays.asList(first, zoned), discarded);
        assertSame(second, manager.getStoredCacheableVastObject(5, null));

        CacheableVastObject expired = new CacheableVastObject(6, null, 0);
        manager.onNewAdBodyReceived(expired);
        // Built with expiry 0, it is found among processing objects rather than stored ones, and
        // only adapter 6 is reported as needing content, since 5 and zone 1 of 5 are served.
        assertSame(expired, manager.getProcessingCacheableVastObject(6, null));
        assertEquals(new HashSet<>(Arrays.asList(any6)), manager.getAdaptersNeedingContent());

        manager.onContentConsumed(zonedAgain);
        // Consuming the zoned object clears zone 1, so the lookup falls back to the adapter-wide
        // object again.
        assertSame(second, manager.getStoredCacheableVastObject(5, 1));
        manager.removeAdBody(second);
        manager.removeAdBody(expired);
        assertNull(manager.getStoredCacheableVastObject(5, 1));
        assertFalse(manager.hasContent(zone51));
        // Every object is now consumed or removed, so zone 1 of adapter 5 has no content and no
        // ads are left.
        assertEquals(0, manager.getCurrentAds().size());
    }

    @Test
    public void anObjectReplacedInOneZoneButStillStoredInAnotherIsNotDiscarded() {
        final List<CacheableVastObject> discarded = new ArrayList<>();
        VastContentManager manager = VastContentManager.createInstance();
        manager.vastCacheManager = new VastCacheManager(Arrays.asList(new AdAdapterIdentifier(7, 1), new AdAdapterIdentifier(7, 2))) {
            @Override
            public void onContentDiscarded(CacheableVastObject ad) {
                discarded.add(ad);
                super.onContentDiscarded(ad);
            }
        };
        long later = System.currentTimeMillis() + 60_000;

        CacheableVastObject both = new CacheableVastObject(7, new int[]{1, 2}, later), zone1 = new CacheableVastObject(7, new int[]{1}, later);
        manager.onNewAdBodyReceived(both);
        manager.onNewAdBodyReceived(zone1);
        // both still serves zone 2 after zone1 takes zone 1, so it is not discarded.
        assertEquals(new ArrayList<>(), discarded);
        assertSame(zone1, manager.getStoredCacheableVastObject(7, 1));
        assertSame(both, manager.getStoredCacheableVastObject(7, 2));
        // the manager is one per process: the next test finds it empty
        manager.removeAdBody(zone1);
        manager.removeAdBody(both);
    }
}
