package store.lightgrab.courier.data

/**
 * Status of a delivery order, with its wire value and the label shown to the courier.
 */
enum class DeliveryStatus(val wire: String, val label: String) {
    RECEIVED("received", "Received"),
    CONFIRMED("confirmed", "Confirmed"),
    PROCUREMENT_PENDING("procurement_pending", "Shopping pending"),
    PROCUREMENT_IN_PROGRESS("procurement_in_progress", "Shopping in progress"),
    PROCUREMENT_COMPLETED("procurement_completed", "Ready for pickup"),
    COURIER_ASSIGNED("courier_assigned", "Assigned to you"),
    OUT_FOR_DELIVERY("out_for_delivery", "Out for delivery"),
    DELIVERED("delivered", "Delivered"),
    COMPLETED("completed", "Completed"),
    CANCELLED("cancelled", "Cancelled"),
    UNKNOWN("unknown", "Unknown");

    companion object {
        /** Maps a wire value to a status; null or unrecognised values become [UNKNOWN]. */
        fun fromWire(value: String?): DeliveryStatus {
            // Case and surrounding spaces are ignored, so " Delivered " maps to DELIVERED.
            val normalized = value?.lowercase()?.trim()
            // A literal "unknown" also lands on UNKNOWN, indistinguishable from an unrecognised or
            // null value.
            return entries.firstOrNull { it.wire == normalized } ?: UNKNOWN
        }
    }
}
