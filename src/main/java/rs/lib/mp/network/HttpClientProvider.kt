package rs.lib.mp.network

import okhttp3.OkHttpClient

/** The app's one HTTP client, so that all requests share its connections and threads. */
object HttpClientProvider {
    @get:JvmStatic
    val client: OkHttpClient by lazy { OkHttpClient() }
}
