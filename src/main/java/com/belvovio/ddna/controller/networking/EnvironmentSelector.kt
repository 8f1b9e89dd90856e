package com.belvovio.ddna.controller.networking

/**
 * The server environment of a cloud account, read from its name's prefix: "dev:alice" is "dev",
 * "loc:alice" is "loc", any other name is production (null).
 */
class EnvironmentSelector(name: String) {
    /**
     * The colon is required: "devx:alice" and "dev" alone are both production.
     */
    val env: String? = listOf("dev", "loc").firstOrNull { name.startsWith("$it:") }
}
