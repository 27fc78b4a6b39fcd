/*
 * Offers the single navigation action from the promo screen to the payment success screen as
 * argument-free NavDirections, with no instances of the holder class allowed.
 */
package com.garrivia.podu.feature.plus.promo;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.garrivia.podu.R;

public class PromoFragmentDirections {
  private PromoFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPromoFragmentToPaymentSuccessFragment() {
    return new ActionOnlyNavDirections(R.id.action_promoFragment_to_paymentSuccessFragment);
  }
}
