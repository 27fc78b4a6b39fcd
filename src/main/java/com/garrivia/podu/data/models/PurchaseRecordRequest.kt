/*
 * Carries a product ID and purchase token, with a fixed default package name.
 */
package com.garrivia.podu.data.models

data class PurchaseRecordRequest(
    val productId: String,
    val purchaseToken: String,
    val packageName:String = "com.garrivia.podu"
)
