/*
 * Shows a static screen from the payment-success layout and does nothing beyond inflating it.
 */
package com.garrivia.podu.feature.plus.payment_success

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garrivia.podu.R

/**
 * The paymentSuccessFragment destination of the subscribe flow.
 */
class PaymentSuccessFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_payment_success, container, false)
    }
}
