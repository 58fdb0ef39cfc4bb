/*
 * Immutable key made of an adapter ID and an optional zone ID. It is parsed from, or printed as,
 * "adapter" or "adapter:zone" text, and it works as a hash key through value equality.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class AdAdapterIdentifier {
    public final int adapterId;
    @Nullable
    public final Integer zoneId;

    /**
     * "12:34" gives adapter 12 and zone 34, and "12" gives zone null. Extra parts, as in "1:2:3",
     * are ignored. "12:" splits to one element, so reading the zone throws. That exception, or any
     * non-number, is rethrown wrapped in a plain Exception.
     */
    public AdAdapterIdentifier(@NonNull String identifier) throws Exception {
        try {
            if (identifier.contains(":")) {
                String[] iz = identifier.split(":");
                this.adapterId = Integer.parseInt(iz[0]);
                this.zoneId = Integer.parseInt(iz[1]);
                return;
            }
            this.adapterId = Integer.parseInt(identifier);
            this.zoneId = null;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException pe) {
            throw new Exception(pe);
        }
    }

    public AdAdapterIdentifier(int id, @Nullable Integer zone) {
        this.adapterId = id;
        this.zoneId = zone;
    }

    public AdAdapterIdentifier(int id) {
        this(id, null);
    }

    @Override
    public String toString() {
        if(this.zoneId == null) {
            return Integer.toString(adapterId);
        }
        return String.format(Locale.getDefault(), "%d:%d", adapterId, zoneId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdAdapterIdentifier that = (AdAdapterIdentifier) o;

        if (adapterId != that.adapterId) return false;
        // A null zone only equals another null zone, so (5, null) and (5, 7) are distinct keys.
        return zoneId != null ? zoneId.equals(that.zoneId) : that.zoneId == null;
    }

    @Override
    public int hashCode() {
        int result = adapterId;
        result = 31 * result + (zoneId != null ? zoneId.hashCode() : 0);
        return result;
    }
}
