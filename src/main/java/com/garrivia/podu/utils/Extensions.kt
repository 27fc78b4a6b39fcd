/*
 * A collection of top-level extension helpers used across the app: Glide image loading, keyboard
 * and visibility control for views, span and text utilities, date and duration formatting, mapping
 * of podcast and advertisement models to player metadata, server error-code messages, and login
 * redirection. Most helpers are stateless wrappers over Android system services or framework
 * calls; the ones that touch shared state go through PoduApplication, SharedPref and
 * PlusUserUtils. Duration formatting passes its result through convertNumbersToArabic, so the
 * digits shown follow the current language from LangUtils. redirectToLogin clears stored session
 * data before opening the login screen, and navigateToSubscriptionFlowOrSignUp relies on it for
 * users who are not logged in.
 */
package com.garrivia.podu.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Advertisement
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.plus.SubscribePlusActivity
import com.garrivia.podu.player.audiostreamer.MediaMetaData
import com.google.android.material.snackbar.Snackbar
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.pow

/**
 * Loads url into this ImageView as a bitmap through GlideApp, with memory and disk caching both
 * enabled. A null url starts no request and leaves the view unchanged. action runs when the load
 * fails, and successAction receives the decoded bitmap.
 */
fun ImageView.loadImageFromUrl(
    url: String?,
    action: (() -> Unit)? = null,
    successAction: ((resource: Bitmap) -> Unit)? = null,
    placeHolder: Int? = null,
    isSmallImage: Boolean = true
) {
    // The placeholder shows while loading and falls back to R.drawable.placeholder_image when no
    // placeHolder is given.
    var options = RequestOptions()
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .placeholder(placeHolder ?: R.drawable.placeholder_image)
    // With the default isSmallImage = true, decoding is capped at 350 by 350 pixels; pass false to
    // keep full-size decoding for large images.
    if (isSmallImage)
        options = options.override(350, 350)
    url?.let { safeUrl ->
        GlideApp.with(context)
            .asBitmap()
            .apply(options)
            .load(safeUrl)
            .fitCenter()
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    action?.invoke()
                    // Returning false lets Glide carry on with its normal failure handling after
                    // the callback.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    successAction?.invoke(resource)
                    // Returning false lets Glide still set the bitmap into the view after
                    // successAction has run.
                    return false
                }
            })
            .into(this)
    }

}


/**
 * Uses the decor view's window token, so the keyboard is hidden even when no view has focus,
 * unlike hideSoftKeyboard below.
 */
fun Activity.hideKeyboard() {
    val inputMethodManager =
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    inputMethodManager.hideSoftInputFromWindow(
        window.decorView.windowToken, 0
    )
}

/**
 * Call this on any View that need to be re-measured on orientation changes
 */
inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes that still report a zero width or height are ignored, and the listener
            // stays registered until a pass gives a real size.
            if (measuredWidth > 0 && measuredHeight > 0) {
                // Removing the listener first makes f run only once, not on every later layout
                // pass.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

/**
 * Prevent double clicking on items
 */
fun View.setOnSafeClickListener(onSafeClick: (View) -> Unit) {
    // The double-click rule itself lives in SafeClickListener; this only adapts the lambda.
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}

inline fun SpannableStringBuilder.withSpan(
    vararg spans: Any,
    action: SpannableStringBuilder.() -> Unit
): SpannableStringBuilder {
    // The current end is recorded so the spans start where action's text begins. Example: the
    // builder holds "Hi " (length 3) and action appends "there", so every span covers 3 to 8.
    val spannableStart = length

    action.invoke(this)
    // Every span passed in covers the text that action appended, from spannableStart to the new
    // length.
    spans.forEach {
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the span.
        setSpan(it, spannableStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return this
}

fun Context.getColorCompat(color: Int) = ContextCompat.getColor(this, color)
/**
 * Returns null when the fragment is not attached to a context.
 */
fun Fragment.getColorCompat(color: Int) = context?.getColorCompat(color)

fun Context.getDrawableCompat(drawableResId: Int) = ContextCompat.getDrawable(this, drawableResId)
/**
 * The !! throws a NullPointerException when the fragment is detached or the drawable resolves to
 * null.
 */
fun Fragment.getDrawableCompat(drawableResId: Int) =
    context?.getDrawableCompat(drawableResId)!!

fun View.getString(@StringRes stringResId: Int) = this.resources.getString(stringResId)

fun View.showKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // showSoftInput works on this view, so it is given focus first.
    requestFocus()
    manager.showSoftInput(this, 0)
}

/**
 * Does nothing when no view has focus, since the window token is taken from currentFocus.
 */
fun Activity.hideSoftKeyboard() {
    if (currentFocus != null) {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            currentFocus!!.windowToken, 0
        )
    }
}

fun Fragment.hideSoftKeyboard() {
    // A no-op while the fragment has no activity.
    lifecycleActivity?.let {
        it.hideSoftKeyboard()
    }
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Pads one-digit values for clock display: 5 gives "05" and 12 gives "12".
 */
fun Int.twoDigitTime() = if (this < 10) "0${this}" else this.toString()
fun Context.getLayoutInflater() =
    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

fun View.getLayoutInflater() = context.getLayoutInflater()

fun Editable.replaceAll(newValue: String) {
    replace(0, length, newValue)
}

fun Editable.replaceAllIgnoreFilters(newValue: String) {
    // The filters are cleared so newValue is stored exactly, for example without a length filter
    // cutting it short, and then the original filters are restored.
    val oldFilters = filters
    filters = emptyArray()

    replaceAll(newValue)

    filters = oldFilters
}

fun EditText.realText() = text.toString()

fun Char.decimalValue(): Int {
    if (!isDigit())
        throw IllegalArgumentException("Out of range")
    // Subtracting the code of '0' maps '7' to 7; characters that are not digits throw
    // IllegalArgumentException instead.
    return this - '0'
}

fun String.dateInFormat(format: String): String? {
    return try {
        // The string is read as Unix seconds and multiplied by 1000 for Date's milliseconds, then
        // formatted in the default locale and time zone. Input that is not numeric or an invalid
        // pattern prints the stack trace and gives null.
        SimpleDateFormat(format, Locale.getDefault()).format(Date(this.toLong() * 1000))
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun String.onlyContainsNumbers(): Boolean {
    try {
        // Only a string that parses whole as a Long passes, so "-12" is true while "", "1.5" and
        // digit strings beyond the Long range are false.
        this.toLong()
    } catch (e: Exception) {
        return false
    }
    return true
}

@Throws(ParseException::class)
fun String.toDate(format: String): Date {
    // Locale.US makes month and day names parse in English whatever the device locale is; text
    // that does not match throws ParseException.
    return SimpleDateFormat(format, Locale.US).parse(this)
}

/**
 * Creates a [ClickableSpan] that calls [action] when clicked and draws its text in [color].
 */
fun getClickableSpan(color: Int, action: (View) -> Unit): ClickableSpan {
    return object : ClickableSpan() {
        override fun onClick(view: View) {
            action.invoke(view)
        }

        /**
         * This method is where you would make changes to the TextView that contains this text with
         * the clickable portion: change color, remove the underline, etc.
         */
        override fun updateDrawState(ds: TextPaint) {
            // The super call keeps the default link styling, such as the underline, before the
            // color is replaced.
            super.updateDrawState(ds)
            ds.color = color
        }
    }
}

fun Fragment.NOT_IMPL(message: String = "This action is not implemented yet!") {
    TOAST(message)
}

fun Fragment.TOAST(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, message, duration).show()
}

fun Fragment.TOAST(@StringRes messageResId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, messageResId, duration).show()
}

/**
 * Presents a Snackbar on this view.
 */
fun View.displaySnackbar(message: String, duration: Int = Snackbar.LENGTH_SHORT): Snackbar {
    // The shown Snackbar is returned so the caller can dismiss it or add an action.
    val s = Snackbar.make(this, message, duration)
    s.show()
    return s
}

fun View.displaySnackbar(@StringRes messageResId: Int, duration: Int = Snackbar.LENGTH_SHORT): Snackbar {
    val s = Snackbar.make(this, messageResId, duration)
    s.show()
    return s
}

fun View.locationOnScreen(): Point {
    val p = IntArray(2)
    // Fills the array with [x, y] in screen coordinates, which are then wrapped in a Point;
    // locationInWindow below does the same relative to the window.
    getLocationOnScreen(p)
    return Point(p[0], p[1])
}

fun View.locationInWindow(): Point {
    val p = IntArray(2)
    getLocationInWindow(p)
    return Point(p[0], p[1])
}

/**
 * Computes through Double and narrows back, so 2f.pow(3f) gives 8f.
 */
fun Float.pow(exponent: Float) = this.toDouble().pow(exponent.toDouble()).toFloat()

fun View.gone() {
    // Assigning only on change skips a redundant setVisibility call; the same holds for visible
    // and invisible.
    if (visibility != View.GONE)
        visibility = View.GONE
}

fun View.visible() {
    if (visibility != View.VISIBLE)
        visibility = View.VISIBLE
}

fun View.invisible() {
    if (visibility != View.INVISIBLE)
        visibility = View.INVISIBLE
}

/**
 * true gives VISIBLE; false gives valueForFalse, GONE by default, or pass View.INVISIBLE to keep
 * the layout space.
 */
fun Boolean.toViewVisibility(valueForFalse: Int = View.GONE) = if (this) View.VISIBLE else valueForFalse

//------------------------------------------------------------------------------
// Methods for getting display dimension

fun Context.getWindowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

fun Context.getDisplaySize(): Point {
    val p = Point()
    // Display.getSize fills p with the display width in x and height in y; getDisplaySize,
    // displayWidth and isKeyboardVisible all build on this.
    getWindowManager().defaultDisplay.getSize(p)
    return p
}

fun View.getDisplaySize() = context.getDisplaySize()

//------------------------------------------------------------------------------
// SnapHelper extensions
fun SnapHelper.snapToPosition(recyclerView: RecyclerView, position: Int) {
    // Only acts when the item at position is currently laid out; positions without a view holder
    // cause no scroll.
    recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.let { view ->
        val snapDistance = calculateDistanceToFinalSnap(recyclerView.layoutManager!!, view)
        if (snapDistance != null) recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1])
    }
}

