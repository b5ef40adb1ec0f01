package com.example.offerwall.adapter.api

/**
 * 제공사별 SDK 초기화에 필요한 선택적 데이터. 필요한 블록만 채워 넘기면 된다.
 */
data class ProviderConfig(
    val provider: String,
    val placement: String,
    val xifa: String,
    val publisherUserId: String?,
    val userId: String?,
    val advertisingId: String?,
    val credentials: Map<String, Any?>,
    val tapjoy: TapjoyBlock?,
    val playtime: PlaytimeBlock?,
    val dt: DtBlock?,
    val ayet: AyetBlock?,
    val xsolla: XsollaBlock?,
    val tyrads: TyradsBlock?,  // TYRADS 블록
    val norroVia: NorroViaBlock? = null,  // norroVia 블록
)
