/*
 * Lets the user check a promo code and then subscribe with it. Taps on the apply and subscribe
 * controls send the text field's contents to the ViewModel, which reports each request back as a
 * Resource on one of two LiveData streams. The verify stream sets the progress bar, the status
 * text and its colour, the field's end icon and whether the subscribe button is enabled. The
 * subscribe stream sets the progress bar and, on success, navigates to the payment success screen.
 * All views are looked up on each use through the fragment's current view.
 */
package com.garrivia.podu.feature.plus.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController

import com.garrivia.podu.R
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.plus.promo.model.PromoResponse

class PromoFragment : Fragment() {
    /**
     * Scoped to this fragment by ViewModelProviders.of(this), so the instance and any running
     * requests outlive configuration changes; it is created on first access, which is the verify
     * observer registration in onViewCreated.
     */
    private val promoViewModel: PromoViewModel by lazy { ViewModelProviders.of(this).get(PromoViewModel::class.java) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_promo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // requireView() inside it has a view to return.
        promoViewModel.verifyLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                // An error only hides the progress bar; the status text, icon and button keep
                // whatever the previous result set.
                Resource.Status.ERROR -> requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE

                Resource.Status.LOADING -> requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE

                Resource.Status.SUCCESS -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                    // A missing response is shown as a failed check
                    val data: PromoResponse? = resource.data
                    // With check true and numberOfDays 30, the success string is formatted with
                    // "30"; check false, a null check or null data all give the failed string.
                    val message = if (data?.check == true) context?.getString(
                        R.string.podu_success_msg,
                        data.numberOfDays?.toString()
                    ) else context?.getString(R.string.podu_failed_msg)

                    requireView().findViewById<TextView>(R.id.text_status).text = message
                    requireView().findViewById<TextView>(R.id.text_status).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (data?.check == true) R.color.colorAccent else R.color.pinkish_red
                        )
                    )

                    // The third argument is the end slot, relative so it follows layout direction;
                    // the zeros leave the other three slots empty.
                    requireView().findViewById<EditText>(R.id.edittext_promo)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            0,
                            if (data?.check == true) R.drawable.ic_promo_valid else R.drawable.ic_invalid_promo,
                            0
                        )

                    // Subscribing becomes possible only after a verify result with check true, and
                    // a later result with a failed check disables it again.
                    requireView().findViewById<TextView>(R.id.btnSubscribe).isEnabled =
                        data?.check == true
                }
                else -> {}
            }
        }

        // The String carried by a successful subscribe result is not read; success only hides the
        // progress bar and navigates away.
        promoViewModel.subscribeLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.ERROR -> requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE

                Resource.Status.LOADING -> requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE

                Resource.Status.SUCCESS -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                    view.findNavController()
                        .navigate(R.id.action_promoFragment_to_paymentSuccessFragment)
                }
                else -> {}
            }
        }

        // Reads the field at click time and passes the text unchanged, including any surrounding
        // spaces.
        requireView().findViewById<TextView>(R.id.text_apply).setOnClickListener {
            val promoCode =
                requireView().findViewById<EditText>(R.id.edittext_promo).text.toString()
            promoViewModel.verifyPromoCode(promoCode)
        }

        // Reads the field again rather than reusing the verified code, so the code sent is
        // whatever the field holds at this click.
        requireView().findViewById<TextView>(R.id.btnSubscribe).setOnClickListener {
            val promoCode =
                requireView().findViewById<EditText>(R.id.edittext_promo).text.toString()
            promoViewModel.subscribePromoCode(promoCode)
        }
    }

}
