package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * Encapsulates the information used to orchestrate a waterfall execution.
 *
 * @property waterfall Waterfall to use for this request.
 * @property instances List of instances that can be used on the request execution.
 * @property previousResults Results of previously executed instances in the waterfall.
 * @property placementId The placement identifier to associate with the loaded ad.
 * @property adType The ad format type to request.
 * @property customProperties Publisher-provided custom targeting data.
 */
internal data class WaterfallResolveData(
    val waterfall: Waterfall,
    val instances: List<AdInstance>,
    val previousResults: PreviousResults?,
    val placementId: String,
    val adType: AdType,
    val customProperties: CustomProperties,
)
