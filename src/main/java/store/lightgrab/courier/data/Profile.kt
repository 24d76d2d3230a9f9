/*
 * User profile decoded from JSON; full_name and phone may be missing and then become null.
 */
package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    @SerialName("full_name") val fullName: String? = null,
    val phone: String? = null,
)
