/*
 * Wraps a thread pool around LannorenApi calls. start sets the api and the pool, execute queues an
 * AppRequest and posts its callbacks to the main thread, and shouldStop discards the pool. Each
 * queued task remembers the pool it ran on, so a pool that was shut down or replaced never
 * delivers a result.
 */
package com.lannoren.appmakerstorenative.data.network

import android.os.Handler
import android.os.Looper
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.request.AppRequest
import retrofit.RetrofitError
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs requests off the main thread and delivers their outcome on the main looper. Between start and
 * shouldStop only: results arriving after shouldStop are dropped (the request itself still completes).
 */
class AppSpiceManager(private val singleThread: Boolean) {
    private var api: LannorenApi? = null
    private var executor: ExecutorService? = null
    private val handler = Handler(Looper.getMainLooper())

    fun start(api: LannorenApi) {
        this.api = api
        if (executor == null) {
            // singleThread gives one worker, so requests run in the order they were submitted;
            // otherwise there are four workers. Daemon threads do not keep the process alive. A
            // second start keeps the existing pool.
            executor = Executors.newFixedThreadPool(if (singleThread) 1 else 4) { r -> Thread(r).apply { isDaemon = true } }
        }
    }

    fun shouldStop() {
        executor?.shutdown()
        executor = null
    }

    fun <T> execute(request: AppRequest<out T>, listener: BaseErrorRequestListener<in T>) {
        // Both !! throw when execute is called before start or after shouldStop.
        val ex = executor!!
        val api = api!!
        ex.execute {
            val deliver: () -> Unit = try {
                val result = request.loadDataFromNetwork(api)
                ({ listener.onRequestSuccess(result); listener.onRequestFinished(true) })
            } catch (e: Exception) {
                // The HTTP status of the response, or 0 for a non-Retrofit exception or one with
                // no response.
                val status = (e as? RetrofitError)?.response?.status ?: 0
                val error = errorOf(e)
                ({ listener.onRequestFailure(status, error); listener.onRequestFinished(false) })
            }
            handler.post { if (executor === ex) deliver() }
        }
    }

    // The backend's error body, or an ErrorResponse carrying the exception's message.
    private fun errorOf(e: Exception): ErrorResponse =
        (e as? RetrofitError)?.getBodyAs(ErrorResponse::class.java) as ErrorResponse?
            ?: ErrorResponse(ErrorResponse.Error(e.message ?: e.toString()))
}
