package com.bradatec.driver

/** Remembers each offered ride's pickup distance, and tells a pickup farther than the usual 3 km. */
object FarPickup {
    private const val USUAL_KM = 3.0
    private val km = java.util.concurrent.ConcurrentHashMap<String, Double>()

    @JvmStatic
    fun put(rideId: String, pickupKm: Double) { if (rideId.isNotEmpty()) km[rideId] = pickupKm }

    /** The pickup distance put for this ride, 0 when none was. */
    @JvmStatic
    fun pickupKm(rideId: String): Double = km[rideId] ?: 0.0

    @JvmStatic
    fun isFar(pickupKm: Double): Boolean = pickupKm > USUAL_KM
}
