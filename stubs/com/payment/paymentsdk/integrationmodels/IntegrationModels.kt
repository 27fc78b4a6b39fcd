// Stand-in for the PayTabs payment SDK models (not served by any registry): only the types and members the app uses.
package com.payment.paymentsdk.integrationmodels

enum class PaymentSdkApms { FAWRY, AMAN }

enum class PaymentSdkLanguageCode { EN, AR }

class PaymentSdkBillingDetails(
    city: String, countryCode: String, email: String, name: String,
    phone: String, state: String, addressLine: String, zip: String
)

class PaymentSdkShippingDetails(
    city: String, countryCode: String, email: String, name: String,
    phone: String, state: String, addressLine: String, zip: String
)

class PaymentSdkConfigurationDetails

class PaymentSdkError

class PaymentSdkTransactionDetails
