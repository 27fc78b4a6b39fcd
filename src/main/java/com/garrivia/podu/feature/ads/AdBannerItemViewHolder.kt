package com.garrivia.podu.feature.ads

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.views.GoogleAdBannerView
import com.google.android.gms.ads.AdSize

/**
 * Row holding a banner ad; the item view (item_google_banner_ad) is a GoogleAdBannerView.
 */
class AdBannerItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(adSize: AdSize = AdSize.MEDIUM_RECTANGLE, adPlace: AdPlace) {
        (itemView as GoogleAdBannerView).initView(adSize, adPlace)
    }
}
