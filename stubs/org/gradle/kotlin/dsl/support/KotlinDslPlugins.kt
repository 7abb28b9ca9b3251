// Stand-in for Gradle's expected Kotlin DSL plugins version.
package org.gradle.kotlin.dsl.support

/**
 * The `kotlin-dsl` plugins version the stand-in host expects. A plain `val`, not a `const`, so
 * that the `getExpectedKotlinDslPluginsVersion` getter the provider looks up by name exists.
 */
val expectedKotlinDslPluginsVersion: String = "0.1.0-stand-in"