//------------------------------------------------------------------------------
// Keyboard

fun Activity.isKeyboardVisible(): Boolean {
    val r = Rect()

    window.decorView.getWindowVisibleDisplayFrame(r)
    val displaySize = getDisplaySize()
    // Compares the display height with the bottom of the visible frame. Example: a display 2000
    // high with a frame bottom of 1200 gives 800, read as keyboard shown; any inset that lowers
    // the frame bottom also counts.
    val heightDiff = displaySize.y - r.bottom
    return heightDiff != 0
}

fun Fragment.getViewTreeObserver(): ViewTreeObserver? {
    // Null while the fragment has no activity or window.
    return lifecycleActivity?.window?.decorView?.viewTreeObserver
}

fun View.setWidth(value: Int) {
    layoutParams?.apply {
        this.width = value
        // Reassigning layoutParams makes the view lay itself out again with the new size; a view
        // with no layout params yet is left unchanged.
        layoutParams = this
    }
}

fun View.setWidthAndHeight(width: Int, height: Int) {
    layoutParams?.apply {
        this.width = width
        this.height = height
        layoutParams = this
    }
}

fun Context.displayWidth() = this.getDisplaySize().x


//------------------------------------------------------------------------------
// Bitmap

fun Context.decodeBitmap(resId: Int) = BitmapFactory.decodeResource(resources, resId)

fun Any.log(message: String) {
    // The log tag is the runtime class's simple name of the receiver.
    Log.d(this.javaClass.simpleName, message)
}

