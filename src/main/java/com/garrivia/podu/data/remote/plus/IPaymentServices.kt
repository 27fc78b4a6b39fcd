/*
 * Declares the subscription and payment calls: operator subscription with code verification and
 * resend, recording a Google purchase, cancelling, reading the current status, gift-card
 * activation, and promo-code verification and subscription. Each call returns one RxJava Single,
 * so callers get exactly one success or error per request.
 */
package com.garrivia.podu.data.remote.plus

import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.models.PurchaseRecordRequest
import com.garrivia.podu.data.models.SubscriptionStatusResponse
import com.garrivia.podu.feature.plus.promo.model.SubscribePromoResponse
import com.garrivia.podu.feature.plus.promo.model.VerifyPromoResponse

import io.reactivex.Single

interface IPaymentServices {
    fun subscribeWithOperator(operator: String, language: String): Single<BaseResponse>
    fun verifySubscriptionWithOperator(
        operator: String,
        code: String,
        language: String
    ): Single<BaseResponse>

    fun saveGoogleSubscription(purchaseRecordRequest: PurchaseRecordRequest): Single<BaseResponse>
    /**
     * subscriptionType is a provider name that the implementation uses to pick which cancel
     * endpoint to call.
     */
    fun cancelSubscriptionWithAnotherMethod(subscriptionType: String): Single<BaseResponse>
    fun getCurrentUserPlusStatus(): Single<SubscriptionStatusResponse>
    fun resendPinCode(): Single<BaseResponse>
    fun activateGiftCard(card: String, pinCode: String): Single<BaseResponse>
    fun verifyPromoCode(promoCode:String):Single<VerifyPromoResponse>
    fun subscribePromoCode(promoCode:String):Single<SubscribePromoResponse>
}
