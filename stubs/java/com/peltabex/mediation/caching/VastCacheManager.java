// Stand-in for the peltabex SDK's VAST media cache (an ad service: nothing is downloaded here).
// Processing a queued ad completes it at once and hands it back to the VastContentManager.
package com.peltabex.mediation.caching;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.VastContentManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class VastCacheManager {
    private final List<AdAdapterIdentifier> priorityList;
    private final LinkedHashSet<CacheableVastObject> queued = new LinkedHashSet<>();

    public VastCacheManager(List<AdAdapterIdentifier> priorityList) {
        this.priorityList = priorityList;
    }

    public Iterable<AdAdapterIdentifier> getPriorityList() {
        return priorityList;
    }

    public void onNewAdReceived(CacheableVastObject ad) {
        queued.add(ad);
    }

    public void onContentDiscarded(CacheableVastObject ad) {
        queued.remove(ad);
    }

    public void queueProcessing() {
        for (CacheableVastObject ad : new ArrayList<>(queued)) loadOnDemand(ad);
    }

    public boolean loadOnDemand(CacheableVastObject ad) {
        if (!queued.remove(ad) || ad.isExpired()) return false;
        VastContentManager.getInstance().storeCompletedCacheableVastObject(ad);
        return true;
    }
}
