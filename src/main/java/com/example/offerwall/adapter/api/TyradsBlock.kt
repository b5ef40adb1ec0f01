package com.example.offerwall.adapter.api

/**
 * TYRADS 플랫폼 설정 정보
 *
 * Note: userId, advertisingId 등 중복 필드는 ProviderConfig 레벨에서 관리됨.
 *       이 블록은 플랫폼별 SDK 설정값만 포함.
 */
data class TyradsBlock(
    // 필수 인증 정보
    val apiKey: String,
    val apiSecret: String,

    // User-Segment 파라미터 (optional)
    val encKey: String? = null,        // enc_key
    val mediaSource: String? = null,   // media_source
    val userSegments: Map<String, String>? = null,

    // SDK 설정 (optional)
    val languageCode: String? = null   // ko, en, ja, zh 등
)
