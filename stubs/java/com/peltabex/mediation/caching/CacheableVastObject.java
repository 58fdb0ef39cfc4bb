// Stand-in for the peltabex SDK's cached VAST ad: its provider, the zones it targets (null for
// any zone), an expiry time, and whether it was shown.
package com.peltabex.mediation.caching;

public class CacheableVastObject {
    public final int providerId;
    public final int[] targetedZones;
    private final long expiresAt;
    private boolean consumed;

    public CacheableVastObject(int providerId, int[] targetedZones, long expiresAt) {
        this.providerId = providerId;
        this.targetedZones = targetedZones;
        this.expiresAt = expiresAt;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void consume() {
        consumed = true;
    }
}
