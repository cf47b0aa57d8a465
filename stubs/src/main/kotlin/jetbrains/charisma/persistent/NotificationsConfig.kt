// Stands in for the tracker's platform: the shortcut to its notification settings.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.XdNotificationsConfig

val xdNotificationsConfig: XdNotificationsConfig get() = XdNotificationsConfig.get()
