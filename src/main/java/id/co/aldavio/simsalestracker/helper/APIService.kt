/*
 * Declares the Retrofit contract for the app's backend calls: reading lists and single records for
 * stores, customers, assignments, surveys, orders, inventory, competitor and documentation data,
 * and posting attendance, transactions, new stores and customers, and images. Retrofit builds an
 * implementation from these annotations. Each method returns an unexecuted Call whose body is
 * deserialized into the model named in its type argument, or discarded for Call<Void>. Every
 * method except login carries a token and an imei, in the URL query for GET and DELETE and in the
 * body for POST. Reads use query parameters, simple writes use URL-encoded forms, and writes with
 * files use multipart bodies.
 */
package id.co.aldavio.simsalestracker.helper

import id.co.aldavio.simsalestracker.model.singleton.Assignment
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Category
import id.co.aldavio.simsalestracker.model.singleton.City
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransaction
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import id.co.aldavio.simsalestracker.model.singleton.District
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import id.co.aldavio.simsalestracker.model.singleton.DocumentationCategory
import id.co.aldavio.simsalestracker.model.singleton.DocumentationImage
import id.co.aldavio.simsalestracker.model.singleton.DocumentationTransaction
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransaction
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomer
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomerStore
import id.co.aldavio.simsalestracker.model.singleton.OrderTransaction
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.Province
import id.co.aldavio.simsalestracker.model.singleton.Store
import id.co.aldavio.simsalestracker.model.singleton.Survey
import id.co.aldavio.simsalestracker.model.singleton.Time
import id.co.aldavio.simsalestracker.model.singleton.User

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit.create(APIService::class.java) returns a proxy for this interface, and relative paths
 * resolve against the base URL that Retrofit instance was built with. A Call runs only when
 * execute() or enqueue() is invoked, and each Call can run once, so a retry needs clone().
 */
interface APIService {

    @FormUrlEncoded
    @POST("surveys/answer")
    fun answerSurvey(@Field("token") token: String, @Field("imei") imei: String, @Field("survey_id") survey_id: Int, @FieldMap answers: Map<String, String>): Call<Void>

    /**
     * Same form as answerSurvey, but the id goes out under "survey_store_id".
     */
    @FormUrlEncoded
    @POST("survey-stores/answer")
    fun answerSurveyStore(@Field("token") token: String, @Field("imei") imei: String, @Field("survey_store_id") survey_store_id: Int, @FieldMap answers: Map<String, String>): Call<Void>

    @FormUrlEncoded
    @POST("user/change-password")
    fun changePassword(@Field("token") token: String, @Field("imei") imei: String, @Field("old_password") oldPassword: String, @Field("new_password") newPassword: String): Call<Void>

