package jetbrains.youtrack.integration.vcs

/**
 * The credentials a processor talks to its hosting server with: a token, or a login and a
 * password.
 */
class CredentialsDTO {
    val token: String?
    val login: String?
    val password: String?

    constructor(token: String?) {
        this.token = token
        this.login = null
        this.password = null
    }

    constructor(login: String?, password: String?) {
        this.token = null
        this.login = login
        this.password = password
    }
}
