/*
 * Provides the three outgoing navigation actions of the payment method screen, each a static
 * factory returning argument-free NavDirections for one action id; the private constructor
 * prevents instances.
 */
package com.garrivia.podu.feature.plus.payment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.garrivia.podu.R;

public class PaymentMethodFragmentDirections {
  private PaymentMethodFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPaymentMethodFragmentToPhoneDetailsSubscriptionFragment() {
    // ActionOnlyNavDirections holds only the action id, so the arguments it hands to navigation
    // are an empty Bundle.
    return new ActionOnlyNavDirections(R.id.action_paymentMethodFragment_to_phoneDetailsSubscriptionFragment);
  }

  @NonNull
  public static NavDirections actionPaymentMethodFragmentToPaymentSuccessFragment() {
    return new ActionOnlyNavDirections(R.id.action_paymentMethodFragment_to_paymentSuccessFragment);
  }

  @NonNull
  public static NavDirections actionPaymentMethodFragmentToConfirmEmailFragment() {
    return new ActionOnlyNavDirections(R.id.action_paymentMethodFragment_to_confirmEmailFragment);
  }
}
