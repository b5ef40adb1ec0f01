/*
 * Holds one A/B test override: an experiment's id, its name and the chosen group.
 */
package com.example.offerwallsdk

data class AbTestOverridePayload(
    val experiment_id: String,
    val experiment_name: String,
    val group: String
)
