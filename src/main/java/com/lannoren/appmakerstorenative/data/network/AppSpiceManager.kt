package com.lannoren.appmakerstorenative.data.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.request.AppRequest
import retrofit.RetrofitError
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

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
            val n = if (singleThread) 1 else 4
            executor = ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
                Thread(r, "AppSpiceManager").apply { isDaemon = true }
            }.apply { allowCoreThreadTimeOut(true) }
        }
    }

    fun shouldStop() {
        executor?.shutdown()
        executor = null
    }

    fun <T> execute(request: AppRequest<out T>, listener: BaseErrorRequestListener<in T>) {
        val ex = executor ?: throw IllegalStateException("AppSpiceManager not started")
        val api = api!!
        ex.execute {
            val deliver: () -> Unit = try {
                val result = request.loadDataFromNetwork(api)
                ({ listener.onRequestSuccess(result); listener.onRequestFinished(true) })
            } catch (e: Exception) {
                val status = (e as? RetrofitError)?.response?.status ?: 0
                val error = errorOf(e)
                ({ listener.onRequestFailure(status, error); listener.onRequestFinished(false) })
            }
            handler.post { if (executor === ex) deliver() }
        }
    }

    companion object {
        // The backend's error body, or an ErrorResponse carrying the exception's message.
        fun errorOf(e: Exception): ErrorResponse {
            val body = try {
                (e as? RetrofitError)?.getBodyAs(ErrorResponse::class.java) as ErrorResponse?
            } catch (ignored: Exception) {
                null
            }
            if (body?.error?.message != null) return body
            val json = JsonObject()
            json.add("error", JsonObject().apply { addProperty("message", e.message ?: e.toString()) })
            return Gson().fromJson(json, ErrorResponse::class.java)
        }
    }
}
