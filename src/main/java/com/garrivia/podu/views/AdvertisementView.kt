package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.states.CustomAudioAd
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PoduAdsManager
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.openWebPage
import com.garrivia.podu.utils.visible

/**
 * Banner shown while an audio ad plays: its title, an action that opens the advertiser's page, the
 * IMA companion slot (companionView) and a close button once the ad may be skipped or has ended.
 */
class AdvertisementView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val closeBtn: TextView
    private val titleText: TextView
    private val actionBtn: TextView

    init {
        inflate(context, R.layout.view_advertisement, this)
        closeBtn = findViewById(R.id.closeAdBtn)
        titleText = findViewById(R.id.adTitle)
        actionBtn = findViewById(R.id.adActionBtn)
        gone()
        // Closing while the ad still plays skips it.
        closeBtn.setOnClickListener {
            if (PlayerManager.isAdverPlaying) {
                PlayerManager.skipCurrentAd()
                (context as? NavigationActivity)?.cleanAdvertisementViews()
            }
            gone()
        }
    }

    fun initView(ad: CustomAudioAd) {
        visible()
        closeBtn.gone()
        titleText.text = ad.title
        if (ad.targetUrl.isEmpty()) {
            actionBtn.gone()
        } else {
            actionBtn.visible()
            actionBtn.text = ad.navigationText.ifEmpty { ad.targetUrl }
            actionBtn.setOnClickListener {
                PoduAdsManager.recordAdAction(ad.id)
                context.openWebPage(ad.targetUrl)
            }
        }
    }

    fun showCloseButton() {
        closeBtn.visible()
    }
}
