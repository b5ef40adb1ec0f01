package com.example.offerwall.adapter.api

/**
 * 테스트 모드 런타임 변경을 지원하는 프로바이더가 구현하는 인터페이스.
 */
interface TestModeConfigurable {
    /** 런타임에 테스트 모드 상태 변경 처리. */
    fun updateTestMode(enabled: Boolean)
}
