package com.example.offerwallsdk.resilience

import com.example.offerwallsdk.OfferwallEvent

/**
 * Cola de eventos con persistencia para batch sending.
 *
 * Features:
 * - Prioridades de eventos (CRITICAL > HIGH > NORMAL)
 */
interface EventQueue {

    /**
     * Agrega un evento a la cola con prioridad.
     * @return true si se agregó exitosamente
     */
    suspend fun enqueue(event: OfferwallEvent, priority: EventPriority): Boolean

    /**
     * Obtiene un batch de eventos ordenados por prioridad y antigüedad.
     * @param batchSize máximo de eventos a obtener
     * @return lista de eventos pendientes de envío
     */
    suspend fun dequeue(batchSize: Int): List<PersistedEvent>

    /**
     * Marca eventos como enviados exitosamente (los elimina).
     */
    suspend fun markSent(ids: List<Long>): Int

    /**
     * Incrementa el contador de reintentos y actualiza el último intento.
     * @return true si el evento aún puede reintentarse, false si ya alcanzó maxRetries
     */
    suspend fun incrementRetry(id: Long, maxRetries: Int): Boolean

    /**
     * Elimina eventos que exceden el TTL.
     * @param maxAgeMs antigüedad máxima en milliseconds
     * @return cantidad de eventos eliminados
     */
    suspend fun prune(maxAgeMs: Long): Int

    /**
     * Obtiene el tamaño actual de la cola.
     */
    suspend fun getSize(): Int

    /**
     * Obtiene el tamaño de cola por prioridad.
     */
    suspend fun getSizeByPriority(): Map<EventPriority, Int>

    /**
     * Elimina todos los eventos de la cola.
     */
    suspend fun clear(): Int

    /**
     * Obtiene todos los eventos sin filtrar (para debugging).
     */
    suspend fun getAllForDebug(): List<PersistedEvent>
}
