package rs.lib.mp.i18n

/**
 * The app's text lookup. Texts are keyed by their English form, and this build ships only
 * English, so a key stands for itself.
 */
object Translations {
    @JvmStatic
    fun get(key: String): String = key
}

object Localization {
    @JvmStatic
    fun translate(key: String): String = Translations.get(key)

    @JvmStatic
    fun acceptLabel(): String = Translations.get("Accept")
}
