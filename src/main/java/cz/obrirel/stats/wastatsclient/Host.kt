package cz.obrirel.stats.wastatsclient

/**
 * Representation of used hosts, default endpoint and a custom one.
 */
sealed class Host {
    abstract val host: String

    class Prod : Host() {
        override val host = "https://h.stats.example/app/hit"
    }
    class Test : Host() {
        override val host = "https://h.stats-test.example/app/hit"
    }
    class Custom(override val host: String) : Host()
}
