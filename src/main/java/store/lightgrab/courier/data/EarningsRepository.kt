package store.lightgrab.courier.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

/** Reads a courier's earnings from `courier_earnings`, newest first. */
class EarningsRepository(private val client: SupabaseClient) {

    /**
     * Failures other than a missing backend object propagate to the caller.
     */
    suspend fun load(courierId: String): EarningsResult = try {
        val items = client.from("courier_earnings")
            .select {
                filter { eq("courier_id", courierId) }
                order("created_at", Order.DESCENDING)
                // Caps the result at the 500 newest rows, so older earnings never appear.
                limit(500)
            }
            .decodeList<Earning>()
        EarningsResult.Available(items)
    } catch (e: Exception) {
        // A missing earnings table means the backend is not set up yet.
        if (e.isMissingBackendObject()) EarningsResult.NotSetUp else throw e
    }
}