/**
 * The same as activity, so it is null while the fragment is not attached.
 */
val Fragment.lifecycleActivity get() = activity

fun String.convertNumbersToArabic(): String {
    return if (LangUtils.getCurrentLang() == LangUtils.LanguageType.Arabic) {
        // Under Arabic, each Western digit 0 to 9 is swapped for its Arabic-Indic form through ten
        // replacements in a row; every other character is kept.
        this.replace(Regex("1"), "١").replace(Regex("2"), "٢").replace(
            Regex("3"), "٣"
        ).replace(Regex("4"), "٤").replace(Regex("5"), "٥").replace(Regex("6"), "٦").replace(
            Regex("7"), "٧"
        ).replace(Regex("8"), "٨").replace(Regex("9"), "٩").replace(Regex("0"), "٠")
    } else {
        this
    }
}

fun String.timeToSeconds(): Int {
    try {
        // Example traces: "1:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723, "02:05" gives 125, and
        // "45" gives 45.
        val splitTime = this.split(":")
        val seconds: Int
        val minutes: Int
        val hours: Int

        return if (splitTime.size == 3) {
            hours = splitTime[0].toInt()
            minutes = splitTime[1].toInt()
            seconds = splitTime[2].toInt()

            (hours * 60 + minutes) * 60 + seconds
        } else {
            if (splitTime.size == 2) {
                minutes = splitTime[0].toInt()
                seconds = splitTime[1].toInt()
            } else {
                seconds = splitTime[0].toInt()
                minutes = 0
            }

            minutes * 60 + seconds
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any part that is not an integer lands here and gives 0.
        return 0
    }
}

fun Int.secondsToTime(): String {
    // The receiver is treated as milliseconds. At or above 3,600,000 the result is built by hand
    // as HH:MM:SS, for example 3,723,000 gives 3723 seconds and "01:02:03"; hours above 99 simply
    // print more digits.
    return if (this >= 60 * 60 * 1000) {
        val seconds = (this / 1000).toLong() % 60
        val minutes = (this / 1000).toLong() / 60 % 60
        val hours = (this / 1000).toLong() / 3600
        ((if (hours < 10) "0" else "") + hours + ":" +
                (if (minutes < 10) "0" else "") + minutes + ":" +
                (if (seconds < 10) "0" else "") + seconds)
            .convertNumbersToArabic()
    } else {
        // Under one hour, SimpleDateFormat reads the Int as epoch milliseconds in UTC and prints
        // only minutes and seconds. For example, 125,000 becomes "02:05".
        val simpleDateFormat = SimpleDateFormat("mm:ss", Locale.getDefault())
        // UTC keeps the device zone out of the result, so an offset that is not a whole hour, such
        // as +05:30, cannot shift the minutes.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        simpleDateFormat.format(this).convertNumbersToArabic()
    }
}

fun Long.secondsToTime(): String {
    // The same as the Int version above, but the arithmetic stays in Long, so values beyond the
    // Int range are accepted.
    return if (this >= 60 * 60 * 1000) {
        val seconds = (this / 1000) % 60
        val minutes = (this / 1000) / 60 % 60
        val hours = (this / 1000) / 3600
        ((if (hours < 10) "0" else "") + hours + ":" +
                (if (minutes < 10) "0" else "") + minutes + ":" +
                (if (seconds < 10) "0" else "") + seconds)
            .convertNumbersToArabic()
    } else {
        val simpleDateFormat = SimpleDateFormat("mm:ss", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        simpleDateFormat.format(this).convertNumbersToArabic()
    }
}

/**
 * Maps a Podcast to player metadata. The artist falls back to the literal "Error" when the podcast
 * has no show, and a duration that does not parse becomes 0.
 */
fun Podcast.toMediaMetaData(): MediaMetaData {
    return MediaMetaData().apply {
        mediaId = id.toString()
        mediaUrl = podcast_url
        mediaTitle = title
        mediaArtist = show?.title ?: "Error"
        mediaAlbum = season
        mediaDuration = this@toMediaMetaData.audioDuration.toLongOrNull() ?: 0
        // The podcast's own image is used only when profilePicExtension is non-empty; otherwise
        // the show's image is used, and that can be null.
        mediaArt = if (!profilePicExtension.isNullOrEmpty())
            profileImgUrl
        else
            show?.profileImgUrl
    }
}

fun Advertisement.toMediaMetaData(): MediaMetaData {
    // Only the id, url, title and duration are set, so the artist, album and art keep
    // MediaMetaData's defaults.
    return MediaMetaData().apply {
        mediaId = id.toString()
        mediaUrl = advUrl
        mediaTitle = title
        mediaDuration = audioDuration.toLongOrNull() ?: 0
    }
}

/**
 * Resolves a server code to a localized message through the application context; 0 means success
 * and unknown codes get the default error text.
 */
fun Int.getServerErrorMessage() = with(PoduApplication.app) {
    // when takes the first matching branch, so if two constants share a value the earlier branch
    // wins.
    return@with when (this@getServerErrorMessage) {
        0 -> getString(R.string.str_success)
        Constants.USER_NOT_ACTIVE_CODE -> getString(R.string.error_user_not_active)
        Constants.MISSING_PARAMETER_CODE -> getString(R.string.error_missing_params)
        Constants.REG_FAILED_EMAIL_EXISTS_CODE -> getString(R.string.error_email_exists)
        Constants.REG_FAILED_PHONE_EXISTS_CODE -> getString(R.string.error_phone_exists)
        Constants.SHOW_NOT_FOUND_CODE -> getString(R.string.error_show_not_found)
        Constants.FORGET_PASS_EMAIL_NOT_FOUND_CODE -> getString(R.string.error_forget_pass_email_not_found)
        Constants.TECH_PAYMENT_ERROR -> getString(R.string.error_payment_tech)
        Constants.USER_ALREADY_SUBSCRIBED_PAYMENT -> getString(R.string.error_payment_already_sub)
        Constants.GENERAL_PAYMENT_ERROR -> getString(R.string.str_default_error_message)
        Constants.USER_HAS_NO_ACTIVE_SUBSCRIPTION -> getString(R.string.error_payment_no_subscription)
        Constants.ERROR_TOO_MANY_SESSIONS -> getString(R.string.str_max_number_sessions_desc_ok)
        Constants.ERROR_TPAY_INVALID_PIN_CODE -> getString(R.string.error_tpay_invalid_pin)
        Constants.ERROR_TPAY_EXCEED_ATTEMPTS -> getString(R.string.error_tpay_exceed_attempts)
        Constants.ERROR_TPAY_NOT_ENOUGH_BALANCE -> getString(R.string.error_tpay_not_enough_balance)
        Constants.ERROR_TPAY_PIN_CODE_EXPIRED -> getString(R.string.error_tpay_pin_expired)
        Constants.ERROR_TPAY_MOBILE_INACTIVE -> getString(R.string.error_tpay_number_inactive)
        Constants.ERROR_TPAY_CORPORATE_LINE -> getString(R.string.error_tpay_canceled_sub)
        Constants.ERROR_TPAY_ENTER_VALID_MOBILE_FOR_OPERATOR -> getString(R.string.error_tpay_invalid_phone_num)
        Constants.ERROR_TPAY_NUMBER_BLACKLISTED -> getString(R.string.error_tpay_num_blacklisted)
        Constants.ERROR_TPAY_REQUEST_DUPLICATED -> getString(R.string.error_tpay_duplicate_req)
        Constants.ERROR_TPAY_SUB_CANCELED -> getString(R.string.error_tpay_canceled_sub)
        else -> getString(R.string.str_default_error_message)
    }
}

fun Context.openWebPage(url: String) {
    val webpage: Uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, webpage)

    // Verify that the intent will resolve to an activity
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}

/**
 * @return true battery is optimized
 */
fun Context.checkBatteryOptimized(): Boolean {
    val pwm: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    var isIgnoring = true
    // Below API level M there is no battery optimization, so isIgnoring stays true and the result
    // is false. From M on, the result is true when the app is not exempted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        isIgnoring = pwm.isIgnoringBatteryOptimizations(packageName)
    }

    return !isIgnoring
}

