package com.example.offerwallsdk.resilience

/**
 * Nivel de salud del sistema.
 */
enum class HealthStatus {
    /**
     * toMap emits these names, so renaming one changes the output.
     */
    HEALTHY,    // Todo funciona correctamente
    DEGRADED,   // Funciona pero con problemas
    UNHEALTHY,  // Componente crítico falló
    UNKNOWN     // No se ha verificado
}
