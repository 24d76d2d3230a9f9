/*
 * Lists three tones, Warning, Error and Info, as enum constants.
 */
package store.lightgrab.courier.ui.components

enum class BannerTone { Warning, Error, Info }
