// Stands in for the tracker platform's exception thrown when work stops because the application shuts down.
package jetbrains.charisma.exception

class ApplicationIsShuttingDownException : RuntimeException("The application is shutting down")
