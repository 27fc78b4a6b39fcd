/*
 * Shows a language choice screen. Tapping English or Arabic switches the app language through
 * LangUtils, passing baseContext and false, and then opens ChooseLoginTypeActivity. This activity
 * is not finished afterwards, so it stays on the back stack beneath the login type screen.
 */
package com.garrivia.podu.feature.choose_lang

import android.content.Intent
import android.os.Bundle
import com.garrivia.podu.R
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.utils.LangUtils
import kotlinx.android.synthetic.main.activity_choose_lang.*

class ChooseLangActivity : BaseLangSupportedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_lang)
        initViews()
    }

    private fun initViews() {
        englishContainer.setOnClickListener {
            LangUtils.switchLanguage(baseContext, LangUtils.LanguageType.English, false)
            navigateToNextScreen()
        }

        arabicContainer.setOnClickListener {
            LangUtils.switchLanguage(baseContext, LangUtils.LanguageType.Arabic, false)
            navigateToNextScreen()
        }
    }

    private fun navigateToNextScreen() {
        startActivity(Intent(this, ChooseLoginTypeActivity::class.java))
    }
}
