package app.network

/** What a [JsonRequest] adds to its headers. */
enum class RequestFlag {
    ADD_USER_AGENT,
    ADD_DOMAIN_COOKIES,
}
