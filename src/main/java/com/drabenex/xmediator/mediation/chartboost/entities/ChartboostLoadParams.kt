package com.drabenex.xmediator.mediation.chartboost.entities

import com.chartboost.sdk.Mediation
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.chartboost.utils.chartboost

/**
 * Class in charge of obtaining the parameters necessary to execute the Load of an Ad through Chartboost.
 *
 * These parameters are obtained from the configuration.
 *
 * See [ChartboostLoadParams.createFrom]
 */
data class ChartboostLoadParams(
    val adLocation: String,
    val mediation: Mediation,
) {

    companion object {

        /**
         * Mandatory key: a missing or blank value fails the load with InvalidConfiguration.
         */
        private const val PLACEMENT_KEY = "ad_location"
        /**
         * Optional key: when absent, "XMediator" is reported as the mediation name.
         */
        private const val MEDIATION_NAME_KEY = "mediation_name"

        /**
         * Create a [ChartboostLoadParams] object from a Map of Parameters obtained from the configuration.
         *
         * Here are additional parameters necessary for configuring the SDK.
         *
         * @return [AdapterLoadError.InvalidConfiguration] <br/>
         * when does not contain mandatory parameters. <br/>
         * See [ChartboostLoadParams.PLACEMENT_KEY]
         */
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, ChartboostLoadParams> {
            val placement = params[PLACEMENT_KEY]
            // Only a missing key falls back; an empty or blank mediation name is passed to
            // Chartboost as given.
            val mediationName = params[MEDIATION_NAME_KEY] ?: "XMediator"
            if (placement.isNullOrBlank()) {
                XMediatorLogger.warning(Category.chartboost) { "Invalid load params: $params" }
                return error(AdapterLoadError.InvalidConfiguration)
            }

            val chartboostMediation =
                Mediation(
                    mediationName,
                    "1.39.0",
                    "9.7.0.0"
                )

            return ChartboostLoadParams(
                adLocation = placement,
                mediation = chartboostMediation
            ).success()
        }
    }
}
