package com.garrivia.podu.feature

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.garrivia.podu.utils.LangUtils

open class BaseLangSupportedActivity : AppCompatActivity() {

    /**
     * Subclasses get the app locale on their base context. A null newBase throws here.
     */
    override fun attachBaseContext(newBase: Context?) {
        // wraps the base context with the app's current locale
        val context = LangUtils.setAppCurrentLocal(newBase!!)

        super.attachBaseContext(context)
    }

}
