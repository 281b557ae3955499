/*
 * Pairs an optional encoded string with an optional hashed string.
 */
package sdk.pendo.io.compose

data class EncodedAndHashed(
    val encoded: String?,
    val hashed: String?
)
