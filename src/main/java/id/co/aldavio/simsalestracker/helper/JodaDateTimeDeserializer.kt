/*
 * Turns JSON strings into Joda DateTime values. It first tries the full "yyyy-MM-dd HH:mm:ss"
 * pattern and falls back to date-only if that parse throws. If the fallback also fails, its
 * exception propagates to Gson.
 */
package id.co.aldavio.simsalestracker.helper

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class JodaDateTimeDeserializer: JsonDeserializer<DateTime> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime {
        return try {
            DateTime.parse(json.asString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))
        } catch (e: Exception) {
            DateTime.parse(json.asString, DateTimeFormat.forPattern("yyyy-MM-dd"))
        }

    }
}
