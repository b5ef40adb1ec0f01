package com.example.offerwall.adapter.api

/**
 * 어댑터가 호출하는 콜백 타입.
 */
interface ProviderListener {
    /**
     * Implementers must override every callback except onRewarded, which defaults to doing
     * nothing.
     */
    fun onInitialized()
    fun onInitializationFailed(reason: String)
    fun onAvailabilityChanged(available: Boolean)
    fun onShow()
    fun onShowFailed(reason: String)
    fun onClose()

    /**
     * Provider의 리워드 호출 시 호출됩니다.
     *
     * @param provider 리워드를 전달한 provider 이름
     * @param currencyName 리워드 통화명
     * @param amount 리워드 수량
     */
    fun onRewarded(provider: String, currencyName: String, amount: Int) {
        // 기본 구현: 아무것도 하지 않음
    }
}
