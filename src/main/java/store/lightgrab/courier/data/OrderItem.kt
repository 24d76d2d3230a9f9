/*
 * Order line decoded from JSON; position, quantity, unit and the is_unavailable flag fall back to
 * their defaults when absent.
 */
package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderItem(
    val id: String,
    val position: Int = 0,
    val name: String,
    val quantity: Double = 1.0,
    val unit: String? = null,
    @SerialName("is_unavailable") val isUnavailable: Boolean = false,
)
