/*
 * Holds app-wide values as const vals, which Kotlin inlines into each use site at compile time, so
 * a changed value reaches a caller only when that caller is recompiled. The object mixes key
 * strings, numeric result codes, fixed durations and small tuning numbers, and nothing in it is
 * computed at run time.
 */
package com.garrivia.podu.utils

object Constants {

    const val PACKAGE_ID = "com.garrivia.podu"
    const val BILLING_TAG = "Billing_Podu"

    const val PUDO_USER_ID = "PUDO_USER_ID"
    const val PUDO_USER_EMAIL = "PUDO_USER_EMAIL"
    const val PUDO_USER_PASS = "PUDO_USER_PASS"
    const val PUDO_USER_TOKEN = "PUDO_USER_TOKEN"
    const val PUDO_FACE_USER_TOKEN = "PUDO_FACE_USER_TOKEN"
    const val PUDO_FACE_USER_ID = "PUDO_FACE_USER_ID"
    const val FACE_USER_DATA_KEY = "FACE_DATA"

    const val INVALIDATE_TOKEN_ACTION = "INVALIDATE_TOKEN_ACTION"
    const val USER_VIEWED_EXPLORE_SHOWS_KEY = "USER_VIEWED_EXPLORE_SHOWS_KEY"
    const val COMPLETED_PODCASTS_ID_MAP_KEY = "COMPLETED_PODCASTS_ID_MAP_KEY"
    const val SHOW_DETAILS_SORT_KEY = "SHOW_DETAILS_SORT_KEY"
    const val DOWNLOADED_PODCASTS_IDS_KEY = "DOWNLOADED_PODCASTS_IDS_KEY"
    /**
     * Here and on the next line the string value differs from the constant name, so anything
     * matching on the text sees the value, not the name.
     */
    const val FCM_TOKEN_KEY = "FCM_KEY"
    const val USER_PLAYBACK_SPEED_KEY = "PLAYBACK_KEY"
    const val USER_ACCOUNT_TYPE_KEY = "USER_ACCOUNT_TYPE_KEY"

    const val DEEPLINK_PODCAST_KEY = "DEEPLINK_PODCAST_KEY"
    const val DEEPLINK_SHOW_SLUG_KEY = "DEEPLINK_SHOW_SLUG_KEY"
    const val DEEPLINK_SHOW_KEY = "DEEPLINK_SHOW_KEY"

    const val NUMBER_OF_ADS_TO_DISPLAY = 1
    const val DURATION_OF_ADS_MINUTES = 20
    const val FIXED_STARTING_CLIP_DURATION = 135004458
    const val FIXED_STARTING_CLIP_DURATION_2 = 1581097945
    /**
     * Int 3,600,000 times 5L widens to Long: 18,000,000 milliseconds.
     */
    const val FIVE_HOURS_MILLIS = 3600000 * 5L

    const val USER_EMAIL_NOT_ACTIVE = "NOT_ACTIVE"
    /**
     * The codes 100 through 120, spread over this group and the payment group below, each appear
     * exactly once, so a received code maps to at most one constant.
     */
    const val MISSING_PARAMETER_CODE = 101
    const val REG_FAILED_EMAIL_EXISTS_CODE = 102
    const val REG_FAILED_PHONE_EXISTS_CODE = 103
    const val SHOW_NOT_FOUND_CODE = 104
    const val FORGET_PASS_EMAIL_NOT_FOUND_CODE = 105
    /**
     * This value and SUCCESS_NAVIGATE_TO_NEXT lie well outside 100 to 120, so they cannot collide
     * with those codes.
     */
    const val SUCCESS_FORGET_PASS_CODE = 65794
    const val USER_NOT_ACTIVE_CODE = 100
    const val SUCCESS_NAVIGATE_TO_NEXT = 65793
    const val PROFILE_PASS_VALUE = "1234567890"
    const val PROFILE_EMAIL = "email"
    const val PROFILE_PASSWORD = "password"
    const val PROFILE_NOTIFICATIONS_GENERAL = "notifications_general"
    const val PROFILE_NOTIFICATIONS_SUBSCRIBED = "notifications_subscribed"
    const val PROFILE_PHONE = "phone"
    const val PROFILE_AVATAR = "avatar"
    const val MALE = "m"
    const val FEMALE = "f"
    const val GUEST_USER = "FREE_USER"
    const val LOGGED_USER = "LOGGED_USER"
    const val ERROR_TOO_MANY_SESSIONS = 110
    const val TECH_PAYMENT_ERROR = 106
    const val USER_ALREADY_SUBSCRIBED_PAYMENT = 107
    const val USER_HAS_NO_ACTIVE_SUBSCRIPTION = 109
    const val GENERAL_PAYMENT_ERROR = 108

