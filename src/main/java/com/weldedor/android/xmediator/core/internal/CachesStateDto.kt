package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

/**
 * JSON keys come from SerializedName, so renaming these properties does not change the serialized
 * form.
 */
internal data class CachesStateDto(@SerializedName("sbic") val instanceCaching: CacheStateDto?, @SerializedName("ar") val adRepository: CacheStateDto?) {

    override fun toString(): String =
        "CachesStateDTO(instanceCaching=$instanceCaching, adRepository=$adRepository)"

    internal object CachesStateDtoFactory {
        /**
         * A null report yields null, and each null cache state maps to a null field; instanceCache
         * feeds instanceCaching and adRepository feeds adRepository.
         */
        internal fun fromDto(from: CacheReport?) =
            from?.let {
                CachesStateDto(
                    toDto(from.instanceCache),
                    toDto(from.adRepository),
                )
            }

        private fun toDto(state: CacheState?) = state?.let {
            CacheStateDto(
                state.kind,
                state.instances.map { CacheInstanceDTO(it.id, it.partner, it.ecpm, it.priority) },
            )
        }
    }

}
