/*
 * Holds the release version string reported by the client core.
 */
package com.solvidor.clientcore

object BuildKonfig {
    val releaseVersion: String = "1.7.1-dev"
}
