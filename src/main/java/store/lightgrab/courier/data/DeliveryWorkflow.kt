package store.lightgrab.courier.data

/**
 * The courier-owned status state machine. Pure and side-effect-free.
 *
 * The chain is short and one-directional:
 *   courier_assigned --"Start delivery"--> out_for_delivery --"Confirm delivery"--> delivered
 */
object DeliveryWorkflow {

    /**
     * The single step the courier may advance to from [current], or null when this app cannot
     * move it.
     */
    fun nextStep(current: DeliveryStatus): DeliveryStatus? = when (current) {
        // Only these two statuses have a successor; every other status returns null, so
        // canTransition is false from them for any target, including itself.
        DeliveryStatus.COURIER_ASSIGNED -> DeliveryStatus.OUT_FOR_DELIVERY
        // DELIVERED maps to null, so the chain stops there and COMPLETED is never reached through
        // this app.
        DeliveryStatus.OUT_FOR_DELIVERY -> DeliveryStatus.DELIVERED
        else -> null
    }

    /** Whether moving from [from] to [to] is a step this app is allowed to make. */
    fun canTransition(from: DeliveryStatus, to: DeliveryStatus): Boolean = nextStep(from) == to

    /** A problem can be reported only while the order is assigned to the courier or out for delivery. */
    fun canReportIssue(current: DeliveryStatus): Boolean =
        current == DeliveryStatus.COURIER_ASSIGNED || current == DeliveryStatus.OUT_FOR_DELIVERY

    /** Steps that must be confirmed before they fire. */
    fun requiresConfirmation(target: DeliveryStatus): Boolean = target == DeliveryStatus.DELIVERED

    /**
     * Confirming delivery is permitted only once the courier has handed the parcel over, and —
     * for a cash order — only if it was already paid or the cash has been collected.
     */
    fun canConfirmDelivery(
        handedOver: Boolean,
        cashOrder: Boolean,
        alreadyPaid: Boolean,
        cashCollected: Boolean,
    ): Boolean = handedOver && (!cashOrder || alreadyPaid || cashCollected)

    /** What the single primary button does for [target]. */
    fun actionLabel(target: DeliveryStatus): String = when (target) {
        // These labels name the action rather than the resulting state; any other target falls
        // back to its status label.
        DeliveryStatus.OUT_FOR_DELIVERY -> "Start delivery"
        DeliveryStatus.DELIVERED -> "Confirm delivery"
        else -> target.label
    }

    /** Which tab an order sits under. Any status not listed here is NEW. */
    fun category(status: DeliveryStatus): DeliveryCategory = when (status) {
        // COURIER_ASSIGNED is not listed, so an order still awaiting "Start delivery" shows under
        // NEW, not ACTIVE.
        DeliveryStatus.OUT_FOR_DELIVERY -> DeliveryCategory.ACTIVE
        // An order stays in this tab when it moves from DELIVERED to COMPLETED.
        DeliveryStatus.DELIVERED, DeliveryStatus.COMPLETED -> DeliveryCategory.COMPLETED
        DeliveryStatus.CANCELLED -> DeliveryCategory.CANCELLED
        else -> DeliveryCategory.NEW
    }

    /** Whether location sharing is needed — only while actively delivering. */
    fun needsLocationSharing(status: DeliveryStatus): Boolean =
        status == DeliveryStatus.OUT_FOR_DELIVERY

    /** Whether the courier may call the customer: once assigned and while out for delivery. */
    fun canCallCustomer(status: DeliveryStatus): Boolean =
        status == DeliveryStatus.COURIER_ASSIGNED || status == DeliveryStatus.OUT_FOR_DELIVERY
}