fun Bitmap.getDominantColor(): Int {
    val palette = Palette.from(this).generate()
    val swatches: MutableList<Palette.Swatch> = palette.swatches.toMutableList()
    // Sorting by population in descending order puts the most common swatch first.
    swatches.sortWith(kotlin.Comparator { s1, s2 -> s2.population.minus(s1.population) })
    return if (swatches.isNotEmpty()) {
        swatches[0].rgb
    } else {
        // With no swatches, transparent is returned.
        ContextCompat.getColor(PoduApplication.app, android.R.color.transparent)
    }
}

fun ImageView?.changeFavResource(podcast: Podcast?) {
    // A null receiver is allowed and the calls then do nothing; the favourite status is looked up
    // even for a null podcast id.
    if (PoduApplication.checkFavStatus(podcast?.id))
        this?.setImageResource(R.drawable.ic_player_selected_fav)
    else
        this?.setImageResource(R.drawable.ic_player_unselected_fav)
}

fun ImageView?.changeSubResource(show: Show?) {
    // Like changeFavResource, this swaps between the two subscription drawables based on
    // PoduApplication.checkSubStatus.
    if (PoduApplication.checkSubStatus(show?.id))
        this?.setImageResource(R.drawable.thumb_subs)
    else
        this?.setImageResource(R.drawable.thumb_subs2)
}

