/*
 * At process start, sets up StorageManager's preferences first, then queues one run of
 * ChannelJobService through WorkManager.
 */
package ru.norlanor.vplaytv

import android.app.Application
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import media.app.core.StorageManager
import ru.norlanor.vplaytv.service.channel.ChannelJobService

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        StorageManager.init(this)
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(ChannelJobService::class.java))
    }
}
