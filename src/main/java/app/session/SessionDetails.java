/*
 * Immutable value holding one session's identifiers, its index and its start time in microseconds,
 * with value-based equals, hashCode and toString.
 */
package app.session;

import kotlin.jvm.internal.Intrinsics;

/**
 * Data class holding the session ID, the first session's ID, the session index
 * and the session start timestamp.
 *
 * @param sessionId unique ID maintained for the current session.
 * @param firstSessionId unique ID of the first session.
 */
public final class SessionDetails {

    /**
     * Current session id
     */
    private final String sessionId;

    private final String firstSessionId;

    /**
     * Session index
     */
    private final int sessionIndex;

    /**
     * Session start timestamp in microseconds.
     */
    private final long sessionStartTimestampUs;

    /**
     * Both IDs are checked non-null here, so equals and hashCode can dereference them without
     * guards. Index and timestamp accept any value, including negatives.
     */
    public SessionDetails(String sessionId, String firstSessionId, int sessionIndex, long sessionStartTimestampUs) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(firstSessionId, "firstSessionId");
        this.sessionId = sessionId;
        this.firstSessionId = firstSessionId;
        this.sessionIndex = sessionIndex;
        this.sessionStartTimestampUs = sessionStartTimestampUs;
    }

    public final String getFirstSessionId() {
        return this.firstSessionId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final int getSessionIndex() {
        return this.sessionIndex;
    }

    public final long getSessionStartTimestampUs() {
        return this.sessionStartTimestampUs;
    }

    /**
     * Two instances are equal only when all four fields match, with the IDs compared by string
     * content.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionDetails)) {
            return false;
        }
        SessionDetails sessionDetails = (SessionDetails) other;
        if (!Intrinsics.areEqual(this.sessionId, sessionDetails.sessionId) || !Intrinsics.areEqual(this.firstSessionId, sessionDetails.firstSessionId) || this.sessionIndex != sessionDetails.sessionIndex || this.sessionStartTimestampUs != sessionDetails.sessionStartTimestampUs) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, so swapping the two IDs
        // generally changes the hash. For example, IDs hashing to 1 and 2, index 0 and timestamp 0
        // give ((1*31+2)*31+0)*31+0 = 31713.
        return (((((this.sessionId.hashCode() * 31) + this.firstSessionId.hashCode()) * 31) + this.sessionIndex) * 31) + Long.hashCode(this.sessionStartTimestampUs);
    }

    public String toString() {
        return "SessionDetails(sessionId=" + this.sessionId + ", firstSessionId=" + this.firstSessionId + ", sessionIndex=" + this.sessionIndex + ", sessionStartTimestampUs=" + this.sessionStartTimestampUs + ')';
    }
}
