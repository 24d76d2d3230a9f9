/*
 * Reads and writes a courier's order data through a Supabase client. Orders, items, status events
 * and profiles are read with filtered table queries. Status changes and issue reports go through
 * named RPCs, while location pings are inserted as plain rows. changes() turns a realtime channel
 * into a Flow that joins the channel when collection starts and removes it when collection ends.
 * The only shared state is the injected client.
 */
package store.lightgrab.courier.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Data access to orders assigned to this courier.
 */
class DeliveryRepository(private val client: SupabaseClient) {

    /**
     * Returns the newest orders first by updated_at and at most 200 rows, so older assigned orders
     * beyond that cap are left out.
     */
    suspend fun listAssigned(courierId: String): List<Delivery> =
        client.from("orders").select {
            filter { eq("courier_id", courierId) }
            order("updated_at", Order.DESCENDING)
            limit(200)
        }.decodeList()

    /**
     * limit(1) plus firstOrNull yields null when no row matches instead of throwing.
     */
    suspend fun get(orderId: String): Delivery? = client.from("orders").select {
        filter { eq("id", orderId) }
        limit(1)
    }.decodeList<Delivery>().firstOrNull()

    /** Looks up an order by its printed order number. */
    suspend fun getByOrderNumber(orderNumber: String, courierId: String): Delivery? =
        client.from("orders").select {
            // Both conditions must hold, so a number that belongs to another courier returns null,
            // the same as an unknown number.
            filter {
                eq("order_number", orderNumber)
                eq("courier_id", courierId)    // can't open someone else's run
            }
            limit(1)
        }.decodeList<Delivery>().firstOrNull()

    suspend fun items(orderId: String): List<OrderItem> =
        client.from("order_items").select {
            filter { eq("order_id", orderId) }
            // Items come back in ascending position order, and the timeline below comes back
            // oldest event first.
            order("position", Order.ASCENDING)
        }.decodeList()

    suspend fun timeline(orderId: String): List<StatusEvent> =
        client.from("order_status_events").select {
            filter { eq("order_id", orderId) }
            order("created_at", Order.ASCENDING)
        }.decodeList()

    suspend fun customerName(customerId: String): String? =
        runCatching {
            client.from("profiles").select {
                filter { eq("id", customerId) }
                limit(1)
            }.decodeList<Profile>().firstOrNull()
        }.getOrNull()?.fullName

    /**
     * Routed through the set_order_status RPC rather than a direct UPDATE.
     */
    suspend fun updateStatus(orderId: String, target: DeliveryStatus, note: String?) {
        client.postgrest.rpc(
            "set_order_status",
            buildJsonObject {
                put("p_order_id", orderId)
                put("p_status", target.wire)
                // A null note is sent as JSON null.
                put("p_note", note)
            },
        )
    }

    suspend fun reportIssue(orderId: String, reason: IssueReason, note: String?) {
        client.postgrest.rpc(
            "courier_report_delivery_issue",
            buildJsonObject {
                put("p_order_id", orderId)
                put("p_reason", reason.wire)
                put("p_note", note)
            },
        )
    }

    suspend fun pushLocation(
        courierId: String,
        orderId: String,
        lat: Double,
        lng: Double,
        accuracy: Float?,
        heading: Float?,
        speed: Float?,
    ) {
        // Each call inserts a new row; nullable accuracy, heading and speed are sent as JSON null.
        client.from("courier_locations").insert(
            buildJsonObject {
                put("courier_id", courierId)
                put("order_id", orderId)
                put("latitude", lat)
                put("longitude", lng)
                put("accuracy", accuracy)
                put("heading", heading)
                put("speed", speed)
            },
        )
    }

    /** Any change to this courier's slice of orders. */
    fun changes(courierId: String): Flow<PostgresAction> {
        val channel = client.realtime.channel("courier-orders-$courierId")
        // The channel is subscribed only once a collector starts, so building the Flow alone opens
        // nothing.
        return channel
            .postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "orders"
                // Only events on public.orders rows whose courier_id equals this courier reach the
                // flow.
                filter("courier_id", FilterOperator.EQ, courierId)
            }
            .onStart { channel.subscribe() }
            .onCompletion {
                // Runs on normal completion, error or cancellation; a failure while removing the
                // channel is ignored.
                runCatching { client.realtime.removeChannel(channel) }
            }
    }
}
