/*
 * Retrofit endpoint that POSTs a prepared request body to v1/logs, passing the Authorization
 * header value through as given.
 */
package com.weldedor.android.xmediator.core.internal

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface LogsApi {
    @POST("v1/logs")
    suspend fun postLogs(
        @Header("Authorization") auth: String,
        @Body body: RequestBody
    ): Response<Unit>
}
