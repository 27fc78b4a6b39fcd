/*
 * String checks for password length, email and mobile formats, plus EditText helpers that re-run a
 * check after each edit and show a message as the field's error while it fails.
 */
package com.garrivia.podu.utils

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.widget.EditText
import java.util.regex.Pattern

/**
 * Requires at least six characters: "abcde" fails, "abcdef" passes.
 */
fun String.isValidPasswordLength(): Boolean {
    return this.length > 5
}

private const val MOBILE_NUMBER_REGEX = "^1[0125][0-9]{8}"
private const val MOBILE_NUMBER_REGEX_WITH_ZERO = "^01[0125][0-9]{8}"

fun String.isValidEmail(): Boolean {
    return this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * matches() must cover the whole string: "1012345678" fits the first pattern, "01012345678" the
 * second.
 */
fun String.isValidMobileNumber(): Boolean {
    return this.isNotEmpty() && (Pattern.compile(MOBILE_NUMBER_REGEX).matcher(this)
        .matches() || Pattern.compile(MOBILE_NUMBER_REGEX_WITH_ZERO).matcher(this)
        .matches())
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    })
}

/**
 * Returns the first check only; the watcher added below updates the error on later edits but not
 * this returned value.
 */
fun EditText.validate(validator: (String) -> Boolean, message: String): Boolean {
    var valid = validator(this.text.toString())

    // Remove error associated at initialization in case there is one.
    this.afterTextChanged {
        valid = validator(it)
        this.error = if (valid) null else message
    }

    this.error = if (valid) null else message
    return valid
}
