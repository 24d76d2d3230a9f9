package store.lightgrab.courier.data

/**
 * The signed-in courier as [CourierRepository.loadCourier] builds it. [account] is null when the
 * courier has no courier_accounts row (or it couldn't be read).
 */
data class Courier(
    val userId: String,
    val email: String?,
    val fullName: String?,
    val phone: String?,
    val emailConfirmed: Boolean,
    val account: CourierAccount?,
) {
    /** A courier without an account row counts as active. */
    val accountStatus: String get() = account?.status ?: "active"

    /** Only an active courier may receive and manage deliveries. */
    val canOperate: Boolean get() = accountStatus == "active"

    /** Short ID shown as "ID ...": the first 8 characters of the user id, uppercased. */
    val courierCode: String get() = userId.take(8).uppercase()

    /** The online switch needs a courier_accounts row to write to. */
    val onlineSupported: Boolean get() = account != null
}
