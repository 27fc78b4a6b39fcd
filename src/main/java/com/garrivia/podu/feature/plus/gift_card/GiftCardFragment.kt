/*
 * Lets the user pick a gift card from a spinner and type a PIN, then asks GiftCardViewModel to
 * activate that card. The spinner and the PIN field only store their latest values in fields. The
 * button's handler, activateCard, reads those fields and calls the view model only when both are
 * set. The view model's activateCardLiveData then drives the screen: it shows the progress bar
 * while loading, shows a toast on success or error, and closes the hosting activity on success.
 */
package com.garrivia.podu.feature.plus.gift_card

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.R
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.utils.lifecycleActivity
import com.skydoves.powerspinner.PowerSpinnerView

class GiftCardFragment : Fragment() {
    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, so a request already
     * running keeps its state across view recreation.
     */
    private val giftCardViewModel: GiftCardViewModel by lazy {
        ViewModelProviders.of(this).get(GiftCardViewModel::class.java)
    }

    /**
     * Both stay null until the user first picks a card or edits the PIN, and activateCard treats
     * null as missing input. Once text has been typed, pin stays non-null even if the field is
     * emptied, because afterTextChanged stores the empty string.
     */
    private var cardValue: String? = null
    private var pin: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gift_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<PowerSpinnerView>(R.id.spinnerDuration).apply {
            lifecycleOwner = this@GiftCardFragment
            setItems(R.array.gift_cards)
            // The position of the chosen label indexes the parallel gift_cards_values array;
            // picking the third label stores values[2], so both arrays must keep the same order
            // and length.
            setOnSpinnerItemSelectedListener<String> { _, _, i, _ ->
                cardValue = resources.getStringArray(R.array.gift_cards_values).asList()[i]
            }
        }

        requireView().findViewById<EditText>(R.id.pinCodeEditText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                pin = s?.toString()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<TextView>(R.id.btnActivate).setOnClickListener {
            activateCard()
        }

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, which keeps
        // the requireView calls below valid.
        giftCardViewModel.activateCardLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                }
                Resource.Status.SUCCESS -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                    Toast.makeText(context, "Activated", Toast.LENGTH_SHORT).show()
                    // Finishing the activity closes the whole host screen, not just this fragment.
                    lifecycleActivity?.finish()
                }
                Resource.Status.ERROR -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                    Toast.makeText(context, "Error, Can't activate", Toast.LENGTH_SHORT).show()
                }
                else -> {
                }
            }
        }
    }

    private fun activateCard() {
        if (cardValue == null || pin == null) {
            Toast.makeText(context, "Select card and PIN to proceed", Toast.LENGTH_SHORT).show()
        } else {
            // Fields declared with var cannot be smart-cast, so the nested let calls re-read them
            // as non-null values for the call.
            cardValue?.let { pin?.let { pin -> giftCardViewModel.activateCard(it, pin) } }
        }
    }
}
