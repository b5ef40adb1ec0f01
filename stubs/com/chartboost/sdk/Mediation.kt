// Stand-in for the Chartboost SDK's mediation descriptor (com.chartboost.sdk.Mediation): who mediates, and its versions.
package com.chartboost.sdk

class Mediation(val mediationType: String, val libraryVersion: String, val adapterVersion: String)
