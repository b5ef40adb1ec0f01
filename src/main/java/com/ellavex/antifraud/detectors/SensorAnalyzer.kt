/*
 * Collects accelerometer and gyroscope readings from SensorManager callbacks into two rolling
 * buffers and derives statistics from them that flag sensor data as possibly synthetic. start
 * registers this listener for the sensors named in the config, and onSensorChanged appends samples
 * and publishes the accelerometer's deviation from gravity through motionLevel. analyze reads both
 * buffers and returns variances of sample magnitudes, a correlation score and, if enabled, a
 * spoofing verdict as a SensorAnalysisResult. Sensor selection is read only in start, so
 * updateConfig should run before it. Iterating a CopyOnWriteArrayList works on a snapshot, so
 * analyze can read the buffers while callbacks append to them.
 */
package com.ellavex.antifraud.detectors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.ellavex.antifraud.model.SensorAnalysisResult
import com.ellavex.antifraud.model.SensorValidationConfig
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Analyzer for device motion sensors (accelerometer and gyroscope).
 */
class SensorAnalyzer(private val context: Context) : SensorEventListener {

    companion object {
        private const val TAG = "SensorAnalyzer"
        /**
         * Each buffer keeps only samples newer than SAMPLE_WINDOW_MS before its newest sample, and
         * never more than MAX_SAMPLES.
         */
        private const val MAX_SAMPLES = 50
        private const val SAMPLE_WINDOW_MS = 500L
        private const val MIN_SAMPLES_FOR_ANALYSIS = 5
        /**
         * Serves both as the resting baseline for motionLevel and as an exact value in the
         * perfect-values check.
         */
        private const val GRAVITY = 9.81f
    }

    // Sensors
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null when the device lacks the sensor, so start and analyze test it before use.
     */
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    // Data buffers
    private val accelSamples = CopyOnWriteArrayList<SensorSample>()
    private val gyroSamples = CopyOnWriteArrayList<SensorSample>()

    // Current readings
    private var currentAccel = floatArrayOf(0f, 0f, 0f)
    /**
     * Both readings stay all zeros until the first event of that type arrives.
     */
    private var currentGyro = floatArrayOf(0f, 0f, 0f)

    // Configuration
    private var config = SensorValidationConfig()
    /**
     * Keeps start and stop from registering or unregistering twice; start sets it true even when
     * neither sensor was registered.
     */
    private var isListening = false

    // Motion detection
    private val _motionLevel = MutableStateFlow(0f)
    val motionLevel: StateFlow<Float> = _motionLevel.asStateFlow()

    data class SensorSample(
        val timestamp: Long,
        val x: Float,
        val y: Float,
        val z: Float
    ) {
        val magnitude: Float
            get() = sqrt(x * x + y * y + z * z)
    }

    /**
     * Update configuration.
     */
    fun updateConfig(newConfig: SensorValidationConfig) {
        // Thresholds and the spoofing switch apply on the next analyze, but a running listener
        // keeps its sensors until stop and start are called.
        config = newConfig
        Log.d(TAG, "Config updated: enabled=${newConfig.enabled}, spoofing=${config.spoofingDetection}")
    }

    /**
     * Start listening to sensor data.
     */
    fun start() {
        if (isListening) return

        // A sensor is used only if the hardware exists and config.sensors holds exactly this
        // lowercase name.
        val hasAccel = accelerometer != null && config.sensors.contains("accelerometer")
        val hasGyro = gyroscope != null && config.sensors.contains("gyroscope")

        if (hasAccel) {
            sensorManager.registerListener(
                this,
                accelerometer!!,
                SensorManager.SENSOR_DELAY_UI
            )
        }

        if (hasGyro) {
            sensorManager.registerListener(
                this,
                gyroscope!!,
                SensorManager.SENSOR_DELAY_UI
            )
        }

        isListening = true
        Log.d(TAG, "Started sensor listening: accel=$hasAccel, gyro=$hasGyro")
    }

