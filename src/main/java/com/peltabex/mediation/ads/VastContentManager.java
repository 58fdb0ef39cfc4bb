/*
 * Tracks VAST ad objects in two maps keyed by provider and zone: processingAds for bodies that
 * were received, and storedAds for objects whose processing finished. onNewAdBodyReceived puts an
 * object under each targeted zone, or under a zone-less key, and hands it to the cache manager.
 * storeCompletedCacheableVastObject later moves it to stored, and consumption or removal drops it.
 * Lookups try the zone key first and fall back to the zone-less key, skipping consumed objects.
 * One instance is shared via createInstance, and vastCacheManager must be assigned before any
 * method that calls it.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastContentManager {

    public static final int NON_TARGETTED_QUEUE_NUM = 2;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stays null until createInstance runs, so getInstance returns null before that.
     */
    private static VastContentManager instance = null;
    @NonNull
    private final HashMap<AdAdapterIdentifier, CacheableVastObject> storedAds = new HashMap<>();
    @NonNull
    private final HashMap<AdAdapterIdentifier, CacheableVastObject> processingAds = new HashMap<>();
    public VastCacheManager vastCacheManager;

    public static VastContentManager createInstance() {
        if (instance == null)
            instance = new VastContentManager();
        return instance;
    }
    public static VastContentManager getInstance() {
        return instance;
    }

    private void storeProcessingCacheableVastObject(final int adapterId, @Nullable final Integer zoneId, @NonNull final CacheableVastObject cacheableVastObject) {
        this.processingAds.put(new AdAdapterIdentifier(adapterId, zoneId), cacheableVastObject);
    }

    /**
     * Moves an object from processing to stored. A zone-less object always replaces the stored
     * entry. Each object it replaced that is no longer stored is passed to onContentDiscarded after
     * both maps are updated.
     */
    public void storeCompletedCacheableVastObject(@NonNull final CacheableVastObject cacheableVastObject) {
        final CacheableVastObject oldNonTargetedObject;
        // Identity-based set, so an old object stored under several zones is collected, and
        // discarded, only once.
        final Set<CacheableVastObject> oldTargetedObjects = Collections.newSetFromMap(new IdentityHashMap<CacheableVastObject, Boolean>());
        if (cacheableVastObject.targetedZones == null) {
            AdAdapterIdentifier identifier = new AdAdapterIdentifier(cacheableVastObject.providerId, null);
            oldNonTargetedObject = this.storedAds.get(identifier);

            // The zone-less key is cleared from processing whatever object it holds, unlike the
            // targeted branch.
            this.processingAds.remove(identifier);
            this.storedAds.put(identifier, cacheableVastObject);
        } else {
            oldNonTargetedObject = null;
            for (int targetedZone : cacheableVastObject.targetedZones) {
                AdAdapterIdentifier targetedIdentifier = new AdAdapterIdentifier(cacheableVastObject.providerId, targetedZone);
                // A zone whose processing entry now points to a different object is skipped, which
                // leaves both maps unchanged for that zone.
                if (this.processingAds.get(targetedIdentifier) == cacheableVastObject) {
                    CacheableVastObject oldTargetedObject = this.storedAds.get(targetedIdentifier);
                    if (oldTargetedObject != null) {
                        oldTargetedObjects.add(oldTargetedObject);
                    }
                    this.processingAds.remove(targetedIdentifier);
                    this.storedAds.put(targetedIdentifier, cacheableVastObject);
                }
            }
        }
        if (null != oldNonTargetedObject) {
            this.vastCacheManager.onContentDiscarded(oldNonTargetedObject);
        } else {
            for (CacheableVastObject oldTargetedObject : oldTargetedObjects) {
                // An old object still stored under some other zone key is kept; only one that is
                // gone from every key is discarded.
                if (!isStillStored(oldTargetedObject)) {
                    this.vastCacheManager.onContentDiscarded(oldTargetedObject);
                }
            }
        }
    }

    private boolean isStillStored(@NonNull final CacheableVastObject cacheableVastObject) {
        for (CacheableVastObject storedObject : this.storedAds.values()) {
            if (storedObject == cacheableVastObject) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zone-less objects clear their key in both maps unconditionally. Targeted ones clear only the
     * zone keys that still map to this exact object, so a different object under the same zone
     * survives.
     */
    public void removeAdBody(@NonNull final CacheableVastObject cacheableVastObject) {
        if (cacheableVastObject.targetedZones == null) {
            AdAdapterIdentifier identifier = new AdAdapterIdentifier(cacheableVastObject.providerId, null);
            this.storedAds.remove(identifier);
            this.processingAds.remove(identifier);
        } else {
            for (int targetedZone : cacheableVastObject.targetedZones) {
                AdAdapterIdentifier targetedIdentifier = new AdAdapterIdentifier(cacheableVastObject.providerId, targetedZone);
                if (this.storedAds.get(targetedIdentifier) == cacheableVastObject) {
                    this.storedAds.remove(targetedIdentifier);
                }
                if (this.processingAds.get(targetedIdentifier) == cacheableVastObject) {
                    this.processingAds.remove(targetedIdentifier);
                }
            }
        }
    }

    /**
     * Same rules as removeAdBody, but only the processing map is touched.
     */
    public void removeProcessingAdBody(@NonNull final CacheableVastObject cacheableVastObject) {
        if (cacheableVastObject.targetedZones == null) {
            AdAdapterIdentifier identifier = new AdAdapterIdentifier(cacheableVastObject.providerId, null);
            this.processingAds.remove(identifier);
        } else {
            for (int targetedZone : cacheableVastObject.targetedZones) {
                AdAdapterIdentifier targetedIdentifier = new AdAdapterIdentifier(cacheableVastObject.providerId, targetedZone);
                if (this.processingAds.get(targetedIdentifier) == cacheableVastObject) {
                    this.processingAds.remove(targetedIdentifier);
                }
            }
        }
    }

    /**
     * The maps are updated before the cache manager is notified, so
     * getProcessingCacheableVastObject already returns this object when onNewAdReceived and
     * queueProcessing are called.
     */
    public void onNewAdBodyReceived(@NonNull final CacheableVastObject cacheableVastObject) {
        if (cacheableVastObject.targetedZones == null) {
            storeProcessingCacheableVastObject(cacheableVastObject.providerId, null, cacheableVastObject);
        } else {
            for (int targetedZone : cacheableVastObject.targetedZones) {
                storeProcessingCacheableVastObject(cacheableVastObject.providerId, targetedZone, cacheableVastObject);
            }
        }

        vastCacheManager.onNewAdReceived(cacheableVastObject);
        vastCacheManager.queueProcessing();
    }

    @Nullable
    public CacheableVastObject getStoredCacheableVastObject(int adapterId, @Nullable Integer zoneId) {
        // For adapter 5 and zone 7, this looks up (5, 7). If that is absent or consumed, it falls
        // back to (5, null), which must also be unconsumed. With a null zone only the one lookup
        // is made, and null is returned when nothing usable is found.
        CacheableVastObject cacheableVastObject = this.storedAds.get(new AdAdapterIdentifier(adapterId, zoneId));
        if (null != cacheableVastObject && cacheableVastObject.isConsumed()) {
            cacheableVastObject = null;
        }
        if (null != zoneId && null == cacheableVastObject) {
            cacheableVastObject = this.storedAds.get(new AdAdapterIdentifier(adapterId, null));
            if (null != cacheableVastObject && cacheableVastObject.isConsumed()) {
                cacheableVastObject = null;
            }
        }
        return cacheableVastObject;
    }

    @Nullable
    public CacheableVastObject getProcessingCacheableVastObject(int adapterId, @Nullable Integer zoneId) {
        // Same zone-then-zone-less fallback as the stored lookup, applied to processing objects.
        CacheableVastObject cacheableVastObject = this.processingAds.get(new AdAdapterIdentifier(adapterId, zoneId));

        if (null != cacheableVastObject && cacheableVastObject.isConsumed()) {
            cacheableVastObject = null;
        }
        if (null != zoneId && null == cacheableVastObject) {
            cacheableVastObject = this.processingAds.get(new AdAdapterIdentifier(adapterId, null));
            if (null != cacheableVastObject && cacheableVastObject.isConsumed()) {
                cacheableVastObject = null;
            }
        }
        return cacheableVastObject;
    }

    public boolean hasContent(@NonNull AdAdapterIdentifier identifier) {
        CacheableVastObject storedCacheableVastObject = getStoredCacheableVastObject(identifier.adapterId, identifier.zoneId);
        CacheableVastObject processingCacheableVastObject = getProcessingCacheableVastObject(identifier.adapterId, identifier.zoneId);

        // True when either map yields an object that is neither consumed nor expired, so an
        // expired stored object can still be covered by a live processing one.
        return (storedCacheableVastObject != null && !storedCacheableVastObject.isConsumed() && !storedCacheableVastObject.isExpired())
                || (processingCacheableVastObject != null && !processingCacheableVastObject.isConsumed() && !processingCacheableVastObject.isExpired());
    }

    public void onContentConsumed(@NonNull final CacheableVastObject cacheableVastObject) {
        // Marking the object consumed makes every lookup skip it even where a map entry survives.
        // removeAdBody then drops its entries.
        cacheableVastObject.consume();
        removeAdBody(cacheableVastObject);
    }

    public boolean requestLoad(@NonNull final CacheableVastObject cacheableVastObject) {
        return vastCacheManager.loadOnDemand(cacheableVastObject);
    }

    public HashMap<AdAdapterIdentifier, CacheableVastObject> getCurrentAds() {
        try {
            HashMap<AdAdapterIdentifier, CacheableVastObject> allAds = new HashMap<>();
            // Processing entries are added last, so for a key present in both maps the processing
            // object wins.
            allAds.putAll(this.storedAds);
            allAds.putAll(this.processingAds);

            return allAds;
        } catch (OutOfMemoryError memoryError) {
            this.processingAds.clear();
        } catch (Exception e) {
            this.processingAds.clear();
            this.storedAds.clear();
        }
        return new HashMap<>();
    }

    @NonNull
    public HashSet<AdAdapterIdentifier> getAdaptersNeedingContent() {
        HashSet<AdAdapterIdentifier> adaptersNeedingContent = new HashSet<>();
        // Collects each priority-list key for which hasContent is false. A zone key counts as
        // covered when a live zone-less object exists for its adapter.
        for (AdAdapterIdentifier identifier : vastCacheManager.getPriorityList()) {
            if (!hasContent(identifier))
                adaptersNeedingContent.add(identifier);
        }
        return adaptersNeedingContent;
    }
}
