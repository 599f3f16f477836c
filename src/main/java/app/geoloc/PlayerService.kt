/*
 * Plays one audio stream from a foreground service. Each start command posts a notification and
 * moves the service into the foreground; then, if the intent carries a data URI, a MediaPlayer is
 * built for it and prepared asynchronously. The prepared listener starts playback, and the
 * completion listener resets and releases the player and leaves the foreground. A failure while
 * setting the source or preparing also leaves the foreground.
 */
package app.geoloc

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import androidx.core.app.NotificationCompat
import app.geoloc2.PendingIntentFlags
import com.norleren.gl.view.acivity.SplashScreen

class PlayerService : Service() {
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The base result is returned unchanged, so the restart policy is the Service default.
        val result = super.onStartCommand(intent, flags, startId)
        // The service enters the foreground before any audio work, even when the intent has no
        // data and nothing will play.
        showPlaybackNotification()
        intent?.data?.toString()?.let { audioUri ->
            try {
                val mediaPlayer = MediaPlayer()
                mediaPlayer.setDataSource(audioUri)
                mediaPlayer.setOnPreparedListener {
                    startPlayback(it)
                }
                mediaPlayer.setOnCompletionListener {
                    releasePlayer(mediaPlayer, this, it)
                }
                // Returns at once; playback begins only from the prepared callback above.
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                stopForeground(true)
                e.toString()
            }
        }
        return result
    }

    private fun startPlayback(player: MediaPlayer) {
        player.start()
    }

    private fun releasePlayer(mediaPlayer: MediaPlayer, service: PlayerService, completed: MediaPlayer) {
        // Reset then release frees the native player; stopForeground(true) also removes the
        // notification.
        mediaPlayer.reset()
        mediaPlayer.release()
        service.stopForeground(true)
    }

    private fun showPlaybackNotification() {
        val playbackIntent = Intent(this, SplashScreen::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent =
            PendingIntent.getActivity(this, 0, playbackIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.flags())

        val notification = NotificationCompat.Builder(this, "CHAT")
            .setContentText("Walkie-Talkie message is playing")
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notif)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The same id is passed to notify and startForeground, so the service uses the
        // notification that is already posted instead of adding a second one.
        val notificationId = 61894
        manager.notify(notificationId, notification)
        startForeground(notificationId, notification)
    }
}
