/*
 * Reads, streams and marks read the rows of courier_notifications for one user through the
 * Supabase client. list fetches a single page, while incoming yields rows inserted later over a
 * realtime channel named after the user. markRead and markAllRead both stamp read_at with the
 * device's current time from readNow. The flow returned by incoming owns its channel: collecting
 * it subscribes the channel, and ending the collection removes it.
 */
package store.lightgrab.courier.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The courier's in-app notifications (`courier_notifications`). */
class NotificationsRepository(private val client: SupabaseClient) {

    /** The 100 newest notifications for [userId]. */
    suspend fun list(userId: String): List<CourierNotification> =
        client.from("courier_notifications").select {
            filter { eq("user_id", userId) }
            // Sorting by created_at descending before the limit means the 100-row cap drops the
            // oldest notifications, never the newest.
            order("created_at", Order.DESCENDING)
            limit(100)
        }.decodeList()

    /**
     * Realtime stream of notifications inserted for [userId]. Rows that fail to decode are
     * skipped.
     */
    fun incoming(userId: String): Flow<CourierNotification> {
        // The channel name carries the user id, so each user gets a differently named channel.
        val channel = client.realtime.channel("courier-notifications-$userId")
        // The listener is registered here, before onStart subscribes the channel.
        return channel
            .postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                table = "courier_notifications"
                // Filtering on user_id at the server means inserts for other users never reach
                // this flow.
                filter("user_id", FilterOperator.EQ, userId)
            }
            .mapNotNull { event ->
                runCatching { event.decodeRecord<CourierNotification>() }.getOrNull()
            }
            .onStart { channel.subscribe() }
            .onCompletion { runCatching { client.realtime.removeChannel(channel) } }
    }

    suspend fun markRead(id: String) {
        // This has no read_at condition, so marking an already-read row gives it a new read time.
        client.from("courier_notifications").update(readNow()) {
            filter { eq("id", id) }
        }
    }

    /** Marks every unread notification of [userId] read; rows already read keep their time. */
    suspend fun markAllRead(userId: String) {
        client.from("courier_notifications").update(readNow()) {
            filter {
                eq("user_id", userId)
                exact("read_at", null)
            }
        }
    }

    /**
     * Instant.toString gives ISO-8601 text in UTC with a trailing Z, which Format.parse reads
     * back.
     */
    private fun readNow() = buildJsonObject { put("read_at", Instant.now().toString()) }
}
