/*
 * Background WorkManager job that fetches up to three lists from the streaming API and hands each
 * non-empty one to Channel.create under a fixed id and title. The requests are chained: the serial
 * list is requested only when the movie list parsed, and bookmarks only when the serial list
 * parsed and a token is stored.
 */
package ru.norlanor.vplaytv.service.channel

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result as FuelResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import media.app.core.StorageManager
import media.app.core.util.channel.Channel
import ru.norlanor.vplaytv.network.model.vPlayList

/**
 * The kept ctx is passed to every Channel.create call inside the IO block.
 */
class ChannelJobService(private val ctx: Context, params: WorkerParameters) :  CoroutineWorker(ctx, params) {

    /**
     * Returns success whenever the IO block finishes without throwing, even if every request
     * failed or came back empty; only an escaping exception yields failure.
     */
    override suspend fun doWork(): Result {
        try {

            withContext(Dispatchers.IO) {

                // Each request gets its own FuelManager whose basePath resolves the relative path;
                // the call blocks its thread, which here is an IO dispatcher thread.
                val manager1 = FuelManager()
                manager1.basePath = "http://api.streaming.example/"
                val (_, _, result1) = manager1.get("list?type=movie&year=2020-2021&sort=top")
                    .responseObject(vPlayList.Deserializer())
                // A failed request or deserialization becomes null, which skips everything below,
                // bookmarks included.
                val list1 = when (result1) {
                    is FuelResult.Success -> result1.value
                    is FuelResult.Failure -> null
                }

                if (list1 != null) {
                    // An empty list only skips its own channel; the next request still runs.
                    if (list1.channels.isNotEmpty()) {
                        Channel.create(ctx, list1.channels, "1", "Популярные фильмы")
                    }

                    val manager2 = FuelManager()
                    manager2.basePath = "http://api.streaming.example/"
                    val (_, _, result2) = manager2.get("list?type=serial&sort=update")
                        .responseObject(vPlayList.Deserializer())
                    val list2 = when (result2) {
                        is FuelResult.Success -> result2.value
                        is FuelResult.Failure -> null
                    }

                    if (list2 != null) {
                        if (list2.channels.isNotEmpty()) {
                            Channel.create(ctx, list2.channels, "2", "Последние обновления сериалов")
                        }

                        //favorites
                        val token = StorageManager.AppPrefs.getString("auth_token", "")
                        // A null, empty or blank token skips the bookmarks request.
                        if (!token.isNullOrBlank()) {

                            val manager3 = FuelManager()
                            manager3.basePath = "http://api.streaming.example/"
                            val (_, _, result3) = manager3.get("bookmarks/list?token=$token")
                                .responseObject(vPlayList.Deserializer())
                            val list = when (result3) {
                                is FuelResult.Success -> result3.value
                                is FuelResult.Failure -> null
                            }

                            if (list != null && list.channels.isNotEmpty()) {
                                Channel.create(ctx, list.channels, "0", "Закладки")
                            }
                        }
                    }
                }
            }

            return Result.success()

        } catch (ex: Exception) {
            // The exception is only logged, then control falls through to failure.
            Log.d("CH", ex.message, ex)
        }

        return Result.failure()
    }
}
