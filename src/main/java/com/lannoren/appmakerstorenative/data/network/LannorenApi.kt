/*
 * Describes, as Retrofit 1 annotations, the HTTP calls the app makes to its backend: app
 * configuration and content, per-gadget features (calendar, events, booking, programs, promo,
 * take-away cart and checkout, information items, stamps), end-user accounts and delivery
 * locations, plus a few auxiliary endpoints. Most paths are built from the companion's API_VERSION
 * and APP_UID constants, and gadget calls add an added-widget-id segment that picks the placed
 * gadget instance. Each method returns its parsed result directly instead of taking a callback, so
 * a call blocks its thread until the response arrives and cannot run on Android's main thread. The
 * interface holds no state; session tokens and ids come from callers on every call.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel
import com.lannoren.appmakerstorenative.data.entity.Captcha
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse
import com.lannoren.appmakerstorenative.data.entity.PromoCarts
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel
import com.lannoren.appmakerstorenative.data.entity.SearchItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.entity.program.FormResult
import com.lannoren.appmakerstorenative.data.entity.program.Participation
import com.lannoren.appmakerstorenative.data.entity.program.Program
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcRequest
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.request.CreateEmailListItemRequest
import com.lannoren.appmakerstorenative.data.realm.AppPublishData
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.gadgets.twitter.realm.TwitterResponse
import com.google.gson.JsonObject
import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.Field
import retrofit.http.FieldMap
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.Headers
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.http.Query
import retrofit.http.QueryMap
import retrofit.mime.MultipartTypedOutput

interface LannorenApi {

    /**
     * Needs no arguments because API_VERSION and APP_UID fix the whole path; with API_VERSION 17
     * it begins "/native/api/v17/apps/".
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/publish_datas/android.json")
    fun getAppPublishData(): AppPublishData

    /**
     * Both query values are nullable. Retrofit 1 leaves a null query value out of the URL, so
     * passing null for widgetIds sends no added_widget_ids parameter at all, not an empty one.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID.json")
    fun getAppContent(
        @Query("session_id") sessionId: String?,
        @Query("added_widget_ids") widgetIds: String?
    ): RealmAppContent

    /**
     * Status request with a fixed path and no parameters, like the publish-data and credentials
     * calls.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/status.json")
    fun getAppStatusRequest(): RealmAppStatus

    @GET("/native/api/v$API_VERSION/apps/$APP_UID/credentials.json")
    fun getAppCredentials(): AppCredentials

    /**
     * The converter serialises calendarDataModel to JSON, and the explicit headers declare JSON
     * for both request and response. The created record comes back as the nested CalendarData
     * type.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/calendar/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarCreateData(
        @Path("added-widget-id") addedWidgetId: Long,
        @Body calendarDataModel: CalendarDataModel
    ): CalendarDataModel.CalendarData

    /**
     * Argument order does not matter to Retrofit because each annotation binds its own value.
     * calendarDataId is a String here but a Long in calendarGetData; both become the same path
     * text, since 42 and "42" each yield ".../datas/42.json".
     */
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarEditData(
        @Path("added-widget-id") addedWidgetId: Long,
        @Body calendarDataModel: CalendarDataModel,
        @Path("calendar-data-id") calendarDataId: String
    ): CalendarDataModel.CalendarData

    /**
     * Reads one calendar record. The id is a primitive Long, so a value is always present for the
     * path.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarGetData(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("calendar-data-id") calendarDataId: Long
    ): CalendarDataModel.CalendarData

    /**
     * The search bounds are sent as search[start_at] and search[end_at], and Retrofit URL-encodes
     * the brackets. A null bound is dropped from the query. The date format of the strings is
     * decided by callers.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/calendar/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarListData(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("search[start_at]") searchStartAt: String?,
        @Query("search[end_at]") searchEndAt: String?
    ): CalendarDataModel.CalendarDataList

    /**
     * Declared to return Void, so no body is parsed. Success shows only as the absence of a thrown
     * error.
     */
    @DELETE("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarRemoveData(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("calendar-data-id") calendarDataId: String?
    ): Void

    /**
     * Not scoped to APP_UID, so the country list is the same for any app using this version.
     */
    @GET("/native/api/v$API_VERSION/countries.json")
    fun getCountryItems(): Country.CountryList

    /**
     * Form-encoded: the address goes in the request body as the field email_data[email], not in
     * the URL. Retrofit 1 omits a field whose value is null.
     */
    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/email/datas.json")
    fun createEmailListItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Field("email_data[email]") email: String?
    ): CreateEmailListItemRequest

    /**
     * requestId is a primitive Long and is always sent as id. A null uuid is left out of the
     * query.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/events/check_status.json")
    fun eventsCheckGuestStatus(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("id") requestId: Long, @Query("uuid") uuid: String?
    ): EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList

    /**
     * Both form fields are nullable, and a null one is simply not written into the form body.
     */
    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/events/refuse.json")
    fun eventsRefusedAttend(
        @Path("added-widget-id") addedWidgetId: Long,
        @Field("id") attendId: Long?,
        @Field("uuid") uuid: String?
    ): EventsRefuseAttendResponse

    /**
     * The event id is a path segment and uuid is an optional query value.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/events/{eventId}/attends.json")
    fun eventsAllAttends(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("eventId") eventId: Long,
        @Query("uuid") uuid: String?
    ): EventsAllAttendsResponse

    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/events/create")
    fun eventsCreateAttendee(
        @Path("added-widget-id") addedWidgetId: Long,
        @FieldMap fields: Map<String, String>?
    ): Void

    /**
     * Both ids are path segments; the result is a wrapper around the channel's video items.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/aparat/channel/{id}.json")
    fun getAparatVideos(@Path("added-widget-id") addedWidgetId: Long, @Path("id") channelId: Long): RealmAparatItem.RealmAparatItemsWrapper

    /**
     * Asks for one day's booking data. Each of year, month and day is omitted from the query when
     * null.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/booking/day.json")
    fun getBooking(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("year") year: Int?,
        @Query("month") month: Int?,
        @Query("day") day: Int?
    ): BookingDayJson

    /**
     * The JsonObject body is assembled by the caller, so the layout of the booking request is
     * defined at the call site, not here.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/booking/create.json")
    fun createBooking(@Path("added-widget-id") addedWidgetId: Long, @Body body: JsonObject): Void

    /**
     * The argument named programId fills the participation_id placeholder, so it must hold a
     * participation id.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/participations/{participation_id}.json")
    fun getProgramParticipation(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("participation_id") programId: Long?
    ): Participation

    /**
     * Lists participations for one gadget instance, with no filter parameters.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/participations.json")
    fun getProgramParticipations(@Path("added-widget-id") addedWidgetId: Long): Participation.ParticipationsList

    /**
     * PUT to save_form. It shares its path shape with sendProgramFormResultsToUser, and the two
     * differ only in HTTP verb, final segment and return type. The participation, step and gadget
     * ids together address the step.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/save_form.json")
    fun saveProgramStep(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("participation_id") participationId: Long,
        @Path("step_id") stepId: Long,
        @Body body: JsonObject
    ): FormResult

    /**
     * POST to send_form. It returns Void, so unlike saveProgramStep no FormResult is parsed.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/send_form.json")
    fun sendProgramFormResultsToUser(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("participation_id") participationId: Long,
        @Path("step_id") stepId: Long,
        @Body body: JsonObject
    ): Void

    /**
     * Addresses program data (datas/{program_data_id}) rather than a participation, yet the
     * response is parsed as a Participation.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/datas/{program_data_id}/next_step.json")
    fun moveProgramToNextStep(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("program_data_id") programId: Long,
        @Body body: JsonObject
    ): Participation

    /**
     * Fetches one program by id. The optional code goes as a query value and is dropped when null.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/datas/{program_data_id}.json")
    fun getProgramDetails(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("program_data_id") programId: Long,
        @Query("code") code: String?
    ): Program

    /**
     * Looks a program up by code alone. If code is null the request has no code parameter.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/datas/by_code.json")
    fun getProgramByCode(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("code") code: String?
    ): Program

    /**
     * Lists all programs of the gadget instance. getUserPrograms below differs only by the my_list
     * segment.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/datas.json")
    fun getPrograms(@Path("added-widget-id") addedWidgetId: Long): Program.ProgramsList

    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/program/datas/my_list.json")
    fun getUserPrograms(@Path("added-widget-id") addedWidgetId: Long): Program.ProgramsList

    /**
     * App-wide search, not tied to a gadget instance. The text goes in the q[text] query
     * parameter.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/datas_search.json")
    fun getSearchItems(@Query("q[text]") query: String?): SearchItem.SearchItemsList

    /**
     * The promo cart is identified by the session token passed as a query value.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/promo/carts.json")
    fun promoShowCartItems(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("api_session_token") apiSessionToken: String?
    ): PromoCarts

    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/promo/datas.json")
    fun getPromoContent(@Path("added-widget-id") addedWidgetId: Long): RealmPromoContent

    /**
     * Same form-field mechanism as eventsCreateAttendee: each map entry becomes one form field,
     * and nothing is parsed back.
     */
    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/form_editor/create_result.json")
    fun formEditorSendRequest(
        @Path("added-widget-id") addedWidgetId: Long,
        @FieldMap fields: Map<String, String>?
    ): Void

    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{gadget-id}.json")
    fun getGadget(@Path("gadget-id") gadgetId: Long, @QueryMap queryMap: Map<String, String>?): RealmGadget

    /**
     * Declared JSON headers with a typed body. The same response type is also returned by the two
     * fast cart calls below.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/items.json")
    fun takeAwayAddToCart(
        @Path("added-widget-id") addedWidgetId: Long,
        @Body request: TakeAwayAddToCartEntity
    ): TakeAwayAddToCartResponse

    /**
     * A DELETE carrying no body, so the session token travels as a query value.
     */
    @DELETE("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/remove.json")
    fun takeAwayRemoveFromCartFast(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("product-id") productId: Long,
        @Query("api_session_token") apiSessionToken: String?
    ): TakeAwayAddToCartResponse

    /**
     * Unlike takeAwayRemoveFromCartFast, the product id sits in the path and the request data goes
     * in the JSON body.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/add.json")
    fun takeAwayAddToCartFast(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("product-id") productId: Long,
        @Body request: TakeAwayAddToCartEntity
    ): TakeAwayAddToCartResponse

    /**
     * Reads the current cart for the session token and parses it as a TakeAwayOrder.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayShowCartItems(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("api_session_token") apiSessionToken: String?
    ): TakeAwayOrder

    /**
     * PUT replacing cart contents from the entity. It returns Void, so callers re-read the cart to
     * see the result.
     */
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayUpdateCartItems(
        @Path("added-widget-id") addedWidgetId: Long,
        @Body entity: TakeAwayUpdateCartEntity
    ): Void

    /**
     * itemType fills a free path segment, so the caller picks the collection: itemType "products"
     * with itemId 5 gives ".../cart/products/5.json".
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @DELETE("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/{item-type}/{item-id}.json")
    fun takeAwayRemoveItemFromCart(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-type") itemType: String,
        @Path("item-id") itemId: Long,
        @Query("api_session_token") apiSessionToken: String?
    ): ErrorResponse

    /**
     * Form-encoded confirmation. The result is parsed as ErrorResponse, which callers inspect to
     * learn whether the server reported a problem.
     */
    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/confirm.json")
    @Headers("Accept: application/json")
    fun takeAwayConfirmPaypalOrder(
        @Path("added-widget-id") addedWidgetId: Long,
        @Field("identifier") paypalIdentifier: String?,
        @Field("api_session_token") apiSessionToken: String?
    ): ErrorResponse

    /**
     * Sends the payment token and session token as form fields and parses the result as an
     * ErrorResponse, as the confirm call does.
     */
    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/purchase/stripe.json")
    @Headers("Accept: application/json")
    fun takeAwayStripePurchase(
        @Path("added-widget-id") addedWidgetId: Long,
        @Field("stripe_token") stripeToken: String?,
        @Field("api_session_token") apiSessionToken: String?
    ): ErrorResponse

    /**
     * Needs only the session token, which is sent as a form field.
     */
    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/purchase/points.json")
    @Headers("Accept: application/json")
    fun takeAwayPointsPurchase(
        @Path("added-widget-id") addedWidgetId: Long,
        @Field("api_session_token") apiSessionToken: String?
    ): ErrorResponse

    /**
     * A GET with the session token in the query. The declared return type is nullable, unlike most
     * methods here.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/midtrans/token.json")
    fun takeAwayGetMidtransToken(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("api_session_token") sessionToken: String?
    ): TakeAwayPaymentFragment.MidtransResponse?

    @FormUrlEncoded
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/process.json")
    @Headers("Accept: application/json")
    fun takeAwayProcessOrder(
        @Path("added-widget-id") addedWidgetId: Long,
        @FieldMap fields: Map<String, String>
    ): ErrorResponse

    /**
     * Loads the tab layout of one take-away gadget instance.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/tabs.json")
    fun getTakeAwayTabsItems(@Path("added-widget-id") addedWidgetId: Long): TakeAwayTabsGadgetItems

    /**
     * Uses exactly the same path as getInformationGadgetItem. Only the declared return type
     * differs, so the method the caller picks decides which model the response is parsed into.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getTakeAwayGadgetItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long): RealmTakeAwayItem

    /**
     * sequence fills the next-or-prev segment verbatim. Any string is accepted here, so callers
     * must pass a value the server routes.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/datas/{item-id}/{next-or-prev}.json")
    fun getTakeAwayNextItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long,
        @Path("next-or-prev") sequence: String
    ): RealmTakeAwayItem

    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getInformationGadgetItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long
    ): RealmInformationItem

    /**
     * Creates an information item from a caller-built JSON object.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/information.json")
    fun createInformationItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Body body: JsonObject
    ): RealmInformationItem

    /**
     * Same path as updateInformationItemImage. This variant sends a JSON body, while the other
     * sends multipart data.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long,
        @Body body: JsonObject
    ): RealmInformationItem

    /**
     * MultipartTypedOutput supplies its own multipart content type, which allows file parts to be
     * sent to the update path.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItemImage(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long,
        @Body body: MultipartTypedOutput
    ): RealmInformationItem

    /**
     * Paged listing. Every query value is nullable and omitted when null. The scope and load
     * parameter names are bound to allLevels and elementType as they stand.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/datas.json")
    fun getTakeAwayGadgetItems(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("category_id") categoryId: Long?,
        @Query("page") page: Int?,
        @Query("per_page") perPage: Int?,
        @Query("search[text]") searchQuery: String?,
        @Query("scope") allLevels: String?,
        @Query("load") elementType: String?
    ): TakeAwayGadgetItemWrapper


    /**
     * A single category comes back as a RealmTakeAwayItem, the same type as a product item.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/categories/{category-id}.json")
    fun getTakeAwayCategoryById(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("category-id") categoryId: Long
    ): RealmTakeAwayItem

    /**
     * Same next-or-prev mechanism as getTakeAwayNextItem, applied to categories.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/categories/{category-id}/{next-or-prev}.json")
    fun getTakeAwayNextCategoryItems(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("category-id") categoryId: Long,
        @Path("next-or-prev") sequence: String
    ): RealmTakeAwayItem

    /**
     * POSTs a caller-built JSON body against an existing order id. The new cart state comes back
     * as a TakeAwayOrder.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/orders/{order-id}/reorder.json")
    fun takeAwayReorder(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("order-id") orderId: Long,
        @Body jsonObject: JsonObject
    ): TakeAwayOrder

    /**
     * Overloads the name getTakeAwayGadgetItems with a different parameter list and an app-wide
     * search path. Kotlin picks the overload from the arguments, and the trailing comma is legal
     * Kotlin.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/ta_datas_search.json")
    fun getTakeAwayGadgetItems(
        @Query("page") page: Int?,
        @Query("per_page") perPage: Int?,
        @Query("search[text]") searchQuery: String?,
    ): TakeAwayGadgetItemWrapper

    /**
     * provider fills the path segment, and the social data goes as a JSON body and comes back in
     * the same type.
     */
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/end_users/authentications/link/{provider}.json")
    fun linkEndUserAuthentication(
        @Path("provider") provider: String,
        @Body socialModel: SocialModel
    ): SocialModel

    /**
     * DELETE without a body; only the provider segment identifies what to unlink.
     */
    @DELETE("/native/api/v$API_VERSION/apps/$APP_UID/end_users/authentications/unlink/{provider}.json")
    fun unlinkEndUserAuthentication(@Path("provider") provider: String): SocialModel

    /**
     * Posts to me/confirm. confirmUserSms below posts to me/confirm/sms, so the two are separate
     * steps of the confirmation flow.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/me/confirm.json")
    fun requestNewSmsCode(@Body body: JsonObject): Void

    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/me/confirm/sms.json")
    fun confirmUserSms(@Body body: JsonObject): Void

    /**
     * Signs in with the login model, and the user record is parsed from the response.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/signin.json")
    fun endUserLogin(@Body loginModel: LoginModel): RealmUser

    /**
     * Annotation order is irrelevant; this form-encoded POST sends only the session token.
     */
    @Headers("Accept: application/json")
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/take_away/cart/request_invoice.json")
    @FormUrlEncoded
    fun takeAwayRequestInvoice(
        @Path("added-widget-id") addedWidgetId: Long,
        @Field("api_session_token") apiSessionToken: String?
    ): ErrorResponse

    /**
     * Updates the current user with a SignUpModel body, despite the parameter name.
     */
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/end_users/me/update.json")
    fun endUserUpdate(@Body loginModel: SignUpModel): RealmUser

    /**
     * Password change, forgotten-password and reset calls all take caller-built JSON bodies and
     * return no parsed body.
     */
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/end_users/me/change_password.json")
    fun changePassword(@Body body: JsonObject): Void

    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/forgot_password.json")
    fun restorePassword(@Body body: JsonObject): Void

    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/reset_password.json")
    fun resetPassword(@Body body: JsonObject): Void

    /**
     * Outside the versioned app path, so API_VERSION and APP_UID do not affect it. Both query
     * values are omitted when null.
     */
    @GET("/proxy/twitter")
    fun getTwitterItemResponseList(
        @Query("twitter_api[path]") twitterApiPath: String?,
        @Query("twitter_api[params][screen_name]") userName: String?
    ): TwitterResponse.TwitterResponseList

    /**
     * Lists stamp items for the session id given in the query.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/stamp/items.json")
    fun getStampItems(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("session_id") sessionId: String?
    ): StampResponse

    /**
     * Mixes query values with a JSON body. The primitive id means stamp_data_id is always sent.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/stamp/create.json")
    fun createStamp(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("stamp_data_id") id: Long,
        @Query("session_id") sessionId: String?,
        @Body body: JsonObject
    ): StampResponse.StampCreate

    /**
     * Same shape as createStamp, but the id is nullable, so stamp_data_id is left out when null.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/stamp/clear.json")
    fun clearStamp(
        @Path("added-widget-id") addedWidgetId: Long,
        @Query("stamp_data_id") id: Long?,
        @Query("session_id") sessionId: String?,
        @Body body: JsonObject
    ): StampResponse.StampCreate

    /**
     * Posts the access request as JSON and parses any server error into ErrorResponse.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/request_access.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun requestAccess(@Body requestAccessModel: RequestAccessModel): ErrorResponse


    /**
     * Sign-up returns the created user record, as sign-in does.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/signup.json")
    fun endUserSignUp(@Body loginModel: SignUpModel): RealmUser

    /**
     * Outside the versioned app path. It takes the session token as a query value.
     */
    @GET("/api_captcha/new.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getCaptcha(@Query("api_session_token") apiSessionToken: String?): Captcha

    /**
     * Delivery locations follow one pattern: POST to create, PUT and DELETE on /locations/{id},
     * and GET on the collection to list.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/end_users/locations.json")
    fun createDeliveryLocation(@Body deliveryLocation: JsonObject): DeliveryLocation

    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/end_users/locations/{id}.json")
    fun updateDeliveryLocation(
        @Path("id") locationId: Long,
        @Body deliveryLocation: JsonObject
    ): DeliveryLocation

    @DELETE("/native/api/v$API_VERSION/apps/$APP_UID/end_users/locations/{id}.json")
    fun removeDeliveryLocation(@Path("id") locationId: Long): DeliveryLocation

    @GET("/native/api/v$API_VERSION/apps/$APP_UID/end_users/locations.json")
    fun getDeliveryLocations(): DeliveryLocation.DeliveryLocationList

    /**
     * period fills a path segment and is nullable at the call site.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/end_users/orders/period/{period}.json")
    fun getOrderHistory(@Path("period") period: String?): TakeAwayOrdersResponse

    /**
     * Fetches the signed-in user's record.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/end_users/me.json")
    fun getLoginUserItem(): RealmUser

    /**
     * Returns a raw JsonObject, so callers must read the response fields themselves.
     */
    @GET("/native/api/v$API_VERSION/apps/$APP_UID/end_users/me/check.json")
    fun isUserExists(): JsonObject

    /**
     * Not scoped to APP_UID. Coordinates and locale are sent as strings and omitted when null.
     */
    @GET("/native/api/v$API_VERSION/forecast/ten_days.json")
    fun getForecastItem(
        @Query("latitude") latitude: String?,
        @Query("longitude") longitude: String?,
        @Query("locale") locale: String?
    ): ForecastItem

    /**
     * Posts a JSON-RPC request envelope and parses a JSON-RPC response. The path is outside the
     * versioned app path.
     */
    @POST("/pm_api/gcm_registration")
    fun registerForPushes(@Body body: JsonRpcRequest): JsonRpcResponse

    /**
     * Creates a guestlist entry from a caller-built JSON body.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/guestlist.json")
    fun createEventsItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Body body: JsonObject
    ): RealmEventsItem

    /**
     * Rates an information item, addressed by gadget instance and item id.
     */
    @POST("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/information/{item-id}/ratings/create.json")
    fun createRating(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long,
        @Body body: JsonObject
    ): InfoRating

    /**
     * Same path as updateEventsItemImage. This variant sends JSON; the other sends multipart data.
     */
    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItem(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long,
        @Body body: JsonObject
    ): RealmEventsItem

    @PUT("/native/api/v$API_VERSION/apps/$APP_UID/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItemImage(
        @Path("added-widget-id") addedWidgetId: Long,
        @Path("item-id") itemId: Long,
        @Body body: MultipartTypedOutput
    ): RealmEventsItem

    /**
     * Shared constants used both in the annotation strings above and by code elsewhere.
     */
    companion object {
        /**
         * A const, because annotation arguments must be compile-time constants. Changing it moves
         * every versioned path at once.
         */
        const val API_VERSION = 17
        /**
         * A const, so it can be interpolated into the annotation paths and into BASE_APPM_DOMAIN.
         */
        const val APP_UID = "YOUR_APP_UID"
        /**
         * A plain val, not a const, so it cannot appear in an annotation argument and is read at
         * runtime.
         */
        val BASE_HTTPS_URL = "https://portal.example"
        const val BASE_URL = "http://api.example"
        /**
         * Composed at compile time from APP_UID, so it follows any change to that constant.
         */
        const val BASE_APPM_DOMAIN = "http://api.example/appm/$APP_UID"
    }
}
