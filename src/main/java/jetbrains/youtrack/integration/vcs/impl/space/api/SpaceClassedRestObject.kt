package jetbrains.youtrack.integration.vcs.impl.space.api

/**
 * A Space API object whose variant is named by its "className" property.
 */
open class SpaceClassedRestObject(val className: String)
