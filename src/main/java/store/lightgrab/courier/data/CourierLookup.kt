package store.lightgrab.courier.data

/**
 * Result of looking up the current user as a courier.
 */
sealed interface CourierLookup {
    data class Found(val courier: Courier) : CourierLookup
    /**
     * Single shared instance for the case where the current user is not a courier.
     */
    data object NotACourier : CourierLookup
}
