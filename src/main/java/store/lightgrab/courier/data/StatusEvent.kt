/*
 * Serializable record of an order status change, mapping snake_case JSON keys to camelCase fields.
 */
package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusEvent(
    val id: String,
    @SerialName("order_id") val orderId: String,
    val status: String,
    val note: String? = null,
    @SerialName("created_at") val createdAt: String
)
