/*
 * Defines the delivery issues a courier may report, each pairing a wire code with a label and a
 * flag saying whether a note is needed.
 */
package store.lightgrab.courier.data

/** A delivery issue a courier may report. */
enum class IssueReason(val wire: String, val label: String, val needsNote: Boolean) {
    CUSTOMER_UNAVAILABLE("customer_unavailable", "Customer unavailable", needsNote = false),
    INCORRECT_ADDRESS("incorrect_address", "Incorrect address", needsNote = false),
    CANNOT_LOCATE("unable_to_locate", "Unable to locate destination", needsNote = false),
    CUSTOMER_ASSISTANCE("customer_requested_assistance", "Customer requested assistance", needsNote = false),
    /**
     * OTHER is the only entry with needsNote set to true.
     */
    OTHER("other", "Other delivery issue", needsNote = true),
}
