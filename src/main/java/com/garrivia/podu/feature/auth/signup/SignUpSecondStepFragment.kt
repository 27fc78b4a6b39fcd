/*
 * Collects gender and date of birth as the second signup step, then submits a signup through
 * AuthViewModel with the name, email and password taken from the fragment arguments. onViewCreated
 * first wires the views and then subscribes to the view model's error, success and inProgress
 * LiveData, so the result of a signup request comes back through those observers rather than as a
 * return value. When the arguments carry a FacebookUser the Facebook signup call is used,
 * otherwise the plain one. A success code of SUCCESS_NAVIGATE_TO_NEXT opens NavigationActivity and
 * finishes this activity along with those below it.
 */
package com.garrivia.podu.feature.auth.signup

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.R
import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.feature.auth.AuthViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.DeviceUtils
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.TOAST
import com.garrivia.podu.utils.lifecycleActivity
import kotlinx.android.synthetic.main.fragment_sign_up_second_step.*
import java.util.Calendar

class SignUpSecondStepFragment : Fragment() {
    /**
     * Created lazily on first access and scoped to this fragment, so the same view model instance
     * serves the observers and the submit click.
     */
    private val authViewModel by lazy {
        ViewModelProviders.of(this).get(AuthViewModel::class.java)
    }

    /**
     * Holds the spinner position of the chosen gender and stays null until a row other than
     * position 0 is picked; validation blocks submission while it is null.
     */
    var genderSelected: Int? = null
    /**
     * Facebook user read from the arguments under FACE_USER_KEY; whether it is present decides
     * which signup call the submit button makes.
     */
    private var faceUser: FacebookUser? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_sign_up_second_step,
                                                                   container,
                                                                   false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModel()
    }

    private fun bindViewModel() {
        // The observers are bound to viewLifecycleOwner, so they detach when the view is destroyed
        // and do not pile up when the view is recreated.
        authViewModel.error.observe(viewLifecycleOwner) { message ->
            if (message != null) DialogUtils.showErrorDialog(requireContext(), message)
        }

        authViewModel.success.observe(viewLifecycleOwner) { code ->
            code.let {
                // Any other success code is ignored here.
                if (it == Constants.SUCCESS_NAVIGATE_TO_NEXT) {
                    navigateToHome()
                    this.lifecycleActivity?.finishAffinity()
                }
            }
        }

        // A true value shows the loading dialog with the loading text, and false hides it again.
        authViewModel.inProgress.observe(viewLifecycleOwner) {
            if (it) {
                DialogUtils.showLoadingProgress(requireContext(), getString(R.string.str_loading))
            } else {
                DialogUtils.hideLoadingProgress()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        authViewModel.error.removeObservers(this)
        authViewModel.inProgress.removeObservers(this)
        authViewModel.success.removeObservers(this)
    }

    private fun initViews() {
        val genderSpinnerAdapter = GenderSpinnerAdapter(requireContext())
        val genders = resources.getStringArray(R.array.gender_type)
        genderSpinnerAdapter.addAll(genders.asList())

        genderSpinner.adapter = genderSpinnerAdapter
        genderSpinner.onItemSelectedListener = onGenderSelected

        // The date picker opens on today's date; the year parameter of the listener below shadows
        // this outer year.
        val currentDate = Calendar.getInstance()
        val year = currentDate.get(Calendar.YEAR);
        val month = currentDate.get(Calendar.MONTH);
        val day = currentDate.get(Calendar.DAY_OF_MONTH);

        // Writes the picked date as year-MM-dd with zero padding; monthOfYear is zero-based, so
        // monthOfYear 2 and dayOfMonth 5 give the suffix -03-05, and this ageField text is what is
        // sent as dob.
        val datePickerDialog = DatePickerDialog(requireContext(), R.style.CustomDatePickerDialog,
                                                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                                                    val date: String = "$year-${if ((monthOfYear + 1) < 10) "0${monthOfYear + 1}" else "${(monthOfYear + 1)}"}-${if (dayOfMonth < 10) "0${dayOfMonth}" else "${dayOfMonth}"}"

                                                    ageField.setText(date)
                                                },
                                                year,
                                                month,
                                                day)

        ageField.setOnClickListener {
            datePickerDialog.show()
        }

        continueFinalSignupBtn.setOnClickListener {
            if (validateInputFields()) {
                // Spinner position 1 maps to "m" and 2 to "f"; any other value also yields "m".
                val gender = when (genderSelected) {
                    1 -> "m"
                    2 -> "f"
                    else -> "m"
                }
                val deviceName = DeviceUtils.deviceName
                val name = arguments?.getString(NAME_USER_KEY)
                val email = arguments?.getString(EMAIL_USER_KEY)
                val password = arguments?.getString(PASS_USER_KEY)

                // The Facebook path adds the user's id and fbToken; both paths send any missing
                // argument as an empty string and always send an empty phone.
                if (faceUser != null) authViewModel.signUpFBUser(email = email ?: "",
                                                         password = password ?: "",
                                                         username = name ?: "",
                                                         phone = "",
                                                         dob = ageField.text.toString(),
                                                         gender = gender,
                                                         deviceType = "ANDROID",
                                                         deviceVersion = deviceName,
                                                         userId = faceUser!!.id,
                                                         fbToken = faceUser!!.fbToken)
                else authViewModel.signUpUser(email = email ?: "",
                                              password = password ?: "",
                                              username = name ?: "",
                                              phone = "",
                                              dob = ageField.text.toString(),
                                              gender = gender,
                                              deviceType = "ANDROID",
                                              deviceVersion = deviceName)
            }
        }

        // Read while onViewCreated is still running, so it is set before any click can reach the
        // submit handler.
        faceUser = arguments?.getParcelable(FACE_USER_KEY)
    }

    /**
     * Runs both checks without stopping at the first failure, so each missing field shows its own
     * toast; returns true only when a gender is set and ageField is not empty.
     */
    private fun validateInputFields(): Boolean {
        var requiredFields = true
        if (genderSelected == null) {
            requiredFields = false
            TOAST(getString(R.string.error_select_gender))
        }

        if (ageField.text.toString().isEmpty()) {
            requiredFields = false
            TOAST(getString(R.string.error_wrong_age))
        }

        return requiredFields
    }

    private val onGenderSelected = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>) {}

        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // Position 0 is never stored, so picking it after another row keeps the earlier
            // choice.
            if (position != 0) genderSelected = position
        }
    }

    /**
     * Starts the home screen and finishes this activity together with the activities below it in
     * the task, so going back does not return to signup.
     */
    private fun navigateToHome() {
        startActivity(Intent(requireContext(), NavigationActivity::class.java))
        this.lifecycleActivity?.finishAffinity()
    }

    /**
     * Argument keys through which the caller passes the name, email, password and Facebook user
     * into this fragment.
     */
    companion object {
        const val NAME_USER_KEY = "NAME_KEY"
        const val EMAIL_USER_KEY = "EMAIL_KEY"
        const val PASS_USER_KEY = "PASS_KEY"
        const val FACE_USER_KEY = "FACE_KEY"
    }
}
