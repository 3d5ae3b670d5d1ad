/*
 * Carries the message of a failed request, such as an HTTP status or NET_ERROR_UNAUTHORIZED.
 */
package com.vallenor.library.repository

data class ErrorResult(val message: String?)
