/*
 * Holds one API contract entry as four plain text fields.
 */
package com.example.ui.components

private data class ApiContractRow(
    val featureName: String,
    val methodAndEndpoint: String,
    val mainParams: String,
    val mysqlFunction: String
)
