/*
 * Plain mutable fields let a JSON reader fill this class; any field the reply omits stays false or
 * null.
 */
package ru.sydevex.license.checker.licensing.api

/**
 * Whether this machine may start a trial, until when (yyyy-MM-dd), and the key to activate it with.
 */
class CheckTrialAvailableResponse {
    var available: Boolean = false
    var endDate: String? = null
    var sid: String? = null
}
