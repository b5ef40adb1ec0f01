package com.example.offerwall.debug

/**
 * Status of a dependency
 */
enum class DependencyStatus {
    /**
     * OK means the class was found.
     */
    OK,
    /**
     * MISSING means the class was not on the classpath.
     */
    MISSING,
    /**
     * UNKNOWN means some other error occurred during the lookup.
     */
    UNKNOWN
}
