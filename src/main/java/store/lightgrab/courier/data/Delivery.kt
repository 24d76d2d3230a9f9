package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of `orders`. Only id, order_number and status are required; every other missing key takes its default.
 * Columns not listed here are ignored by the client's JSON settings.
 */
@Serializable
data class Delivery(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    @SerialName("courier_id") val courierId: String? = null,
    @SerialName("customer_id") val customerId: String? = null,
    val status: String,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("payment_status") val paymentStatus: String? = null,
    @SerialName("full_address") val fullAddress: String = "",
    @SerialName("item_count") val itemCount: Int? = null,
    @SerialName("total_amount") val totalAmount: Double? = null,
    @SerialName("delivery_latitude") val latitude: Double? = null,
    @SerialName("delivery_longitude") val longitude: Double? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("delivered_at") val deliveredAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** [status] as a [DeliveryStatus]; derived, so it is never serialized. */
    val deliveryStatus: DeliveryStatus get() = DeliveryStatus.fromWire(status)
}
