package store.lightgrab.courier.data

/** Outcome of loading earnings: the rows, or a backend without earnings set up. */
sealed interface EarningsResult {
    data class Available(val items: List<Earning>) : EarningsResult
    /**
     * Distinct from Available with an empty list, which means no earnings yet.
     */
    data object NotSetUp : EarningsResult
}
