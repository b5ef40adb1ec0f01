// Stand-in for the Chartboost Mediation (Helium) SDK's load error (com.chartboost.heliumsdk.domain).
package com.chartboost.heliumsdk.domain

class ChartboostMediationError(val code: String, val message: String, val cause: String, val resolution: String)

class ChartboostMediationAdException(val chartboostMediationError: ChartboostMediationError) :
    Exception(chartboostMediationError.message)
