package app.audio

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Runs the audio service's work on its own thread: the start intents, the notification and session actions
 * and the messages of bound clients (FloatingAudioUiHelper) arrive here as message codes.
 */
class ServiceHandler(service: AudioPlaybackService, looper: Looper) : Handler(looper) {

    private val serviceRef = WeakReference(service)

    override fun handleMessage(msg: Message) {
        val service = serviceRef.get() ?: return
        when (msg.what) {
            0, 118 -> (msg.data?.getSerializable("audioRequest") as? AudioRequest)?.let { service.initializeRequest(it) }
            101 -> service.pausePlayer(true)
            102 -> service.playPlayer(true, false)
            103 -> service.rewind15Seconds()
            104 -> service.forward30Seconds()
            105 -> service.shutdownService()
            106 -> {
                service.addClientMessenger(msg.replyTo)
                service.addControllerMessenger(msg.replyTo)
                service.removeControllerMessenger(msg.replyTo)
            }
            107 -> service.removeClientMessenger(msg.replyTo)
            108 -> service.seekToPosition(msg.arg1)
            109 -> service.onPlaybackStateNotify(-1)
            110 -> service.setPlaybackSpeed(PlaySpeed.fromValue(msg.arg1))
            111 -> service.clearTimers()
            112 -> service.refreshPlaybackSession()
            113 -> service.onTrackChanged()
            114 -> service.reloadCurrentTrack()
            115 -> service.refreshQueue()
            117 -> msg.data?.getString("audioId")?.let { service.stopAudioById(it) }
            120 -> service.updateNotificationState()
            else -> super.handleMessage(msg)
        }
    }
}
