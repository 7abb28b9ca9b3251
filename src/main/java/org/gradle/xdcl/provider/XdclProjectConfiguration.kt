package org.gradle.xdcl.provider

/**
 * The resolved configuration for one project: its [XdclProjectOutcome] plus the
 * [documentName] its diagnostics are anchored in.
 */
internal class XdclProjectConfiguration(
    /** The project's document, used to anchor its diagnostics. */
    val documentName: String,
    val outcome: XdclProjectOutcome,
)
