/*
 * Shows three subscription plans and sends the chosen one on to payment. initViews builds a
 * SubscribePlansAdapter with this fragment as its SubscribePlanCallback, so each row tap lands in
 * onSelectedPlan and updates selectedPlan. The subscribe button reads selectedPlan. It either
 * navigates to the payment method screen with the plan's amount, a monthly flag and cardTag, or
 * shows an error when no plan is chosen. The gift and promo areas navigate to their own screens.
 */
package com.garrivia.podu.feature.plus.subscribe

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.feature.plus.BillingDelegate
import com.garrivia.podu.utils.TOAST

class PlusSubscriptionFragment : Fragment(), SubscribePlanCallback {
    /**
     * Null until the adapter reports a tap, and held only in memory.
     */
    private var selectedPlan : Plan? = null


    private var billingDelegate : BillingDelegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_plus_subscription, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * The host must implement BillingDelegate, or attaching fails with a ClassCastException that
     * names the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            billingDelegate = context as BillingDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement BillingDelegate")
        }
    }


    private fun initViews() {
        // Prices are fixed here, and only the annual plan shows the tag.
        requireView().findViewById<RecyclerView>(R.id.planRecyclerView).adapter = SubscribePlansAdapter(listOf(
            Plan(R.string.monthly_plan, 19, R.string.per_month, false,
                PlanPeriod.MONTH
            ),
            Plan(R.string.six_month_plan, 99, R.string.per_6_month, false,
                PlanPeriod.SIX_MO
            ),
            Plan(R.string.annual_plan,199, R.string.per_year,true,
                PlanPeriod.YEAR
            )
        ), this)

        requireView().findViewById<TextView>(R.id.btnSubscribe).setOnClickListener {
            validateSelectedOption()
        }

        requireView().findViewById<View>(R.id.giftBackground).setOnClickListener {
            it.findNavController().navigate(R.id.action_plusSubscriptionFragment_to_giftCardFragment)
        }

        requireView().findViewById<View>(R.id.promoBackground).setOnClickListener {
            it.findNavController().navigate(R.id.action_plusSubscriptionFragment_to_promoFragment)
        }
    }

    private fun validateSelectedOption() {
        val plan = selectedPlan
        if (plan != null) {
            // The second argument is true only for the monthly plan, so YEAR passes 199, false and
            // podu-plus-12-month.
            view?.findNavController()?.navigate(
                PlusSubscriptionFragmentDirections.actionPlusSubscriptionFragmentToPaymentMethodFragment(
                    plan.amount,
                    plan.value == PlanPeriod.MONTH,
                    plan.value.cardTag
                )
            )
        } else {
            TOAST(getString(R.string.str_error_select_payment))
        }
    }

    override fun onSelectedPlan(plan: Plan) {
        this.selectedPlan = plan
    }
}
