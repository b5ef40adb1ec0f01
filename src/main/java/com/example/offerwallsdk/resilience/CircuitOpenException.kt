package com.example.offerwallsdk.resilience

/**
 * Exception used when circuit is open and rejects requests
 */
class CircuitOpenException(message: String) : Exception(message)
