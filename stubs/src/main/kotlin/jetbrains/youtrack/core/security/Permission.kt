// Stands in for the tracker platform's security: the permissions the module checks.
package jetbrains.youtrack.core.security

enum class Permission {
    ADMIN_READ_APP,
    ADMIN_UPDATE_APP,
    UPDATE_PROJECT
}

enum class Operation {
    UPDATE
}
