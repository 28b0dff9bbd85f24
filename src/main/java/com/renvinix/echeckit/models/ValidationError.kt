/*
 * Pairs a title with a message as an immutable value with structural equality.
 */
package com.renvinix.echeckit.models

data class ValidationError(
        val title: String,
        val message: String
)