fun Activity.navigateToSubscriptionFlowOrSignUp(){
    // Logged-in users go to the subscription screen; everyone else goes through redirectToLogin,
    // which also clears stored session data.
    if (SharedPref.hasUserLoggedIn()){
        startActivity(Intent(this, SubscribePlusActivity::class.java))
    }else{
        redirectToLogin()
    }
}

fun Context.redirectToLogin(withInvalidateToken: Boolean = false) {
    // The login state, saved data and plus status are all cleared before the login screen starts,
    // so it opens with no user session. postValue lets the plus status be reset from any thread.
    SharedPref.logoutAllPlatforms()
    PoduApplication.clearSavedData()
    PlusUserUtils.userPlusStatus.postValue(null)
    val i = Intent(this, ChooseLoginTypeActivity::class.java)
    // CLEAR_TOP drops the activities above an existing login screen, and NEW_TASK lets this start
    // from a non-activity Context.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Passed on so the login screen can tell whether this redirect came from an invalidated token.
    i.putExtra(Constants.INVALIDATE_TOKEN_ACTION, withInvalidateToken)
    startActivity(i)
}

fun String.fromHTML(): Spanned {
    // On API 24 and above, FROM_HTML_MODE_LEGACY keeps the same parsing as the older one-argument
    // call used below that level.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY);
    } else {
        Html.fromHtml(this);
    }
}
fun String.getBooleanValue(): Boolean?{
    val value:Boolean
    // Matching is case-insensitive, with Locale.ENGLISH so locale-specific lowercasing rules
    // cannot change the result; anything else, including padded text like " true", gives null.
    if (this.lowercase(Locale.ENGLISH) == "true") {
        value = true
    } else if (this.lowercase(Locale.ENGLISH) == "false") {
        value = false
    }else{
        return null
    }
    return value
}

fun List<Show>.orderExploredShows(): List<Show> {
    // Shows not explored before come first, since false sorts before true, and then shows are
    // ordered by position ascending. compareBy puts null values first, and ties keep their input
    // order.
    return this.sortedWith(compareBy({ PoduApplication.checkExploredBefore(it.explorePodcastInfo?.id) }, { it.explorePodcastInfo?.position }))
}

fun Float.toDP(resources: Resources): Int {
    // Converts a dp value to pixels and truncates: 10f at a density of 2.625 gives 26.25, then 26.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        resources.displayMetrics
    ).toInt()
}
