// Stand-in for the app's REST server (helper/APIService.kt, base URL .../api/v1/): every APIService call,
// over data kept in memory and seeded from seed.json beside this file; uploads are served back at /files/<name>.
package apistub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ApiServer(port: Int, private val seed: File = File("stubs/server/seed.json")) : NanoHTTPD("127.0.0.1", port) {

    private class ApiError(val status: Status, message: String) : Exception(message)

    /** Query, form and multipart text fields by name; uploaded files by part name to (temp file, file name). */
    private class Req(val params: Map<String, List<String>>, val files: Map<String, Pair<String, String>>) {
        fun p(name: String) = params[name]?.firstOrNull() ?: ""
        fun int(name: String) = p(name).trim().toIntOrNull() ?: 0
        fun dbl(name: String) = p(name).trim().toDoubleOrNull() ?: 0.0
    }

    private val pageSize = 20   // the list screens load the next page from offset = items held, e.g. 20
    private val nearbyKm = 5.0
    private val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val gson = GsonBuilder().serializeNulls().create()
    private lateinit var db: JsonObject
    private val files = HashMap<String, ByteArray>()
    private val tokens = HashMap<String, Int>()
    private var seq = 10000

    init {
        reset()
    }

    /** Forgets everything posted and logged in, and loads the seed again. */
    @Synchronized fun reset() {
        db = JsonParser().parse(seed.readText()).asJsonObject
        files.clear()
        tokens.clear()
        seq = 10000
        db.remove("files")?.asJsonObject?.entrySet()?.forEach { files[it.key] = Base64.getDecoder().decode(it.value.asString) }
    }

    /** A user's record as the server holds it (tests read what the app has posted). */
    @Synchronized fun user(username: String): JsonObject = all("users").first { it.s("username") == username }.deepCopy()

    override fun serve(session: IHTTPSession): Response {
        synchronized(this) {
            return try {
                val uploaded = HashMap<String, String>()
                if (session.method == Method.POST) session.parseBody(uploaded)
                val uri = session.uri
                if (uri.startsWith("/files/")) {
                    val data = files[uri.removePrefix("/files/")] ?: throw ApiError(Status.NOT_FOUND, "File tidak ditemukan")
                    return newFixedLengthResponse(Status.OK, if (uri.endsWith(".png")) "image/png" else "image/jpeg", data.inputStream(), data.size.toLong())
                }
                if (!uri.startsWith("/api/v1/")) throw ApiError(Status.NOT_FOUND, "Tidak ditemukan")
                val params = HashMap<String, List<String>>()
                val parts = HashMap<String, Pair<String, String>>()
                for ((k, v) in session.parameters) {
                    val tmp = uploaded[k]
                    when {
                        tmp == null -> params[k] = v.map { it ?: "" }
                        // parseBody keeps a part that has a Content-Type but no file name (Retrofit's text parts) as a file, "" if empty
                        v.firstOrNull() == null -> params[k] = listOf(if (tmp.isEmpty()) "" else File(tmp).readText())
                        // and appends a running number to the names of the file parts after the first
                        else -> parts.putIfAbsent(k.replace(Regex("""(?<=])\d+$"""), ""), tmp to v[0])
                    }
                }
                val r = Req(params, parts)
                val segs = uri.removePrefix("/api/v1/").trim('/').split("/")
                val id = if (segs.size == 2) segs[1].toIntOrNull() else null
                val route = session.method.name + " " + (if (id != null) segs[0] + "/{id}" else segs.joinToString("/"))
                val result = if (route == "POST login") login(r) else handle(route, id ?: 0, r, auth(r))
                json(Status.OK, withHost(result, "http://" + (session.headers["host"] ?: "127.0.0.1:$listeningPort")))
            } catch (e: ApiError) {
                json(e.status, obj("message" to e.message))
            } catch (e: Exception) {
                json(Status.INTERNAL_ERROR, obj("message" to e.toString()))
            }
        }
    }

    private fun handle(route: String, id: Int, r: Req, u: JsonObject): JsonElement = when (route) {
        "GET user/profile" -> userOut(u, r.p("token"))
        "POST user/change-password" -> {
            if (r.p("old_password") != u.s("password")) bad("Password lama salah")
            if (r.p("new_password").isEmpty()) bad("Password baru diperlukan")
            u.addProperty("password", r.p("new_password"))
            JsonObject()
        }
        "POST user/avatar" -> {
            u.addProperty("avatar_url", upload(r, "avatar") ?: bad("Foto diperlukan"))
            userOut(u, r.p("token"))
        }
        "POST user/firebase-token" -> JsonObject().also { u.addProperty("firebase_token", r.p("firebase_token")) }
        "GET job" -> get("jobs", u.i("job_id")).let { obj("name" to it.s("name"), "configuration" to it.get("configuration")) }
        "GET time" -> obj("current_time" to fmt(now()))
        "GET attendances/status" -> obj("status" to officeStatus(u), "current_store_id" to (openStore(u)?.i("store_id") ?: 0))
        "GET attendances/overtime-status" -> obj("status" to overtimeStatus(u))
        "GET attendances" -> arr(month(r, u).filter { it.i("location_type") == 1 && it.i("type") != 2 })
        "GET attendances/overtime" -> arr(month(r, u).filter { it.i("type") == 7 })
        "POST attendances" -> postAttendance(r, u)
        "GET assignments" -> assignments(r, u)
        "POST assignments" -> {
            val store = get("stores", r.int("store_id"))
            if (mine("assignments", u).any { it.i("store_id") == store.i("id") }) bad("Toko sudah ada di penugasan anda")
            add("assignments", obj("id" to nextId("assignments"), "user_id" to u.i("id"), "store_id" to store.i("id"), "status" to if (r.int("status") == 1) 1 else 0))
        }
        "GET stores" -> arr(page(all("stores").filter { s ->
            mine("assignments", u).none { it.i("store_id") == s.i("id") } && match(r, s, "name", "owner_name", "address")
        }.desc(), r).map { storeOut(it, u) })
        "GET stores/{id}" -> storeOut(get("stores", id), u)
        "GET stores/categories" -> list("store_categories")
        "POST stores" -> postStore(r, u)
        "GET provinces" -> list("provinces")
        "GET cities" -> arr(all("cities").filter { it.i("province_id") == r.int("province_id") })
        "GET districts" -> arr(all("districts").filter { it.i("city_id") == r.int("city_id") })
        "GET products" -> list("products")
        "GET inventory-locations" -> list("inventory_locations")
        "GET documentation-categories" -> list("documentation_categories")
        "GET customer-profiles" -> list("customer_profiles")
        "GET customer-profile-stores" -> list("customer_profile_stores")
        "GET customers" -> arr(page(all("customers").filter { matchCustomer(r, it) }.desc(), r))
        "POST customers" -> postCustomer(r, u, "customers", "customer_profiles", null)
        "GET customer-stores" -> arr(page(all("customer_stores").filter { it.i("store_id") == r.int("store_id") && matchCustomer(r, it) }.desc(), r))
        "POST customer-stores" -> postCustomer(r, u, "customer_stores", "customer_profile_stores", get("stores", r.int("store_id")).i("id"))
        "GET order-transaction" -> ofAssignment("order_transactions", r, u)
        "GET order-transaction/{id}" -> own("order_transactions", id, u)
        "POST order-transaction" -> order("order_transactions", "ORD", r, u, "assignment_id" to assignment(r, u).i("id"))
        "GET order-customers" -> arr(page(all("order_customers").filter { it.i("customer_id") == r.int("customer_id") }.desc(), r))
        "GET order-customers/{id}" -> get("order_customers", id)
        "POST order-customers" -> order("order_customers", "OC", r, u, "customer_id" to get("customers", r.int("customer_id")).i("id"))
        "GET order-customer-stores" -> arr(page(all("order_customer_stores").filter { it.i("customer_store_id") == r.int("customer_store_id") }.desc(), r))
        "GET order-customer-stores/{id}" -> get("order_customer_stores", id)
        "POST order-customer-stores" -> order("order_customer_stores", "OCS", r, u, "customer_store_id" to get("customer_stores", r.int("customer_store_id")).i("id"))
        "GET inventory-transaction" -> ofAssignment("inventory_transactions", r, u)
        "GET inventory-transaction/{id}" -> own("inventory_transactions", id, u)
        "POST inventory-transaction" -> postInventory(r, u)
        "GET competitor-transaction" -> ofAssignment("competitor_transactions", r, u)
        "GET competitor-transaction/{id}" -> own("competitor_transactions", id, u)
        "POST competitor-transaction" -> postCompetitor(r, u)
        "DELETE competitor-transaction-detail/{id}" -> {
            val details = mine("competitor_transactions", u).map { it.getAsJsonArray("details") }.firstOrNull { d -> d.any { it.asJsonObject.i("id") == id } }
                ?: throw ApiError(Status.NOT_FOUND, "Detail tidak ditemukan")
            details.remove(details.first { it.asJsonObject.i("id") == id })
            JsonObject()
        }
        "GET documentation-transaction" -> ofAssignment("documentation_transactions", r, u)
        "GET documentation-transaction/{id}" -> own("documentation_transactions", id, u)
        "POST documentation-transaction" -> {
            val a = assignment(r, u)
            val category = find("documentation_categories", r.int("category_id")) ?: bad("Kategori diperlukan")
            save("documentation_transactions", "DOC", r.int("documentation_id"), u,
                obj("assignment_id" to a.i("id"), "category" to category.deepCopy(), "images" to arr(uploads(r, """ImagesFile\[\d+]"""))))
        }
        "GET documentations" -> arr(page(all("documentations").desc(), r))
        "GET documentations/{id}" -> get("documentations", id)
        "POST documentations" -> {
            if (r.p("title").isBlank()) bad("Judul diperlukan")
            dateTime(r.p("date_time"))
            add("documentations", obj("id" to nextId("documentations"), "user_id" to u.i("id"), "username" to u.s("username"), "title" to r.p("title"),
                "description" to r.p("description"), "date_time" to r.p("date_time"), "images" to JsonArray()))
        }
        "POST documentation-image" -> {
            val d = get("documentations", r.int("documentation_id"))
            if (d.i("user_id") != u.i("id")) throw ApiError(Status.FORBIDDEN, "Bukan dokumentasi anda")
            obj("url" to (upload(r, "image") ?: bad("Foto diperlukan"))).also { d.getAsJsonArray("images").add(it) }
        }
        "GET surveys" -> arr(page(all("surveys").desc(), r).map { surveyOut(it, "survey_answers", false) })
        "GET surveys/{id}" -> surveyOut(get("surveys", id), "survey_answers", true)
        "POST surveys/answer" -> answer(r, u, "surveys", "survey_answers", r.int("survey_id"))
        "GET survey-stores" -> arr(page(all("survey_stores").filter { it.i("store_id") == r.int("store_id") }.desc(), r).map { surveyOut(it, "survey_store_answers", false) })
        "GET survey-stores/{id}" -> surveyOut(get("survey_stores", id), "survey_store_answers", true)
        "POST survey-stores/answer" -> answer(r, u, "survey_stores", "survey_store_answers", r.int("survey_store_id"))
        else -> throw ApiError(Status.NOT_FOUND, "Tidak ditemukan")
    }

    // ---- users

    private fun login(r: Req): JsonElement {
        val u = all("users").firstOrNull { it.s("username") == r.p("username") && it.s("company_code") == r.p("code") }
        if (u == null || u.s("password") != r.p("password")) throw ApiError(Status.UNAUTHORIZED, "Username, password atau kode salah")
        if (u.s("imei") != r.p("imei")) throw ApiError(Status.UNAUTHORIZED, "Perangkat tidak terdaftar")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.i("id")
        return userOut(u, token)
    }

    private fun auth(r: Req): JsonObject {
        val u = tokens[r.p("token")]?.let { find("users", it) }
        if (u == null || u.s("imei") != r.p("imei")) throw ApiError(Status.UNAUTHORIZED, "Sesi berakhir, silakan login kembali")
        return u
    }

    private fun userOut(u: JsonObject, token: String) = u.deepCopy().apply {
        listOf("password", "company_code", "imei", "job_id", "firebase_token").forEach { remove(it) }
        addProperty("token", token)
        addProperty("job", get("jobs", u.i("job_id")).s("name"))
    }

    // ---- attendance: office status 0 not in, 1 in, 2 out, 3 absent; store 0 not in, 1 in, 2 out; overtime 0 none today

    private fun postAttendance(r: Req, u: JsonObject): JsonElement {
        val type = r.int("type")
        val t = now()
        val rec = obj("id" to nextId("attendances"), "user_id" to u.i("id"), "location_type" to r.int("location_type"), "type" to type,
            "date_time" to fmt(t), "description" to r.p("description"), "late_description" to r.p("late_description"),
            "approve_status" to 0, "status" to 0, "latitude" to r.dbl("latitude"), "longitude" to r.dbl("longitude"))
        upload(r, "image")?.let { rec.addProperty("image_url", it) }
        when {
            type == 7 -> {
                if (overtimeStatus(u) != 0) bad("Anda sudah mengajukan lembur hari ini")
                rec.addProperty("start_time", fmt(t.toLocalDate().atTime(time(r.p("start_time")))))
                rec.addProperty("end_time", fmt(t.toLocalDate().atTime(time(r.p("end_time")))))
            }
            type == 6 -> {
                val start = date(r.p("start_date"))
                val end = date(r.p("end_date"))
                if (end < start) bad("Tanggal selesai sebelum tanggal mulai")
                rec.addProperty("date_time", fmt(start.atStartOfDay()))
                rec.addProperty("start_time", fmt(start.atStartOfDay()))
                rec.addProperty("end_time", fmt(end.atStartOfDay()))
            }
            type == 3 || type == 4 -> if (officeStatus(u) != 0) bad("Anda sudah absen hari ini")
            type == 0 && r.int("location_type") == 1 -> when (officeStatus(u)) {
                0 -> rec.apply { addProperty("type", 1); addProperty("start_time", fmt(t)); add("end_time", null) }
                1 -> {
                    mine("attendances", u).last { it.i("location_type") == 1 && it.i("type") == 1 && isToday(it) }.addProperty("end_time", fmt(t))
                    rec.addProperty("type", 2)
                }
                2 -> bad("Anda sudah absen keluar hari ini")
                else -> bad("Anda tercatat tidak masuk hari ini")
            }
            type == 0 && r.int("location_type") == 2 -> {
                val store = get("stores", r.int("store_id"))
                rec.addProperty("store_id", store.i("id"))
                if (mine("assignments", u).none { it.i("store_id") == store.i("id") && it.i("status") == 1 }) bad("Toko ini bukan penugasan anda")
                val open = openStore(u)
                when {
                    open != null && open.i("store_id") != store.i("id") -> bad("Anda masih check in di toko lain")
                    open != null -> { open.addProperty("end_time", fmt(t)); rec.addProperty("type", 2) }
                    storeStatus(u, store.i("id")) == 2 -> bad("Anda sudah check out dari toko ini hari ini")
                    else -> rec.apply { addProperty("type", 1); addProperty("start_time", fmt(t)); add("end_time", null) }
                }
            }
            else -> bad("Jenis absensi tidak dikenal")
        }
        add("attendances", rec)
        return rec.deepCopy().apply {
            addProperty("status", if (type == 7) overtimeStatus(u) else officeStatus(u))
            addProperty("current_store_id", openStore(u)?.i("store_id") ?: 0)
        }
    }

    private fun isToday(o: JsonObject) = o.s("date_time").startsWith(LocalDate.now().toString())

    private fun JsonObject.isOpen() = get("end_time").let { it == null || it.isJsonNull }

    private fun officeStatus(u: JsonObject): Int {
        val today = LocalDate.now().toString()
        val records = mine("attendances", u).filter { it.i("location_type") == 1 }
        if (records.any { it.i("type") in 3..5 && isToday(it) || it.i("type") == 6 && it.s("start_time").take(10) <= today && today <= it.s("end_time").take(10) }) return 3
        val checkIn = records.lastOrNull { it.i("type") == 1 && isToday(it) } ?: return 0
        return if (checkIn.isOpen()) 1 else 2
    }

    private fun openStore(u: JsonObject) = mine("attendances", u).lastOrNull { it.i("location_type") == 2 && it.i("type") == 1 && isToday(it) && it.isOpen() }

    private fun storeStatus(u: JsonObject, storeId: Int): Int {
        val checkIn = mine("attendances", u).lastOrNull { it.i("location_type") == 2 && it.i("type") == 1 && it.i("store_id") == storeId && isToday(it) } ?: return 0
        return if (checkIn.isOpen()) 1 else 2
    }

    private fun overtimeStatus(u: JsonObject): Int {
        val overtime = mine("attendances", u).lastOrNull { it.i("type") == 7 && isToday(it) } ?: return 0
        return if (LocalDateTime.parse(overtime.s("end_time"), dtf) > now()) 1 else 2
    }

    private fun month(r: Req, u: JsonObject) =
        mine("attendances", u).filter { it.s("date_time").startsWith(String.format("%04d-%02d", r.int("year"), r.int("month"))) }.sortedByDescending { it.s("date_time") }

    // ---- stores and assignments

    private fun assignments(r: Req, u: JsonObject): JsonElement {
        val lat = r.dbl("latitude")
        val lon = r.dbl("longitude")
        val rows = mine("assignments", u).filter { it.i("status") == 1 }.map { it to get("stores", it.i("store_id")) }
            .filter { match(r, it.second, "name", "address") }.map { Triple(it.first, it.second, km(lat, lon, it.second)) }
        val chosen = if (r.p("is_nearby") == "1") rows.filter { it.third <= nearbyKm }.sortedBy { it.third } else rows
        return arr(chosen.map { assignmentOut(it.first, u).apply { addProperty("distance", String.format(Locale.US, "%.2f km", it.third)) } })
    }

    private fun assignmentOut(a: JsonObject, u: JsonObject): JsonObject {
        val s = get("stores", a.i("store_id"))
        return obj("id" to a.i("id"), "store_id" to s.i("id"), "status" to a.i("status"), "store_name" to s.s("name"), "store_image_url" to s.s("image_url"),
            "store_address" to s.s("address"), "store_sub_district" to s.s("sub_district"), "store_district" to name("districts", s.i("district_id")),
            "store_city" to name("cities", s.i("city_id")), "store_province" to name("provinces", s.i("province_id")),
            "store_postal_code" to s.s("postal_code"), "attendance_status" to storeStatus(u, s.i("id")))
    }

    private fun storeOut(s: JsonObject, u: JsonObject) = s.deepCopy().apply {
        addProperty("category", categoryName(s.i("store_category_id"), list("store_categories")) ?: "")
        addProperty("city", name("cities", s.i("city_id")))
        addProperty("province", name("provinces", s.i("province_id")))
        add("assignment", mine("assignments", u).firstOrNull { it.i("store_id") == s.i("id") }?.let { assignmentOut(it, u) } ?: JsonObject())
    }

    private fun postStore(r: Req, u: JsonObject): JsonElement {
        if (r.p("Store[name]").isBlank()) bad("Nama diperlukan")
        val s = obj("id" to nextId("stores"), "user_id" to u.i("id"), "image_url" to (upload(r, "image") ?: bad("Foto toko diperlukan")))
        for (k in listOf("name", "owner_name", "phone", "mobile_phone", "description", "address", "address_description")) s.addProperty(k, r.p("Store[$k]"))
        for (k in listOf("latitude", "longitude", "input_latitude", "input_longitude")) s.addProperty(k, r.dbl("Store[$k]"))
        for (k in listOf("store_category_id", "province_id", "city_id", "district_id")) s.addProperty(k, r.int("Store[$k]"))
        return storeOut(add("stores", s), u)
    }

    private fun categoryName(id: Int, categories: JsonArray): String? {
        for (c in categories.map { it.asJsonObject }) {
            if (c.i("id") == id) return c.s("name")
            categoryName(id, c.getAsJsonArray("childs") ?: continue)?.let { return it }
        }
        return null
    }

    private fun km(lat: Double, lon: Double, s: JsonObject): Double {
        val dLat = Math.toRadians(s.d("latitude") - lat)
        val dLon = Math.toRadians(s.d("longitude") - lon)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(s.d("latitude"))) * sin(dLon / 2).pow(2)
        return 6371 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // ---- transactions, orders, customers, surveys

    private fun assignment(r: Req, u: JsonObject) = own("assignments", r.int("assignment_id"), u)

    private fun ofAssignment(name: String, r: Req, u: JsonObject) = arr(page(mine(name, u).filter { it.i("assignment_id") == r.int("assignment_id") }.desc(), r))

    /** Creates a numbered record (id 0) or updates the caller's record with that id. */
    private fun save(name: String, prefix: String, id: Int, u: JsonObject, body: JsonObject): JsonObject {
        val o = if (id > 0) own(name, id, u) else nextId(name).let { n ->
            add(name, obj("id" to n, "user_id" to u.i("id"), "no" to String.format("%s-%05d", prefix, n), "date_time" to fmt(now())))
        }
        body.entrySet().forEach { o.add(it.key, it.value) }
        return o
    }

    private fun order(name: String, prefix: String, r: Req, u: JsonObject, owner: Pair<String, Int>): JsonElement {
        val details = JsonArray()
        for (i in indices(r, """OrderDetails\[(\d+)]\[product_id]""")) {
            val product = get("products", r.int("OrderDetails[$i][product_id]"))
            val unit = r.int("OrderDetails[$i][unit_qty]")
            val box = r.int("OrderDetails[$i][box_qty]")
            val discount = r.int("OrderDetails[$i][discount]")
            val price = unit * product.i("unit_price") + box * product.i("box_price")
            details.add(obj("id" to ++seq, "product" to product.deepCopy(), "price" to price, "nett_price" to price - discount,
                "unit_qty" to unit, "box_qty" to box, "discount" to discount))
        }
        if (details.size() == 0) bad("Detail order diperlukan")
        return save(name, prefix, r.int("order_id"), u, obj(owner.first to owner.second, "details" to details,
            "total_price" to details.sumOf { it.asJsonObject.i("nett_price") }, "images" to arr(uploads(r, """ImagesFile\[\d+]"""))))
    }

    private fun postInventory(r: Req, u: JsonObject): JsonElement {
        val a = assignment(r, u)
        val product = get("products", r.int("product_id"))
        val details = JsonObject()
        for (location in all("inventory_locations").map { it.i("id") }) {
            val k = "InventoryDetails[$location]"
            if (!r.params.containsKey("$k[unit_qty]") && !r.params.containsKey("$k[box_qty]")) continue
            details.add(location.toString(), obj("id" to ++seq, "unit_qty" to r.int("$k[unit_qty]"), "box_qty" to r.int("$k[box_qty]"),
                "images" to arr(uploads(r, """Images\[$location]\[\d+]"""))))
        }
        return save("inventory_transactions", "INV", r.int("inventory_id"), u, obj("assignment_id" to a.i("id"), "product" to product.deepCopy(), "details" to details))
    }

    private fun postCompetitor(r: Req, u: JsonObject): JsonElement {
        val a = assignment(r, u)
        val product = get("products", r.int("product_id"))
        val details = JsonArray()
        for (i in indices(r, """CompetitorDetails\[(\d+)]\[competitor_name]""")) {
            val k = "CompetitorDetails[$i]"
            val inventories = indices(r, """CompetitorDetails\[$i]\[inventories]\[(\d+)]\[location_id]""").map { j ->
                obj("id" to ++seq, "location_id" to r.int("$k[inventories][$j][location_id]"), "unit_qty" to r.int("$k[inventories][$j][unit_qty]"),
                    "box_qty" to r.int("$k[inventories][$j][box_qty]"))
            }
            details.add(obj("id" to r.int("$k[id]").let { if (it > 0) it else ++seq }, "price" to r.int("$k[price]"), "competitor_name" to r.p("$k[competitor_name]"),
                "merk" to r.p("$k[merk]"), "inventories" to arr(inventories), "images" to arr(uploads(r, """ImagesDetail\[$i]\[\d+]"""))))
        }
        return save("competitor_transactions", "CMP", r.int("competitor_id"), u, obj("assignment_id" to a.i("id"), "product" to product.deepCopy(),
            "price" to r.int("price"), "images" to arr(uploads(r, """ImagesFile\[\d+]""")), "details" to details))
    }

    /** Profile definitions with a "field" fill name, ktp or birthday; the others become the customer's profiles. */
    private fun postCustomer(r: Req, u: JsonObject, name: String, definitions: String, storeId: Int?): JsonElement {
        val c = obj("id" to nextId(name), "user_id" to u.i("id"), "username" to u.s("username"), "name" to "", "ktp" to "")
        if (storeId != null) c.addProperty("store_id", storeId)
        val profiles = JsonArray()
        for (d in all(definitions)) {
            val v = r.p("Profiles[${d.i("id")}]").trim()
            if (v.isEmpty() && d.i("is_required") == 1) bad("${d.s("name")} diperlukan")
            if (v.isNotEmpty() && d.i("data_type") == 3) date(v)
            if (v.isNotEmpty() && d.i("data_type") == 4) dateTime(v)
            if (d.s("field").isNotEmpty()) {
                if (v.isNotEmpty()) c.addProperty(d.s("field"), v)
            } else {
                profiles.add(obj("id" to d.i("id"), "name" to d.s("name"), "value" to v, "data_type" to d.i("data_type")))
            }
        }
        c.add("profiles", profiles)
        return add(name, c)
    }

    private fun matchCustomer(r: Req, c: JsonObject) =
        match(r, c, "name", "ktp") || c.getAsJsonArray("profiles").any { match(r, it.asJsonObject, "value") }

    private fun surveyOut(s: JsonObject, answers: String, withQuestions: Boolean) = s.deepCopy().apply {
        addProperty("question_count", s.getAsJsonArray("questions")?.size() ?: 0)
        addProperty("answer_count", all(answers).count { it.i("survey_id") == s.i("id") })
        if (!withQuestions) remove("questions")
    }

    private fun answer(r: Req, u: JsonObject, surveys: String, answers: String, id: Int): JsonElement {
        val given = JsonObject()
        for (q in get(surveys, id).getAsJsonArray("questions").map { it.asJsonObject.i("id") }) given.addProperty(q.toString(), r.p("answers[$q]"))
        return add(answers, obj("id" to nextId(answers), "survey_id" to id, "user_id" to u.i("id"), "date_time" to fmt(now()), "answers" to given))
    }

    // ---- helpers

    private fun bad(message: String): Nothing = throw ApiError(Status.BAD_REQUEST, message)

    private fun list(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }
    private fun all(name: String) = list(name).map { it.asJsonObject }
    private fun mine(name: String, u: JsonObject) = all(name).filter { it.i("user_id") == u.i("id") }
    private fun find(name: String, id: Int) = all(name).firstOrNull { it.i("id") == id }
    private fun get(name: String, id: Int) = find(name, id) ?: throw ApiError(Status.NOT_FOUND, "Data tidak ditemukan")
    private fun own(name: String, id: Int, u: JsonObject) = get(name, id).takeIf { it.i("user_id") == u.i("id") } ?: throw ApiError(Status.NOT_FOUND, "Data tidak ditemukan")
    private fun add(name: String, o: JsonObject) = o.also { list(name).add(it) }
    private fun nextId(name: String) = (all(name).maxOfOrNull { it.i("id") } ?: 0) + 1
    private fun name(list: String, id: Int) = find(list, id)?.s("name") ?: ""
    private fun List<JsonObject>.desc() = sortedByDescending { it.i("id") }
    private fun <T> page(l: List<T>, r: Req) = l.drop(maxOf(0, r.int("offset"))).take(pageSize)

    private fun match(r: Req, o: JsonObject, vararg keys: String): Boolean {
        val f = r.p("filter").trim().lowercase()
        return f.isEmpty() || keys.any { o.s(it).lowercase().contains(f) }
    }

    private fun indices(r: Req, pattern: String) =
        r.params.keys.mapNotNull { Regex(pattern).matchEntire(it)?.groupValues?.get(1)?.toInt() }.distinct().sorted()

    /** Keeps the uploaded part and gives its path, which responses turn into http://<host>/files/<name>. */
    private fun upload(r: Req, part: String): String? {
        val (tmp, original) = r.files[part] ?: return null
        val ext = original.substringAfterLast('.', "").lowercase().takeIf { it in listOf("jpg", "jpeg", "png") } ?: "jpg"
        val name = "f${++seq}.$ext"
        files[name] = File(tmp).readBytes()
        return "/files/$name"
    }

    private fun uploads(r: Req, pattern: String) = r.files.keys.filter { Regex(pattern).matches(it) }
        .sortedBy { k -> k.replace(Regex("""\d+""")) { it.value.padStart(9, '0') } }.mapNotNull { upload(r, it) }

    private fun now() = LocalDateTime.now().withNano(0)
    private fun fmt(t: LocalDateTime) = t.format(dtf)
    private fun date(s: String) = try { LocalDate.parse(s) } catch (e: Exception) { bad("Tanggal tidak valid: $s") }
    private fun dateTime(s: String) = try { LocalDateTime.parse(s, dtf) } catch (e: Exception) { bad("Waktu tidak valid: $s") }
    private fun time(s: String) = try { LocalTime.parse(s) } catch (e: Exception) { bad("Jam tidak valid: $s") }

    private fun JsonObject.i(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    private fun JsonObject.d(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
    private fun JsonObject.s(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun tree(v: Any?): JsonElement = if (v is JsonElement) v else gson.toJsonTree(v)
    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { add(it.first, tree(it.second)) } }
    private fun arr(l: Iterable<Any?>) = JsonArray().apply { l.forEach { add(tree(it)) } }

    private fun withHost(e: JsonElement, base: String): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { o.add(it.key, withHost(it.value, base)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(withHost(it, base)) } }
        e.isJsonPrimitive && e.asJsonPrimitive.isString && e.asString.startsWith("/files/") -> JsonPrimitive(base + e.asString)
        else -> e
    }

    private fun json(status: Status, body: JsonElement) = newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(body))
}

fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toInt() ?: 8000)
    server.start()
    println("http://127.0.0.1:${server.listeningPort}/api/v1/")
    Thread.currentThread().join()
}
