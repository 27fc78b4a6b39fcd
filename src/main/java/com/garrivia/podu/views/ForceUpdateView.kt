/*
 * Shows an update prompt over other content when the server-supplied AndroidInfo is active and
 * names a newer version code than the installed app. setViewInfo reads the installed version and
 * compares it. It then wires the update button to the store listing, and the second button to
 * either the caller's close callback or hiding the prompt.
 */
package com.garrivia.podu.views

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.garrivia.podu.R
import com.garrivia.podu.data.models.AndroidInfo
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible
import kotlinx.android.synthetic.main.view_force_update.view.*

class ForceUpdateView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    // Holds the value View.inflate returns. With a non-null root that is this view itself, so
    // visible and gone toggle the whole prompt.
    private var rootUpdateView: View? = null

    init {
        rootUpdateView = View.inflate(context, R.layout.view_force_update, this)
    }

    fun setViewInfo(androidInfo: AndroidInfo, closeAction: () -> Unit) {
        val pinfo: PackageInfo? = context?.packageManager?.getPackageInfo(requireNotNull(context).packageName, 0)
        val versionCode:Long? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pinfo?.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pinfo?.versionCode?.toLong()
        }

        // Missing package info counts as version 0. For example, server code 15 against installed
        // 12 shows the prompt, while equal codes leave the view untouched.
        if (androidInfo.isActive && androidInfo.version_code > (versionCode ?: 0) ) {
            rootUpdateView?.visible()
            ViewCompat.setTranslationZ(rootUpdateView!!, 2000f)
            updatePoduBtn.setOnClickListener {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${Constants.PACKAGE_ID}")))
            }
            if (androidInfo.isForce) {
                closePoduBtn.setText(R.string.force_update_close_button_text)
                closePoduBtn.setOnClickListener {
                    closeAction()
                }
            } else {
                closePoduBtn.setText(R.string.force_update_skip_button_text)
                closePoduBtn.setOnClickListener {
                    rootUpdateView?.gone()
                }
            }
        }
    }
}