    const val ERROR_TPAY_INVALID_PIN_CODE = 111
    const val ERROR_TPAY_EXCEED_ATTEMPTS = 112
    const val ERROR_TPAY_NOT_ENOUGH_BALANCE = 113
    const val ERROR_TPAY_PIN_CODE_EXPIRED = 114
    const val ERROR_TPAY_MOBILE_INACTIVE = 115
    const val ERROR_TPAY_CORPORATE_LINE = 116
    const val ERROR_TPAY_ENTER_VALID_MOBILE_FOR_OPERATOR = 117
    const val ERROR_TPAY_NUMBER_BLACKLISTED = 118
    const val ERROR_TPAY_REQUEST_DUPLICATED = 119
    const val ERROR_TPAY_SUB_CANCELED = 120

    /**
     * TIME_MILLIS_30_SECONDS below equals 30 × MILLISECONDS = 30000, and TIME_MILLIS_10_SECONDS
     * equals 10 × MILLISECONDS.
     */
    const val MILLISECONDS = 1000
    const val SECONDS = 60

    /**
     * Two plain ints with no range check here; any other int matches neither.
     */
    const val SORT_BY_OLDEST = 0
    const val SORT_BY_NEWEST = 1
    const val NOTIFICATION_EXTRA_VALUE = "FROM_NOTIFICATION_VALUE"

    const val GOOGLE_BILLING_SUBSCRIPTION_ID = "podu_subscription"
    const val COMPLETED_PODCASTS_PERCENTAGE = 90

    /*Subscription Types*/
    const val SUBSCRIPTION_TYPE_GOOGLE = "android"
    const val SUBSCRIPTION_TYPE_APPLE = "ios"
    const val SUBSCRIPTION_TYPE_TPAY = "tpay"
    // PAY TABS SUBSCRIPTION TYPE
    const val SUBSCRIPTION_TYPE_PAY_TAPS = "paytabs"
    // ANDROID PLATFORM VALUE
    const val ANDROID_PLATFORM = "ANDROID"
    const val HUAWEI_PLATFORM = "HUAWEI"


    /*Networking Constants*/
    const val NETWORK_TIMEOUT = 10L
    const val TIME_MILLIS_30_SECONDS = 30000
    const val TIME_MILLIS_10_SECONDS = 10000

    /*Service Sleep timer constants*/
    const val TIMER_SLEEP_STOP = -1
    /**
     * The stop and end markers, -1 and 99, sit apart from the 5 to 30 minute values, so no marker
     * equals a real duration.
     */
    const val TIMER_SLEEP_END = 99
    const val TIMER_SLEEP_5_MINS = 5
    const val TIMER_SLEEP_10_MINS = 10
    const val TIMER_SLEEP_15_MINS = 15
    const val TIMER_SLEEP_20_MINS = 20
    const val TIMER_SLEEP_30_MINS = 30

    /*Notification channel id*/
    const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "Podcast_Download_Channel_Id"


    const val NUMBER_OF_COLUMNS = 3
    const val SWIPE_THRESHOLD_VELOCITY = 70


    /*Operator codes*/
    const val OPERATOR_CODE_VODAFONE = 60202
    const val OPERATOR_CODE_ETISALAT = 60203
    const val OPERATOR_CODE_ORANGE = 60201
    const val OPERATOR_CODE_WE = 60204


    const val PODCAST_PLAYER_VIEW = 1
    const val PODCAST_DETAILS_VIEW = 2


    /**
     * 0.05f is not exact in binary floating point, so adding it repeatedly to 0.5f drifts slightly
     * from exact multiples.
     */
    const val STARTING_SPEED_VALUE = 0.5f
    const val STEP_SPEED_VALUE = 0.05f

    const val UPDATE_DELAY_DURATION = 500L
    const val FADE_DURATION = 300L



}
