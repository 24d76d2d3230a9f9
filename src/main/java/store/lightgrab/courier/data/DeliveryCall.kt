/*
 * Serializable record tying an order id and a courier id to a caller and a status string.
 */
package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key.
 */
@Serializable
data class DeliveryCall(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("courier_id") val courierId: String,
    val caller: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
)
