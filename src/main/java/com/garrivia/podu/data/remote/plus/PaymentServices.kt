/*
 * Sends subscription and payment requests to the backend over Retrofit through one lazily built
 * secure client, returning RxJava Singles. Most methods pass their arguments unchanged to
 * PaymentEndPoints. The two operator calls first pack their arguments into form fields.
 * Cancellation picks an endpoint by provider name. Gift-card and promo-code values travel as URL
 * query parameters even though the requests are POSTs.
 */
package com.garrivia.podu.data.remote.plus

import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.models.PurchaseRecordRequest
import com.garrivia.podu.data.models.SubscriptionStatusResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory
import com.garrivia.podu.feature.plus.promo.model.SubscribePromoResponse
import com.garrivia.podu.feature.plus.promo.model.VerifyPromoResponse

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

class PaymentServices : IPaymentServices {
    /**
     * Created on the first call, and every endpoint in this class goes through this secure
     * instance.
     */
    private val service: PaymentEndPoints by lazy {
        RemoteServiceFactory.getSecureInstance().create(PaymentEndPoints::class.java)
    }

    override fun subscribeWithOperator(operator: String, language: String): Single<BaseResponse> {
        val map = mapOf(
            "operator" to operator,
            "language" to language
        )
        return service.subscribeWithOperator(map)
    }

    override fun verifySubscriptionWithOperator(
        operator: String, code: String, language: String
    ): Single<BaseResponse> {
        // Operator and code are kept only if they parse as an Int and are then turned back into
        // text, so "0042" is sent as "42", while "12a" or a value beyond Int range becomes null.
        // Retrofit rejects a null value in a field map, so such input makes the Single fail with
        // an error instead of sending the request.
        val map = mapOf(
            "operator" to operator.toIntOrNull()?.toString(),
            "code" to code.toIntOrNull()?.toString(),
            "language" to language
        )
        return service.verifySubscriptionWithOperator(map)
    }

    override fun saveGoogleSubscription(purchaseRecordRequest: PurchaseRecordRequest): Single<BaseResponse> {
        return service.saveGooglePurchaseToServer(purchaseRecordRequest)
    }


    /**
     * The comparison is exact and case-sensitive. Only "paytabs" reaches the card cancel endpoint.
     * "tpay" and every other value, including an empty or unknown name, go to the operator cancel
     * endpoint.
     */
    override fun cancelSubscriptionWithAnotherMethod(subscriptionType: String): Single<BaseResponse> {
        return if (subscriptionType == "paytabs")
            service.cancelSubscriptionWithCard()
        else if (subscriptionType == "tpay")
            service.cancelSubscriptionWithOperator()
        else
            service.cancelSubscriptionWithOperator()
    }

    override fun getCurrentUserPlusStatus(): Single<SubscriptionStatusResponse> {
        return service.getUserPlusStatus()
    }

    override fun resendPinCode(): Single<BaseResponse> {
        return service.resendCode()
    }

    /**
     * Both values end up in the query string, not in a form body. For example, card "A1" with pin
     * "77" gives subscription/gift/card?card=A1&pin_code=77.
     */
    override fun activateGiftCard(card: String, pinCode: String): Single<BaseResponse> {
        return service.activateGiftCard(card, pinCode)
    }

    override fun verifyPromoCode(promoCode: String): Single<VerifyPromoResponse> {
        return service.verifyPromoCode(promoCode)
    }

    override fun subscribePromoCode(promoCode: String): Single<SubscribePromoResponse> {
        return service.subscribePromoCode(promoCode)
    }

    interface PaymentEndPoints {
        @FormUrlEncoded
        @POST("subscription/tpay/subscribe")
        fun subscribeWithOperator(@FieldMap requestBody: Map<String, String>): Single<BaseResponse>

        /**
         * The value type is nullable because verifySubscriptionWithOperator may put null for
         * operator or code.
         */
        @FormUrlEncoded
        @POST("subscription/tpay/verify")
        fun verifySubscriptionWithOperator(@FieldMap requestBody: Map<String, String?>): Single<BaseResponse>

        @POST("subscription/google/subscribe")
        fun saveGooglePurchaseToServer(@Body requestBody: PurchaseRecordRequest): Single<BaseResponse>

        @GET("subscription/info")
        fun getUserPlusStatus(): Single<SubscriptionStatusResponse>

        @POST("subscription/tpay/resend")
        fun resendCode(): Single<BaseResponse>

        @POST("subscription/gift/card")
        fun activateGiftCard(
            @Query(value = "card") card: String,
            @Query(value = "pin_code") pinCode: String
        ): Single<BaseResponse>


        @POST("subscription/tpay/cancel")
        fun cancelSubscriptionWithOperator(): Single<BaseResponse>

        @POST("subscription/paytabs/cancel")
        fun cancelSubscriptionWithCard(): Single<BaseResponse>


        /**
         * The code travels in the query string under the key promoCode, both here and in
         * subscribePromoCode below.
         */
        @POST("promoCode/verify")
        fun verifyPromoCode(@Query("promoCode")promoCode:String):Single<VerifyPromoResponse>

        @POST("subscription/promo/code/subscribe")
        fun subscribePromoCode(@Query("promoCode")promoCode:String):Single<SubscribePromoResponse>
    }
}
