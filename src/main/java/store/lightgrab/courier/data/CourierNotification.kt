/*
 * Serializable notification record, with snake_case JSON keys mapped to camelCase properties.
 */
package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, title or created_at is missing, while every other field falls back to
 * null.
 */
@Serializable
data class CourierNotification(
    val id: String,
    val title: String,
    val body: String? = null,
    val kind: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String,
)
