package de.tordevo.android.app.spon.audio.database;

import kotlin.coroutines.Continuation;

import java.util.List;

public interface AudioDao {

    //********* read ***********/

    // get all audios
    Object getAllAudios(Continuation continuation);

    // returns audio entry for given id
    Object getAudioById(String id, Continuation continuation );

    // returns playlist entry for given id
    Object getPlaylistEntry(String id, Continuation continuation );

    // returns audio url for given id
    Object getAudioUrl(String id, Continuation continuation );

    // returns whether an audio with given id is inside the database
    boolean isAudioInDatabase(String id);

    Object getOutdatedAudiosIds(int maxAge, PlaybackState progressState, Continuation continuation );

    // returns audio ids of entries with defined download state
    Object getAudioIdsSlatedForDownload(DownloadState downloadState , Continuation continuation );

    Object getFailedDownloadAudioIds(DownloadState needsRestart, Continuation continuation );

    Object getNotDownloadAudioIds(DownloadState downloadState, DownloadState excludeDownloadState, Continuation continuation );


    //********* update ***********/

    // inserts audios into database
    Object insertAudios(List audios, Continuation continuation );


    // update file size for audio
    Object updateFileSize(String id, int fileSize, Continuation continuation );


    // update audio list index
    Object updateListIndex(String id, int index, Continuation continuation );

    // set download state for given audio id
    Object updateDownloadState(String id, DownloadState downloadState, Continuation continuation );

    // set progress state for given audio id
    Object updateProgressState(String id, PlaybackState progressState, Continuation continuation );

    // set progress (i.e. position) for given audio id
    Object updateProgress(String id, PlaybackState progressState, int position, Continuation continuation );


    //********* delete ***********/

    Object deleteAllAudios(Continuation continuation);

    // deletes audio entry with given id
    Object deleteAudioById(String id, Continuation continuation );

    // deletes audios
    Object deleteAudios(List audios, Continuation continuation );

    // deletes outdated entries
    Object deleteOutdatedEntries(int maxAge, PlaybackState completedState, Continuation continuation );

    public static abstract class DefaultImpls {

        public static Object getNotDownloadAudioIds$default(AudioDao $this, DownloadState downloadState, DownloadState downloadState2, Continuation continuation, int i, Object obj) {
            if( obj != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: getNotDownloadAudioIds" );
            }
            if( ( i & 1 ) != 0 ) {
                downloadState = DownloadState.NOT_DOWNLOADED ;
            }
            if( ( i & 2 ) != 0 ) {
                downloadState2 = DownloadState.ERROR ;              }
            return $this.getNotDownloadAudioIds( downloadState, downloadState2, continuation );
        }

        public static Object deleteOutdatedEntries$default(AudioDao $this, int maxAge, PlaybackState playbackState, Continuation continuation, int i, Object obj) {
            if( obj != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: deleteOutdatedEntries" );
            }
            if( ( i & 2 ) != 0 ) {
                playbackState = PlaybackState.COMPLETED ;           }
            return $this.deleteOutdatedEntries( maxAge, playbackState, continuation );
        }

        public static Object getAudioIdsSlatedForDownload$default(AudioDao $this, DownloadState downloadState, Continuation continuation, int i, Object obj) {
            if( obj != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: getAudioIdsSlatedForDownload" );
            }
            if( ( i & 1 ) != 0 ) {
                downloadState = DownloadState.IN_PROGRESS ;     }
            return $this.getAudioIdsSlatedForDownload(downloadState, continuation);
        }

        public static Object getFailedDownloadAudioIds$default(AudioDao $this, DownloadState downloadState, Continuation continuation, int i, Object obj) {
            if( obj != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: getFailedDownloadAudioIds" );
            }
            if( ( i & 1 ) != 0 ) {
                downloadState = DownloadState.ERROR ;
            }
            return $this.getFailedDownloadAudioIds(downloadState, continuation);
        }

        public static Object getOutdatedAudiosIds$default(AudioDao $this, int maxAge, PlaybackState playbackState, Continuation continuation, int i, Object obj) {
            if( obj != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: getOutdatedAudiosIds" );
            }
            if( ( i & 2 ) != 0 ) {
                playbackState = PlaybackState.COMPLETED ;
            }
            return $this.getOutdatedAudiosIds(maxAge, playbackState, continuation);
        }
    }
}
