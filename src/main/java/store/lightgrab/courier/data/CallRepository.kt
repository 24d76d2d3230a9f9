package store.lightgrab.courier.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import store.lightgrab.courier.core.AppConfig

/**
 * The courier's calls, through the call edge function.
 * Every request is a POST with the JSON body `{action, order_id, call_id}`.
 */
class CallRepository(private val client: SupabaseClient) {

    /**
     * Unknown keys are ignored so extra fields in the function's response don't make token
     * decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Invokes the call edge function and returns the response body as text. */
    private suspend fun call(action: String, deliveryId: String?, callId: String?): String {
        val obj = buildJsonObject {
            put("action", action)
            // Null ids are still sent, as JSON null, so the body always has all three keys.
            put("order_id", deliveryId)
            put("call_id", callId)
        }
        return client.functions.invoke(AppConfig.callTokenFunction, obj).bodyAsText()
    }

    /** Starts a call to the customer of the delivery. Returns the call token. */
    suspend fun startCall(deliveryId: String?): CallToken =
        json.decodeFromString(CallToken.serializer(), call("start", deliveryId, null))

    /** Accept an incoming customer call. Returns the call token. */
    suspend fun acceptCall(deliveryId: String?, callId: String?): CallToken =
        json.decodeFromString(CallToken.serializer(), call("accept", deliveryId, callId))

    /** Rejects an incoming call; the response is ignored. */
    suspend fun rejectCall(deliveryId: String?, callId: String?) {
        call("reject", deliveryId, callId)
    }

    /** Ends the call; the response is ignored. */
    suspend fun endCall(deliveryId: String?, callId: String?) {
        call("end", deliveryId, callId)
    }

    /**
     * Realtime stream of customers' incoming calls to this courier. Emits on every insert into
     * `delivery_calls` with `courier_id == courierId`, `caller == 'customer'`, `status == 'ringing'`.
     * Rows that fail to decode are skipped.
     */
    fun incomingCalls(courierId: String): Flow<DeliveryCall> {
        val channel = client.realtime.channel("courier-calls-$courierId")
        // The listener is registered here, before onStart subscribes the channel. Only courier_id
        // is filtered on the server; caller and status are checked below on the client.
        return channel
            .postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                table = "delivery_calls"
                filter("courier_id", FilterOperator.EQ, courierId)
            }
            .mapNotNull { event ->
                runCatching { event.decodeRecord<DeliveryCall>() }.getOrNull()
            }
            .mapNotNull { call ->
                if (call.caller == "customer" && call.status == "ringing") call else null
            }
            .onStart { channel.subscribe() }
            .onCompletion { runCatching { client.realtime.removeChannel(channel) } }
    }
}
