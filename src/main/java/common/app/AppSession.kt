package common.app

/** The running app's session: what has happened since the process started. */
class AppSession private constructor() {
    /** How many times a screen of the app has been created. */
    var uiCreatedCount = 0
        /**
         * Only onUiCreated() changes the count.
         */
        private set

    fun onUiCreated() {
        uiCreatedCount++
    }

    companion object {
        /**
         * One per process, made when the class is first used.
         */
        private val instance = AppSession()

        @JvmStatic
        fun getInstance(): AppSession = instance
    }
}
