package com.bradatec.driver

/** Remembers each offered ride's pickup distance, and tells a pickup farther than the usual 3 km. */
object FarPickup {
    private const val USUAL_KM = 3.0
    private val km = java.util.concurrent.ConcurrentHashMap<String, Double>()

    @JvmStatic
    fun put(rideId: String, pickupKm: Double) { if (rideId.isNotEmpty()) km[rideId] = pickupKm }

    @JvmStatic
    fun isFar(pickupKm: Double): Boolean = pickupKm > USUAL_KM
}
