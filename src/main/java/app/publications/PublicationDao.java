package app.publications;

import kotlin.coroutines.Continuation;

public interface PublicationDao {
    Object insertPublication(OfflinePublication offlinePublication, Continuation continuation);

    Object getAllPublications(Continuation continuation);

    Object getIdsSavedBefore(int unixSecondsNow, Continuation continuation);

    Object deleteSavedBefore(int unixSecondsNow, Continuation continuation);

    Object deleteById(String publicationId, Continuation continuation);

    void updateLastReadPosition(String publicationId, String hash, int position);
}
