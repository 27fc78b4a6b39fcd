/*
 * Shows two notification switches, fills them once from the user profile, and then writes each
 * switch change back as a profile field. onViewCreated wires the back button, subscribes to the
 * account view model and asks it to load the profile. The first non-null profile sets both
 * switches, and only then are their change listeners attached. Progress, error and success values
 * from the same view model become a loading dialog, an error dialog or a success dialog.
 */
package com.garrivia.podu.feature.more.notification_options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.R
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.feature.account.AccountViewModel
import com.garrivia.podu.utils.DialogUtils

class NotificationOptionsFragment : Fragment() {
    /**
     * Scoped to this fragment, so this view model lives as long as the screen and is not shared
     * with the activity.
     */
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? = inflater.inflate(R.layout.fragment_notification_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModels()
    }

    private fun initViews() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
    }

    private fun bindActions() {
        // Each toggle sends its field name with the boolean as the string "true" or "false".
        requireView().findViewById<SwitchCompat>(R.id.radioOnlyShows).setOnCheckedChangeListener { _, isChecked ->  accountViewModel.updateProfileField("notifications_subscribed",isChecked.toString())  }
        requireView().findViewById<SwitchCompat>(R.id.radioAll).setOnCheckedChangeListener { _, isChecked -> accountViewModel.updateProfileField("notifications_general", isChecked.toString())  }
    }

    private fun bindViewModels() {
        accountViewModel.userProfile.observe(viewLifecycleOwner) { profile ->
            profile?.let {
                initOptionViews(it)
                // Dropping the observer after the first profile keeps later profile emissions from
                // overwriting switches the user is changing.
                accountViewModel.userProfile.removeObservers(viewLifecycleOwner)
            }
        }

        accountViewModel.updateProgress.observe(viewLifecycleOwner) {
            if (it) DialogUtils.showLoadingProgress(
                requireContext(),
                getString(R.string.str_loading)
            ) else DialogUtils.hideLoadingProgress()
        }

        accountViewModel.error.observe(viewLifecycleOwner) {
            // A null error message falls back to the default error string.
            DialogUtils.showErrorDialog(requireContext(), it ?: getString(R.string.str_default_error_message))
        }

        accountViewModel.success.observe(viewLifecycleOwner) {
            // The success value is a string resource id, resolved to text here.
            DialogUtils.showSuccessDialog(requireContext(), getString(it))
        }

        accountViewModel.getUserProfile()
    }

    private fun initOptionViews(userProfile: UserProfileEntity) {

        requireView().findViewById<SwitchCompat>(R.id.radioOnlyShows).isChecked = userProfile.flags?.notificationsFlags?.isSubscribed ?: false
        requireView().findViewById<SwitchCompat>(R.id.radioAll).isChecked = userProfile.flags?.notificationsFlags?.isGeneral ?: false

        // Listeners are attached only after the stored values are set, so filling the switches
        // does not send updates back to the view model.
        bindActions()
    }
}
