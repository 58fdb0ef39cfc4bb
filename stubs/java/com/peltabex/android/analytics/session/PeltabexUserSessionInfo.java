// Stand-in for the peltabex SDK's user session record; NONE when no user is set.
package com.peltabex.android.analytics.session;

public class PeltabexUserSessionInfo {
    public static final PeltabexUserSessionInfo NONE = new PeltabexUserSessionInfo(null, 0);

    public final String userID;
    public final long sessionStartTime;

    public PeltabexUserSessionInfo(String userID, long sessionStartTime) {
        this.userID = userID;
        this.sessionStartTime = sessionStartTime;
    }
}
