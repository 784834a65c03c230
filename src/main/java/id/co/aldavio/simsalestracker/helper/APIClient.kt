package id.co.aldavio.simsalestracker.helper

import com.google.gson.GsonBuilder
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {
    companion object {
        private const val BASE_URL = "http://203.0.113.10/api/v1/"
        private var retrofit: Retrofit? = null

        @JvmStatic
        val client: Retrofit? get() {
            retrofit = retrofit ?: Retrofit.Builder().baseUrl(BASE_URL)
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
