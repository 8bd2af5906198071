// Stand-in for androidx.work: the members this app calls; enqueue runs doWork on a daemon thread.
package androidx.work

import android.content.Context
import kotlinx.coroutines.runBlocking

class WorkerParameters

abstract class ListenableWorker {
    enum class Result {
        SUCCESS, FAILURE;

        companion object {
            fun success() = SUCCESS
            fun failure() = FAILURE
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker() {
    abstract suspend fun doWork(): Result
}

class OneTimeWorkRequest(val workerClass: Class<out CoroutineWorker>) {
    companion object {
        fun from(workerClass: Class<out CoroutineWorker>) = OneTimeWorkRequest(workerClass)
    }
}

class WorkManager(private val context: Context) {

    fun enqueue(request: OneTimeWorkRequest) {
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
        // Unlike real WorkManager, which persists and schedules the request, this runs doWork at
        // once on a new daemon thread and drops its Result.
        Thread({ runBlocking { worker.doWork() } }, "WorkManager").apply { isDaemon = true }.start()
    }

    companion object {
        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
