/*
 * Two more lookups that return Translations.get(key), which gives back the key itself.
 */
package rs.lib.mp.locale

import rs.lib.mp.i18n.Translations

object RsLocale {
    @JvmStatic
    fun get(key: String): String = Translations.get(key)
}

object Translator {
    @JvmStatic
    fun translate(key: String): String = Translations.get(key)
}
