package banners

import model.BannerNotification

// Blocking calls: BannerNotificationManager runs them off the main thread; BannerDaoImpl implements it.
interface BannerDao {
    // the newest stored banner, or null when none is stored
    fun getCurrent(): BannerNotification?

    fun findById(id: String): BannerNotification?

    fun insert(bannerNotification: BannerNotification)

    fun update(id: String, type: String, autoDismiss: Boolean, autoDismissSeconds: Int, text: String)

    fun deleteAll()
}
