/*
 * Four-value enum whose declaration order sets each constant's ordinal and natural ordering.
 */
package store.lightgrab.courier.data

enum class DeliveryCategory { NEW, ACTIVE, COMPLETED, CANCELLED }
