package com.drabenex.xmediator.mediation.applovin

/** What [ApplovinInitializer] initialises the AppLovin SDK with; [categoryLogging] is the log category of the caller. */
data class AppLovinInitParams(
    val sdkKey: String,
    val mediationName: String,
    val isTest: Boolean,
    val isVerbose: Boolean,
    val versionName: String?,
    val enableBlackScreenFixes: Boolean,
    val initializationAdUnits: Collection<String>?,
    val enableByPassInitValidation: Boolean,
    val categoryLogging: String
)