    /**
     * DELETE has no body here, so the credentials go in the query string. Only the HTTP status
     * signals whether the detail was removed.
     */
    @DELETE("competitor-transaction-detail/{id}")
    fun deleteCompetitorTransactionDetail(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<Void>

    /**
     * The id replaces {id} in the path and the credentials follow as query parameters. For
     * example, id 15 requests competitor-transaction/15?token=…&imei=….
     */
    @GET("competitor-transaction/{id}")
    fun detailCompetitorTransaction(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<CompetitorTransaction>

    /**
     * Same path-plus-query pattern as the other detail lookups, answered with a single
     * Documentation.
     */
    @GET("documentations/{id}")
    fun detailDocumentation(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<Documentation>

    /**
     * Fetches one documentation transaction by its id.
     */
    @GET("documentation-transaction/{id}")
    fun detailDocumentationTransaction(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<DocumentationTransaction>

    /**
     * Fetches one inventory transaction by its id.
     */
    @GET("inventory-transaction/{id}")
    fun detailInventoryTransaction(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<InventoryTransaction>

    /**
     * Fetches one customer order by its id.
     */
    @GET("order-customers/{id}")
    fun detailOrderCustomer(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<OrderCustomer>

    /**
     * Fetches one customer-store order by its id.
     */
    @GET("order-customer-stores/{id}")
    fun detailOrderCustomerStore(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<OrderCustomerStore>

    /**
     * Fetches one order transaction by its id.
     */
    @GET("order-transaction/{id}")
    fun detailOrderTransaction(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<OrderTransaction>

    /**
     * Returns a single Store rather than the ArrayList that getStores returns.
     */
    @GET("stores/{id}")
    fun detailStore(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<Store>

    /**
     * Both survey detail lookups deserialize into the same Survey model, although they hit
     * different paths.
     */
    @GET("surveys/{id}")
    fun detailSurvey(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<Survey>

    /**
     * Answered with Survey as well, so the fields under survey-stores must match that model.
     */
    @GET("survey-stores/{id}")
    fun detailSurveyStore(@Path("id") id: Int, @Query("token") token: String, @Query("imei") imei: String): Call<Survey>

    /**
     * Retrofit turns the Double coordinates into text. The search argument goes out under the name
     * "filter", and is_nearby is a String that is sent exactly as passed, not as a Boolean.
     */
    @GET("assignments")
    fun getAssignments(@Query("token") token: String, @Query("imei") imei: String, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("filter") search: String, @Query("is_nearby") is_nearby: String): Call<List<Assignment>>

    /**
     * Reads one Attendance record and needs only the credentials.
     */
    @GET("attendances/overtime-status")
    fun getAttendanceOvertimeStatus(@Query("token") token: String, @Query("imei") imei: String): Call<Attendance>

    /**
     * locationType is an Int, sent as its decimal text, for example 2 becomes location_type=2.
     */
    @GET("attendances/status")
    fun getAttendanceStatus(@Query("token") token: String, @Query("imei") imei: String, @Query("location_type") locationType: Int): Call<Attendance>

    /**
     * month and year are sent as plain integers. getOvertimes sends the same pair to a different
     * path and gets the same Attendance list type.
     */
    @GET("attendances")
    fun getAttendances(@Query("token") token: String, @Query("imei") imei: String, @Query("month") month: Int, @Query("year") year: Int): Call<List<Attendance>>

    /**
     * Part of a chain: a province id picks its cities, and a city id then picks its districts
     * through getDistricts.
     */
    @GET("cities")
    fun getCities(@Query("token") token: String, @Query("imei") imei: String, @Query("province_id") provinceId: Int): Call<List<City>>

    /**
     * The offset for paging and the assignment_id are passed through unchanged. The same pair
     * appears in the document, inventory and order transaction lists.
     */
    @GET("competitor-transaction")
    fun getCompetitorTransactions(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("assignment_id") assignmentId: Int): Call<List<CompetitorTransaction>>

    /**
     * Returns an ArrayList, like getStoreCustomerProfiles, which reads the same CustomerProfile
     * model from a different path.
     */
    @GET("customer-profiles")
    fun getCustomerProfiles(@Query("token") token: String, @Query("imei") imei: String): Call<ArrayList<CustomerProfile>>

    /**
     * offset and filter are sent together. An empty filter string is still sent as filter= because
     * the parameter is non-null.
     */
    @GET("customers")
    fun getCustomers(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("filter") filter: String): Call<ArrayList<Customer>>

    /**
     * Expects the id of a city that getCities returned.
     */
    @GET("districts")
    fun getDistricts(@Query("token") token: String, @Query("imei") imei: String, @Query("city_id") cityId: Int): Call<ArrayList<District>>

    /**
     * Returns the categories whose ids postDocumentationTransaction sends as category_id.
     */
    @GET("documentation-categories")
    fun getDocumentationCategories(@Query("token") token: String, @Query("imei") imei: String): Call<List<DocumentationCategory>>

    /**
     * Pages documentation transactions for one assignment by offset.
     */
    @GET("documentation-transaction")
    fun getDocumentationTransactions(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("assignment_id") assignmentId: Int): Call<List<DocumentationTransaction>>

    /**
     * Pages documentation records by offset only, with no assignment filter.
     */
    @GET("documentations")
    fun getDocumentations(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int): Call<List<Documentation>>

    /**
     * Lists inventory locations. The request takes no parameters beyond the credentials.
     */
    @GET("inventory-locations")
    fun getInventoryLocations(@Query("token") token: String, @Query("imei") imei: String): Call<List<InventoryLocation>>

    /**
     * Pages inventory transactions for one assignment by offset.
     */
    @GET("inventory-transaction")
    fun getInventoryTransactions(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("assignment_id") assignmentId: Int): Call<List<InventoryTransaction>>

    /**
     * Answered with a single Job object, not a list.
     */
    @GET("job")
    fun getJob(@Query("token") token: String, @Query("imei") imei: String): Call<Job>

    /**
     * Pages orders for one customer store, identified by customer_store_id.
     */
    @GET("order-customer-stores")
    fun getOrderCustomerStores(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("customer_store_id") customerStoreId: Int): Call<List<OrderCustomerStore>>

    /**
     * Pages orders for one customer, identified by customer_id.
     */
    @GET("order-customers")
    fun getOrderCustomers(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("customer_id") customerId: Int): Call<List<OrderCustomer>>

    /**
     * Pages order transactions for one assignment by offset.
     */
    @GET("order-transaction")
    fun getOrderTransactions(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("assignment_id") assignmentId: Int): Call<List<OrderTransaction>>

    /**
     * Same month and year query as getAttendances, on the overtime path.
     */
    @GET("attendances/overtime")
    fun getOvertimes(@Query("token") token: String, @Query("imei") imei: String, @Query("month") month: Int, @Query("year") year: Int): Call<List<Attendance>>

    /**
     * Fetches the product list. The request carries only the credentials.
     */
    @GET("products")
    fun getProducts(@Query("token") token: String, @Query("imei") imei: String): Call<List<Product>>

    /**
     * Returns the User for the given credentials, the same model that login and uploadAvatar
     * return.
     */
    @GET("user/profile")
    fun getProfile(@Query("token") token: String, @Query("imei") imei: String): Call<User>

    /**
     * Top of the province, city and district chain. It needs only the credentials.
     */
    @GET("provinces")
    fun getProvinces(@Query("token") token: String, @Query("imei") imei: String): Call<ArrayList<Province>>

    /**
     * Returns the Category list whose ids submitStore sends as Store[store_category_id].
     */
    @GET("stores/categories")
    fun getStoreCategories(@Query("token") token: String, @Query("imei") imei: String): Call<ArrayList<Category>>

    /**
     * Same CustomerProfile model as getCustomerProfiles, taken from the store variant of the path.
     */
    @GET("customer-profile-stores")
    fun getStoreCustomerProfiles(@Query("token") token: String, @Query("imei") imei: String): Call<ArrayList<CustomerProfile>>

    /**
     * Like getCustomers, but it adds store_id, and the query keeps this parameter order: token,
     * imei, store_id, offset, filter.
     */
    @GET("customer-stores")
    fun getStoreCustomers(@Query("token") token: String, @Query("imei") imei: String, @Query("store_id") store_id: Int, @Query("offset") offset: Int, @Query("filter") filter: String): Call<ArrayList<Customer>>

    /**
     * Pages stores by offset with a text filter.
     */
    @GET("stores")
    fun getStores(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("filter") filter: String): Call<ArrayList<Store>>

    /**
     * Lists surveys for one store and pages them by offset.
     */
    @GET("survey-stores")
    fun getSurveyStores(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int, @Query("store_id") store_id: Int): Call<ArrayList<Survey>>

    /**
     * Lists general surveys and pages them by offset.
     */
    @GET("surveys")
    fun getSurveys(@Query("token") token: String, @Query("imei") imei: String, @Query("offset") offset: Int): Call<ArrayList<Survey>>

    /**
     * Returns a Time object from the server.
     */
    @GET("time")
    fun getTime(@Query("token") token: String, @Query("imei") imei: String): Call<Time>

    /**
     * The only method without a token field. It sends username, password, code and imei as form
     * fields and answers with a User.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") username: String, @Field("password") password: String, @Field("code") code: String, @Field("imei") imei: String): Call<User>

    /**
     * status is an Int sent as its decimal text together with the store id.
     */
    @FormUrlEncoded
    @POST("assignments")
    fun postAssignment(@Field("token") token: String, @Field("imei") imei: String, @Field("store_id") storeId: Int, @Field("status") status: Int): Call<Void>

    /**
     * The postAttendance overloads all post to one path and differ only in the fields they send.
     * Kotlin picks an overload at compile time from the argument count and types. Kotlin never
     * widens Int to Double, so the coordinates must be Double values to land here.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("latitude") latitude: Double, @Field("longitude") longitude: Double): Call<Attendance>

    /**
     * Adds description and late_description to the coordinate form. Both are non-null Strings, so
     * an empty one is still sent as an empty field.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("latitude") latitude: Double, @Field("longitude") longitude: Double, @Field("description") description: String, @Field("late_description") late_description: String): Call<Attendance>

    /**
     * The Boolean goes out as the text true or false, for example everywhere=true.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("latitude") latitude: Double, @Field("longitude") longitude: Double, @Field("everywhere") everywhere: Boolean): Call<Attendance>

    /**
     * Combines the everywhere flag with both descriptions in one form.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("latitude") latitude: Double, @Field("longitude") longitude: Double, @Field("everywhere") everywhere: Boolean, @Field("description") description: String, @Field("late_description") late_description: String): Call<Attendance>

    /**
     * The store_id Int comes before the Double coordinates. Six parameters and that type order
     * keep this overload apart from the five-parameter one above.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("store_id") storeId: Int, @Field("latitude") latitude: Double, @Field("longitude") longitude: Double): Call<Attendance>

    /**
     * Sends type and description with no coordinates. The Int in the fourth position is what
     * separates it from the coordinate overload.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("type") type: Int, @Field("description") description: String): Call<Attendance>

    /**
     * Adds start_date and end_date as Strings whose format the caller chooses.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("location_type") location_type: Int, @Field("type") type: Int, @Field("description") description: String, @Field("start_date") start_date: String, @Field("end_date") end_date: String): Call<Attendance>

    /**
     * The only form overload without location_type. It sends start_time and end_time instead.
     */
    @FormUrlEncoded
    @POST("attendances")
    fun postAttendance(@Field("token") token: String, @Field("imei") imei: String, @Field("type") type: Int, @Field("description") description: String, @Field("start_time") start_time: String, @Field("end_time") end_time: String): Call<Attendance>

    /**
     * All multipart overloads take only RequestBody parameters plus one image part. Each one has a
     * different parameter count, from 4 here to 11, and that count alone selects it. The compiler
     * cannot catch swapped RequestBody arguments. The image part's name comes from the
     * MultipartBody.Part itself.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Five parameters: adds store_id ahead of the image.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("store_id") storeId: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Six parameters: coordinates and image, without a store.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("latitude") latitude: RequestBody, @Part("longitude") longitude: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Seven parameters: store_id and then the coordinates.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("store_id") storeId: RequestBody, @Part("latitude") latitude: RequestBody, @Part("longitude") longitude: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Eight parameters: everywhere and everywhereHack are sent as parts under exactly those names.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("latitude") latitude: RequestBody, @Part("longitude") longitude: RequestBody, @Part("everywhere") everywhere: RequestBody, @Part("everywhereHack") everywhereHack: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Nine parameters, with no coordinates. Each description body goes out under the part name
     * declared for it.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("description") description: RequestBody, @Part("late_description") late_description: RequestBody, @Part("descriptionHack") descriptionHack: RequestBody, @Part("lateDescriptionHack") lateDescriptionHack: RequestBody, @Part("lateDescriptionHack1") lateDescriptionHack1: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Ten parameters: coordinates plus the four description parts.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("latitude") latitude: RequestBody, @Part("longitude") longitude: RequestBody, @Part("description") description: RequestBody, @Part("late_description") late_description: RequestBody, @Part("descriptionHack") descriptionHack: RequestBody, @Part("lateDescriptionHack") lateDescriptionHack: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Eleven parameters, the largest set: coordinates, everywhere and the description parts.
     */
    @Multipart
    @POST("attendances")
    fun postAttendance(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("location_type") location_type: RequestBody, @Part("latitude") latitude: RequestBody, @Part("longitude") longitude: RequestBody, @Part("everywhere") everywhere: RequestBody, @Part("description") description: RequestBody, @Part("late_description") late_description: RequestBody, @Part("descriptionHack") descriptionHack: RequestBody, @Part("lateDescriptionHack") lateDescriptionHack: RequestBody, @Part image: MultipartBody.Part): Call<Attendance>

    /**
     * Parts appear in the body in parameter order. Each map key becomes a part name, and each list
     * element is appended under the name it carries. The image files therefore follow their own
     * map entries, and the detail images come last.
     */
    @Multipart
    @POST("competitor-transaction")
    fun postCompetitorTransaction(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("assignment_id") assignmentId: RequestBody, @Part("competitor_id") competitorId: RequestBody, @Part("product_id") product_id: RequestBody, @Part("price") price: RequestBody, @PartMap images: MutableMap<String, RequestBody>, @Part imageFiles: List<MultipartBody.Part>, @PartMap details: MutableMap<String, RequestBody>, @Part imageDetails: MutableList<MultipartBody.Part>): Call<Void>

    /**
     * date_time is taken as text, so the caller formats the timestamp.
     */
    @FormUrlEncoded
    @POST("documentations")
    fun postDocumentation(@Field("token") token: String, @Field("imei") imei: String, @Field("title") title: String, @Field("description") description: String, @Field("date_time") timeStamp: String): Call<Void>

    /**
     * The details map is flattened into one part per entry, and each image in the list follows as
     * its own part.
     */
    @Multipart
    @POST("documentation-transaction")
    fun postDocumentationTransaction(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("assignment_id") assignmentId: RequestBody, @Part("documentation_id") documentationId: RequestBody, @Part("category_id") category_id: RequestBody, @PartMap details: MutableMap<String, RequestBody>, @Part images: MutableList<MultipartBody.Part>): Call<Void>

    /**
     * Same shape as the other transactions, with inventory_id and product_id. Images come in a
     * read-only List.
     */
    @Multipart
    @POST("inventory-transaction")
    fun postInventoryTransaction(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("assignment_id") assignmentId: RequestBody, @Part("inventory_id") inventoryId: RequestBody, @Part("product_id") product_id: RequestBody, @PartMap details: MutableMap<String, RequestBody>, @Part images: List<MultipartBody.Part>): Call<Void>

    /**
     * Image parts come from the list and are appended one after another.
     */
    @Multipart
    @POST("order-customers")
    fun postOrderCustomer(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("customer_id") customerId: RequestBody, @Part("order_id") orderId: RequestBody, @PartMap details: MutableMap<String, RequestBody>, @Part images: MutableList<MultipartBody.Part>): Call<Void>

    /**
     * Mirrors postOrderCustomer, keyed by customer_store_id instead of customer_id.
     */
    @Multipart
    @POST("order-customer-stores")
    fun postOrderCustomerStore(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part("customer_store_id") customerStoreId: RequestBody, @Part("order_id") orderId: RequestBody, @PartMap details: MutableMap<String, RequestBody>, @Part images: MutableList<MultipartBody.Part>): Call<Void>

    /**
     * Sends assignment_id and order_id, then one part per details entry, then the images in list
     * order.
     */
    @Multipart
    @POST("order-transaction")
    fun postOrderTransaction(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody,
                             @Part("assignment_id") assignmentId: RequestBody,
                             @Part("order_id") orderId: RequestBody,
                             @PartMap details: MutableMap<String, RequestBody>,
                             @Part images: MutableList<MultipartBody.Part>): Call<Void>

    /**
     * Sends the device's Firebase messaging token alongside the API credentials. With Call<Void>
     * only the status code is checked.
     */
    @FormUrlEncoded
    @POST("user/firebase-token")
    fun registerFirebaseToken(@Field("token") token: String,
                              @Field("imei") imei: String,
                              @Field("firebase_token") firebaseToken: String): Call<Void>

    /**
     * Each profiles entry becomes its own form field, so the map keys must be the field names the
     * server expects. The created Customer comes back in the response.
     */
    @FormUrlEncoded
    @POST("customers")
    fun submitCustomer(@Field("token") token: String, @Field("imei") imei: String, @FieldMap profiles: MutableMap<String, String>): Call<Customer>

    /**
     * The bracketed part names group the store attributes under Store. Fifteen attribute parts are
     * all RequestBody, so their argument order is unchecked. Both latitude/longitude and
     * input_latitude/input_longitude are sent, and exactly one image part is required.
     */
    @Multipart
    @POST("stores")
    fun submitStore(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody,
                    @Part("Store[name]") store_name : RequestBody,
                    @Part("Store[owner_name]") owner_name : RequestBody,
                    @Part("Store[phone]") phone : RequestBody,
                    @Part("Store[mobile_phone]") mobile_phone : RequestBody,
                    @Part("Store[latitude]") latitude : RequestBody,
                    @Part("Store[longitude]") longitude : RequestBody,
                    @Part("Store[input_latitude]") input_latitude : RequestBody,
                    @Part("Store[input_longitude]") input_longitude : RequestBody,
                    @Part("Store[store_category_id]") store_category_id : RequestBody,
                    @Part("Store[description]") description : RequestBody,
                    @Part("Store[province_id]") province_id : RequestBody,
                    @Part("Store[city_id]") city_id : RequestBody,
                    @Part("Store[district_id]") district_id : RequestBody,
                    @Part("Store[address]") address : RequestBody,
                    @Part("Store[address_description]") address_description : RequestBody,
                    @Part image: MultipartBody.Part): Call<Store>

    /**
     * Same profiles map as submitCustomer, plus a store_id Int that ties the customer to a store.
     */
    @FormUrlEncoded
    @POST("customer-stores")
    fun submitStoreCustomer(@Field("token") token: String, @Field("imei") imei: String, @Field("store_id") store_id: Int, @FieldMap profiles: MutableMap<String, String>): Call<Customer>

    /**
     * The avatar part carries its own name and file. The updated User is returned.
     */
    @Multipart
    @POST("user/avatar")
    fun uploadAvatar(@Part("token") token: RequestBody, @Part("imei") imei: RequestBody, @Part avatar: MultipartBody.Part): Call<User>

    /**
     * Attaches one image to the documentation given by documentation_id and returns the stored
     * DocumentationImage.
     */
    @Multipart
    @POST("documentation-image")
    fun uploadDocumentationImage(@Part("token") token: RequestBody,
                                 @Part("imei") imei: RequestBody,
                                 @Part("documentation_id") documentationId: RequestBody,
                                 @Part image: MultipartBody.Part): Call<DocumentationImage>
}
