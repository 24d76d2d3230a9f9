package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A courier earning record.
 */
@Serializable
data class Earning(
    val id: String,
    @SerialName("order_id") val orderId: String? = null,
    val amount: Double,
    val status: String,
    val reference: String? = null,
    @SerialName("cycle_start") val cycleStart: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("created_at") val createdAt: String,
)
