/*
 * Shows the email-confirmation step of the Plus flow. Once the view exists, it fills the subtitle
 * with the email from the AccountViewModel profile. The Complete button pops back to the previous
 * destination.
 */
package com.garrivia.podu.feature.plus.confirm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.garrivia.podu.R
import com.garrivia.podu.feature.account.AccountViewModel
import com.garrivia.podu.utils.fromHTML

class ConfirmEmailFragment : Fragment() {

    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProviders.of(this)[AccountViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModel()
    }

    private fun bindViewModel() {
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed; each new profile
        // rewrites the subtitle, rendered as HTML.
        accountViewModel.userProfile.observe(viewLifecycleOwner) {
            view!!.findViewById<TextView>(R.id.tvCodeSubtitle).text =
                getString(R.string.str_we_have_sent_you_an_email_on_2_s, it.email).fromHTML()
        }
        // Requested after the observer is attached, so the loaded profile reaches it.
        accountViewModel.getUserProfile()
    }

    private fun initViews() {
        // view!! holds because this runs from onViewCreated.
        view!!.findViewById<TextView>(R.id.btnComplete).setOnClickListener {
            view?.findNavController()?.popBackStack()
        }
    }
}
