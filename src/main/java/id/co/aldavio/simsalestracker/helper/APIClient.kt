/*
 * Builds one shared Retrofit instance on first use, pointed at the configured base URL. Its Gson
 * converter serializes nulls and reads Joda DateTime fields through JodaDateTimeDeserializer.
 */
package id.co.aldavio.simsalestracker.helper

import com.google.gson.GsonBuilder
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {
    companion object {
        private const val BASE_URL = "https://203.0.113.10/api/v1/"
        // The server's address is a setting: the system property "simsalestracker.baseUrl" overrides the default.
        private val baseUrl get() = System.getProperty("simsalestracker.baseUrl", BASE_URL)
        private var retrofit: Retrofit? = null

        @JvmStatic
        fun getClient(): Retrofit? {
            // The base URL is read only when the instance is first built, so later changes to the
            // system property leave the cached client unchanged.
            retrofit = retrofit ?: Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(buildGsonConverter()).build()
            return retrofit
        }

        @JvmStatic
        private fun buildGsonConverter(): GsonConverterFactory {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(DateTime::class.java, JodaDateTimeDeserializer())
            val gson = builder.serializeNulls().create()
            return GsonConverterFactory.create(gson)
        }
    }

}
