package com.example.offerwallsdk.internal

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that retries requests failing with network errors using exponential backoff.
 * 
 * Server errors (5xx status codes) are turned into an IOException.
 */
class RetryInterceptor(
    private val maxRetries: Int = 3,
    private val initialDelayMs: Long = 1000L
) : Interceptor {

    /**
     * maxRetries counts total attempts, not extra ones. With 3, proceed is called at most three
     * times.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        var lastException: IOException? = null
        
        repeat(maxRetries) { attempt ->
            try {
                val response = chain.proceed(chain.request())
                
                // If successful, return immediately
                if (response.isSuccessful) {
                    return response
                }
                
                // Server error (5xx) - surface as an IOException
                if (response.code in 500..599) {
                    // Closing releases the connection before the response is dropped.
                    response.close()
                    // A plain IOException fails isNetworkError because its message matches neither
                    // pattern, so a 5xx is thrown at once rather than retried.
                    throw IOException("Server error: ${response.code}")
                }
                
                return response
                
            } catch (e: IOException) {
                lastException = e
                
                // Only retry on network errors, not other IO exceptions
                if (!isNetworkError(e) || attempt == maxRetries - 1) {
                    throw e
                }
                
                // Exponential backoff: use bit shifting to calculate 2^attempt
                val multiplier = 1 shl attempt // Equivalent to 2^attempt
                // With the defaults, the waits are 1000 ms after the first failure and 2000 ms
                // after the second. The third failure is rethrown.
                val waitTime = initialDelayMs * multiplier
                Log.d("RetryInterceptor", "Attempt ${attempt + 1}/$maxRetries failed, retrying in ${waitTime}ms")
                try {
                    Thread.sleep(waitTime)
                } catch (interrupted: InterruptedException) {
                    // Restores the interrupt flag so callers can still see the interruption.
                    Thread.currentThread().interrupt()
                    throw IOException("Interrupted during retry", interrupted)
                }
            }
        }
        
        // Reached only when maxRetries is not positive
        throw lastException ?: IOException("Unknown error occurred")
    }
    
    private fun isNetworkError(e: Exception): Boolean {
        // Message matching is case-sensitive, so "Connection reset" does not match.
        return e is UnknownHostException ||
               e is SocketTimeoutException ||
               e is ConnectException ||
               e is SSLHandshakeException ||
               e.message?.contains("unexpected end of stream") == true ||
               e.message?.contains("connection reset") == true
    }
}
