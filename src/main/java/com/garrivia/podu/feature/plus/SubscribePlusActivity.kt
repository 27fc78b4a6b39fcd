/*
 * Runs a Google Play subscription purchase for the Plus screens, then reports success to a caller
 * and to the server. A call to the BillingDelegate startBillingFlow stores the user, card tag and
 * success callback, and configBilling then builds a BillingClient and connects. Once setup
 * succeeds, the connection listener queries the one subscription product, and the private
 * startBillingFlow opens the purchase screen with the offer that matches the card tag. The
 * purchases listener passes a completed purchase to handlePurchaseAcknowledgement, which
 * acknowledges it, runs the callback and asks PlusViewModel to record the token. The stored fields
 * are state shared with these callbacks, so they must be set before connecting.
 */
package com.garrivia.podu.feature.plus

import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.garrivia.podu.R
import com.garrivia.podu.data.models.PurchaseRecordRequest
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.utils.LogUtils
import com.google.common.collect.ImmutableList

/**
 * Implements BillingDelegate; its override of startBillingFlow starts the billing sequence below.
 */
class SubscribePlusActivity : BaseLangSupportedActivity(), BillingDelegate {

    /**
     * Assigned anew by each configBilling call; the connection listener and the purchase helpers
     * read it, so none of them may run before configBilling.
     */
    private lateinit var billingClient: BillingClient
    private val plusViewModel: PlusViewModel by lazy {
        ViewModelProviders.of(
            this
        )[PlusViewModel::class.java]
    }
    private var userId: Int? = null
    /**
     * Empty until startBillingFlow sets it; the connection listener reads this field when setup
     * finishes to choose which offer to buy.
     */
    private var cardTag: String = ""
    /**
     * Runs after a purchase is acknowledged; the purchases listener reads this field when an
     * update arrives, so the value last set by startBillingFlow applies.
     */
    private var billingSuccessAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe_plus)
        initViews()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is handed to the nav host's controller, and its result is returned.
        return findNavController(R.id.nav_host_fragment_container).navigateUp()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            finish()
        }
    }


    private fun configBilling(cardTag: String) {
        // Every update is logged, but only an OK result with a non-empty list whose first purchase
        // is PURCHASED goes further; cancellations, errors, pending purchases and purchases after
        // index 0 stop here.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                LogUtils.log(
                    "Billing_Podu",
                    "PurchasesUpdatedListener called with billingResult $billingResult AND purchases $purchases"
                )
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        if (purchases != null) {
                            LogUtils.log(
                                "Billing_Podu",
                                "PurchasesUpdatedListener called with with status success $purchases}"
                            )
                            if (purchases.isNotEmpty() && purchases[0].purchaseState == Purchase.PurchaseState.PURCHASED) {
                                handlePurchaseAcknowledgement(
                                    purchases[0],
                                    cardTag,
                                    billingSuccessAction
                                )
                            }
                        }
                    }
                    else -> {

                    }
                }
            }

        // A new client is built on every call; enablePendingPurchases lets pending purchases reach
        // the listener, where their state keeps them from being acknowledged.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(billingConnectionListener)
    }

    /**
     * Reads the cardTag field, not the configBilling parameter, so startBillingFlow must set the
     * field first.
     */
    private val billingConnectionListener =
        object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A non-OK setup result is dropped after no action, so no purchase screen appears.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtils.log(
                        "Billing_Podu",
                        "onBillingSetupFinished called: The BillingClient is ready."
                    )
                    querySkuDetails(cardTag)
                }
            }

            override fun onBillingServiceDisconnected() {
                LogUtils.log("Billing_Podu", "onBillingServiceDisconnected called")
                // Reconnects with the same listener; a successful reconnect reaches
                // onBillingSetupFinished again, which queries the product and opens the purchase
                // screen once more.
                billingClient.startConnection(this)
            }
        }

    private fun handlePurchaseAcknowledgement(
        purchase: Purchase,
        cardTag: String,
        billingSuccessAction: (() -> Unit)?
    ) {
        LogUtils.log(
            "Billing_Podu",
            "handlePurchaseAcknowledgement called with with status success $purchase}"
        )
        // A purchase that is already acknowledged falls through without running the success action
        // or saving the token.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            LogUtils.log(
                "Billing_Podu",
                "handlePurchaseAcknowledgement called with making acknowledgement"
            )
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams
            ) { acknowledgeResult ->
                LogUtils.log(
                    "Billing_Podu",
                    "handlePurchaseAcknowledgement called with making acknowledgement"
                )
                // A failed acknowledgement skips both the success action and the server record.
                if (acknowledgeResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return@acknowledgePurchase
                }
                // The caller's action runs before the token is sent to the server, and it does not
                // wait for the save to finish.
                billingSuccessAction?.invoke()
                plusViewModel.saveGooglePurchaseToServer(
                    PurchaseRecordRequest(
                        cardTag,
                        purchase.purchaseToken
                    )
                )
            }
        }
    }

    /**
     * Requests details for the single subscription product; the billingResult is only logged, so a
     * failed query that returns an empty list ends the flow, and only the first returned product
     * is offered.
     */
    fun querySkuDetails(cardTag: String) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("podu_subscription")
                            .setProductType(BillingClient.SkuType.SUBS)
                            .build()
                    )
                )
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, skuDetailsList ->
            LogUtils.log(
                "Billing_Podu",
                "onSkuDetailsResponse: billing result: $billingResult ,list: $skuDetailsList"
            )
            if (skuDetailsList.isNotEmpty()) {
                startBillingFlow(skuDetailsList[0], cardTag)
            }
        }
    }

    private fun startBillingFlow(skuDetails: ProductDetails, cardTag: String) {
        // Use the first offer tagged with the selected card, if any
        val offerToken = skuDetails.subscriptionOfferDetails
            ?.firstOrNull { it.offerTags.contains(cardTag) }
            ?.offerToken ?: ""

        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails)
                            .setOfferToken(offerToken)
                            .build()
                    )
                )
                .build()
        // The returned result is only logged; the purchase outcome arrives later through the
        // PurchasesUpdatedListener set in configBilling.
        val response = billingClient.launchBillingFlow(this, billingFlowParams)
        LogUtils.log("Billing_Podu", "startBillingFlow: response code $response")
    }


    override fun startBillingFlow(
        userId: Int?,
        cardTag: String,
        actionOnSuccess: () -> Unit
    ) {
        // The fields are set before configBilling because the connection listener reads cardTag
        // and the purchases listener reads billingSuccessAction from them.
        this.userId = userId
        this.cardTag = cardTag
        this.billingSuccessAction = actionOnSuccess
        configBilling(cardTag)
    }
}
