/*
 * Validates and canonicalizes tracking-site addresses and classifies page URLs against them.
 * normalize and account handle user input, while isSameOrigin, isTrustedPageUrl and canFillLogin
 * all build on origin, which reduces a URL to a host-only https origin or null. No state is kept,
 * so the calls can come in any order.
 */
package kz.lormerel.sloi.tracking

import java.net.URI

object TrackingSite { 
    const val DEFAULT_URL = "https://tracking-site.kz"

    fun normalize(value: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotEmpty() && trimmed.length <= 2048) { "Укажите адрес сайта" }

        val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = runCatching { URI(withScheme) }.getOrElse {
            throw IllegalArgumentException("Проверьте адрес сайта")
        }

        require(uri.scheme.equals("https", ignoreCase = true)) {
            "Разрешены только защищённые сайты https://"
        }
        val host = uri.host
        require(!host.isNullOrBlank() && host.contains('.') && !uri.isOpaque) {
            "Укажите полный адрес сайта"
        }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
            "Адрес не должен содержать логин, пароль, параметры или #"
        }
        require(uri.port == -1 || uri.port == 443) {
            "Нужен стандартный HTTPS-адрес без порта"
        }
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        require('\\' !in path) { "Проверьте адрес сайта" }
        return "https://${host.lowercase()}$path"
    }

    fun origin(value: String): String? = runCatching {
        val uri = URI(value)
        val host = uri.host
        if (
            uri.scheme.equals("https", ignoreCase = true) &&
            !host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443)
        ) {
            "https://${host.lowercase()}"
        } else {
            null
        }
    }.getOrNull()

    fun isSameOrigin(configured: String, target: String): Boolean {
        val first = origin(configured) ?: return false
        return first == origin(target)
    }

    /**
     * A page address that carries no login data: https on a proper origin (no user info) and none
     * of the login form's fields (login, password) in its query, as a GET-sent form would leave.
     */
    fun isTrustedPageUrl(value: String): Boolean = origin(value) != null && runCatching {
        // Each query key is taken as the text before its =, so a page with ?login=x or a bare
        // &password fails. An unparsable URL gives false.
        URI(value).rawQuery.orEmpty().split('&').none { it.substringBefore('=') in setOf("login", "password") }
    }.getOrDefault(false)

    // Only the default site's /login page may be filled in.
    fun canFillLogin(configured: String, current: String): Boolean =
        origin(configured) == DEFAULT_URL &&
            origin(current) == DEFAULT_URL &&
            runCatching { URI(current).path == "/login" }.getOrDefault(false)

    fun account(site: String, login: String, password: String): TrackingAccount {
        require(login.length <= 256 && password.length <= 4096) {
            "Слишком длинный логин или пароль"
        }
        return TrackingAccount(normalize(site), login.trim(), password)
    }
}
