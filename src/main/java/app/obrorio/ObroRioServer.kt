package app.obrorio

/** Where the sky-mask server is: the system property "obrorio.server" or the service's address. */
object ObroRioServer {
    /**
     * Settable at run time; MaskTask reads it each time it builds a request URL.
     */
    @JvmField
    var url: String = System.getProperty("obrorio.server") ?: "https://ml.skyservice.example"
}
