package common.app

/** How this build of the app behaves. */
object AppFlags {
    /** Landscapes are saved only into the storage folder the user chose. */
    @JvmField
    var requireStorageFolder = false

    /** The editor runs as a client inside the host app, which shows its own action button. */
    @JvmField
    var isClient = false
}
