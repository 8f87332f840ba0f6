/*
 * Declares how the session ID is stored and read. Companion exposes a lookup of the implementation
 * that is registered as a component of the default Firebase app.
 */
package app.session;

import com.google.firebase.Firebase;
import com.google.firebase.FirebaseKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provides access to persisting and retrieving the sessionId.
 */
public interface SessionDatastore {
    SessionDatastoreProvider Companion = SessionDatastoreProvider.INSTANCE;

    /**
     * Persists the sessionId.
     *
     * @param sessionId the session ID to store.
     */
    void setSessionId(String sessionId);

    /**
     * Returns the persisted sessionId.
     */
    String getSessionId();

    final class SessionDatastoreProvider {
        static final SessionDatastoreProvider INSTANCE = new SessionDatastoreProvider();

        private SessionDatastoreProvider() {}

        /**
         * Resolves the component on every call instead of caching it. It fails immediately if the
         * Firebase app returns no SessionDatastore.
         */
        public final SessionDatastore getSessionDatastore() {
            Object datastore = FirebaseKt.getApp(Firebase.INSTANCE).get(SessionDatastore.class);
            Intrinsics.checkNotNullExpressionValue(datastore, "Firebase.app[SessionDatastore::class.java]");
            return (SessionDatastore) datastore;
        }
    }
}