    /**
     * Stop listening.
     */
    fun stop() {
        if (!isListening) return

        // A single call drops every sensor registered for this listener.
        sensorManager.unregisterListener(this)
        isListening = false
        Log.d(TAG, "Stopped sensor listening")
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Wall-clock milliseconds are used here, not event.timestamp, so the window compares in
        // the same unit as SAMPLE_WINDOW_MS.
        val timestamp = System.currentTimeMillis()

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // The values are copied so that later changes to event.values cannot alter the
                // stored reading.
                currentAccel = event.values.copyOf()
                recordSample(accelSamples, timestamp, event.values)

                // Update motion level
                val magnitude = sqrt(
                    currentAccel[0] * currentAccel[0] +
                    currentAccel[1] * currentAccel[1] +
                    currentAccel[2] * currentAccel[2]
                )
                // Deviation from gravity
                val deviation = abs(magnitude - GRAVITY)
                // For example, (0, 0, 9.81) gives 0, while (3, 4, 0) has magnitude 5 and gives
                // 4.81.
                _motionLevel.value = deviation
            }
            Sensor.TYPE_GYROSCOPE -> {
                currentGyro = event.values.copyOf()
                recordSample(gyroSamples, timestamp, event.values)
            }
        }
    }

    /**
     * Accuracy changes are only logged and do not affect any analysis.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        Log.d(TAG, "Sensor accuracy changed: ${sensor.name} -> $accuracy")
    }

    /**
     * Record a sample to the buffer.
     */
    private fun recordSample(
        buffer: MutableList<SensorSample>,
        timestamp: Long,
        values: FloatArray
    ) {
        // Only the first three axis values are read.
        val sample = SensorSample(timestamp, values[0], values[1], values[2])

        buffer.add(sample)

        // Remove old samples
        val cutoff = timestamp - SAMPLE_WINDOW_MS
        // For example, if the newest sample is at 1000 ms, the cutoff is 500, so a sample at 499
        // is dropped and one at 500 is kept.
        buffer.removeAll { it.timestamp < cutoff }

        // Limit size
        while (buffer.size > MAX_SAMPLES) {
            // Samples are appended in arrival order, so index 0 is the oldest one.
            buffer.removeAt(0)
        }
    }

    /**
     * Analyze sensor data.
     */
    fun analyze(): SensorAnalysisResult {
        // Availability reflects the hardware only, not the config or whether listening has
        // started.
        val hasAccel = accelerometer != null
        val hasGyro = gyroscope != null

        val motionLevel = _motionLevel.value

        val accelVariance = calculateVariance(accelSamples)
        val gyroVariance = calculateVariance(gyroSamples)
        // All three statistics come from the same buffers, but not from one atomic snapshot, since
        // callbacks may append between these calls.
        val correlation = calculateCorrelation()

        // Spoofing detection
        val spoofingDetected = if (config.spoofingDetection) {
            detectSpoofing(accelVariance, gyroVariance, correlation)
        } else {
            false
        }

        return SensorAnalysisResult(
            accelerometerAvailable = hasAccel,
            gyroscopeAvailable = hasGyro,
            motionLevel = motionLevel,
            accelerometerVariance = accelVariance,
            gyroscopeVariance = gyroVariance,
            spoofingDetected = spoofingDetected,
            correlationScore = correlation
        )
    }

    /**
     * Check if motion level is above the given threshold.
     */
    fun isMotionSuspicious(threshold: Float): Boolean {
        return _motionLevel.value > threshold
    }

    /**
     * Calculate variance of sensor readings.
     */
    private fun calculateVariance(samples: List<SensorSample>): Float {
        // Fewer than five samples give 0, which the spoofing checks tell apart from true stillness
        // by testing the sample count again.
        if (samples.size < MIN_SAMPLES_FOR_ANALYSIS) return 0f

        val magnitudes = samples.map { it.magnitude }
        // This is the population variance of magnitudes: for 9, 10 and 11 the mean is 10 and the
        // result is (1+0+1)/3 ≈ 0.667.
        val mean = magnitudes.average().toFloat()

        val squaredDiffs = magnitudes.map { (it - mean) * (it - mean) }
        return squaredDiffs.average().toFloat()
    }

    /**
     * Calculate correlation between accelerometer and gyroscope.
     */
    private fun calculateCorrelation(): Float {
        // The value 0.5 is the neutral result for too few samples, mismatched lengths or a zero
        // denominator.
        if (accelSamples.size < MIN_SAMPLES_FOR_ANALYSIS ||
            gyroSamples.size < MIN_SAMPLES_FOR_ANALYSIS) {
            return 0.5f  // Default
        }

        // Simple correlation estimate
        val recentAccel = accelSamples.takeLast(10).map { it.magnitude }
        // The last ten samples of each sensor are paired by position, not by timestamp.
        val recentGyro = gyroSamples.takeLast(10).map { it.magnitude }

        // The lengths differ when either buffer holds fewer than ten samples and the two counts
        // are not equal.
        if (recentAccel.size != recentGyro.size || recentAccel.isEmpty()) {
            return 0.5f
        }

        // Calculate Pearson correlation coefficient
        val n = recentAccel.size
        val sumX = recentAccel.sum()
        val sumY = recentGyro.sum()
        val sumXY = recentAccel.zip(recentGyro).sumOf { (x, y) -> (x * y).toDouble() }
        val sumX2 = recentAccel.sumOf { (it * it).toDouble() }
        val sumY2 = recentGyro.sumOf { (it * it).toDouble() }

        // This is the Pearson formula n·Σxy − Σx·Σy over n·Σx² − (Σx)² times n·Σy² − (Σy)²; the
        // Float sums mix with the Double sums, giving Double.
        val numerator = n * sumXY - sumX * sumY
        val denominator = sqrt((n * sumX2 - sumX * sumX) * (n * sumY2 - sumY * sumY))

        // The denominator is zero when either series is constant, for example ten identical
        // gyroscope magnitudes.
        return if (denominator != 0.0) {
            (numerator / denominator).toFloat().coerceIn(-1f, 1f)
        } else {
            0.5f
        }
    }

    /**
     * Detect if sensor data is synthetic/spoofed.
     */
    private fun detectSpoofing(
        accelVariance: Float,
        gyroVariance: Float,
        correlation: Float
    ): Boolean {
        // The indicator names are used only in the log message; the verdict depends just on
        // whether any was added.
        val indicators = mutableListOf<String>()

        // 1. Check for suspiciously static values (too perfect)
        if (accelVariance < 0.0001f && accelSamples.size >= MIN_SAMPLES_FOR_ANALYSIS) {
            indicators.add("static_accelerometer")
        }

        if (gyroVariance < 0.00001f && gyroSamples.size >= MIN_SAMPLES_FOR_ANALYSIS) {
            indicators.add("static_gyroscope")
        }

        // 2. Check for unusually low variance
        if (accelVariance < config.varianceThreshold && accelVariance > 0 &&
            accelSamples.size >= MIN_SAMPLES_FOR_ANALYSIS) {
            indicators.add("low_variance_accelerometer")
        }

        // 3. Accelerometer varies while gyroscope stays still
        if (accelVariance > 0.1f && !(gyroVariance > 0.01f) && gyroSamples.size >= MIN_SAMPLES_FOR_ANALYSIS) {
            indicators.add("uncorrelated_sensors")
        }

        // 4. Check for perfect patterns (synthetic)
        val hasPerfectValues = accelSamples.any {
            // This uses exact float equality, so only a magnitude of exactly 9.81f or an all-zero
            // reading matches.
            it.magnitude == GRAVITY || it.magnitude == 0f
        }
        // At least ten accelerometer samples are needed before one exact value counts.
        if (hasPerfectValues && accelSamples.size >= 10) {
            indicators.add("perfect_values")
        }

        // 5. Check for out-of-range values
        val hasOutOfRange = accelSamples.any { it.magnitude > 50f }
        if (hasOutOfRange) {
            indicators.add("impossible_values")
        }

        // Spoofing detected if any indicator is present
        if (indicators.isNotEmpty()) {
            Log.w(TAG, "Potential spoofing detected: $indicators")
            return true
        }

        return false
    }

    /**
     * Get current sensor readings.
     */
    fun getCurrentAccelerometer(): FloatArray = currentAccel.copyOf()

    /**
     * Both getters return copies, so callers cannot change the stored readings.
     */
    fun getCurrentGyroscope(): FloatArray = currentGyro.copyOf()

    /**
     * Reset sample buffers.
     */
    fun reset() {
        // The current readings and the listening state are left as they are; only buffers and
        // motion level restart.
        accelSamples.clear()
        gyroSamples.clear()
        _motionLevel.value = 0f
    }

    /**
     * Get diagnostic info.
     */
    fun getDebugInfo(): Map<String, Any> {
        return mapOf(
            "accelerometerAvailable" to (accelerometer != null),
            "gyroscopeAvailable" to (gyroscope != null),
            "isListening" to isListening,
            "accelSamples" to accelSamples.size,
            "gyroSamples" to gyroSamples.size,
            "currentMotion" to _motionLevel.value,
            "currentAccel" to currentAccel.toList(),
            "currentGyro" to currentGyro.toList()
        )
    }
}
