/*
 * Applies one waterfall load result to a filler's repository and logs it under the filler's name.
 * A success is recorded as a load success. A NoFillFailure is recorded as a no-fill, and any other
 * failure as a load error. The filler is notified whatever the outcome.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.core.Either

internal class EitherResultHandler(
    private val result: Either<LoadFailure, ApiWaterfallResult>,
    private val handler: AdFiller,
    private val instanceId: String,
) {
    suspend operator fun invoke() {
        when (result) {
            is Either.Success -> {
                CacheLog.log(handler.fillerName, CacheLoadSuccessMessage(instanceId))
                handler.repository.onLoadSuccess(instanceId)
            }

            is Either.Error -> {
                val error: LoadFailure = result.error

                CacheLog.log(handler.fillerName, CacheLoadErrorMessage(instanceId, error))

                // No-fill is kept apart from other failures so the repository can count the two
                // differently.
                if (error is LoadFailure.NoFillFailure) {
                    handler.repository.onNoFill(instanceId)

                } else {
                    handler.repository.onLoadError(instanceId)
                }
            }
        }

        // Runs after every branch, so the filler is notified on success and on failure alike.
        handler.notifyLoaded()
    }
}
