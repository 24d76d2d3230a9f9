/*
 * Holds a courier's account record as a kotlinx-serialization data class, mapping snake_case keys
 * to Kotlin properties.
 */
package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, keys missing from the input take the defaults below: status "active", offline,
 * and null for each optional field, so only user_id must be present.
 */
@Serializable
data class CourierAccount(
    @SerialName("user_id") val userId: String,
    val status: String = "active",
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("vehicle_type") val vehicleType: String? = null,
    @SerialName("vehicle_plate") val vehiclePlate: String? = null,
    @SerialName("emergency_contact_name") val emergencyContactName: String? = null,
    @SerialName("emergency_contact_phone") val emergencyContactPhone: String? = null,
)
