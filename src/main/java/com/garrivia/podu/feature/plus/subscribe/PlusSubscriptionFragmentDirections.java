/*
 * Lists the navigation actions leaving the plus subscription screen as static factories. Four of
 * them carry no arguments and wrap only an action id. The one toward the payment method screen
 * returns a mutable action object holding amount, mobile-balance flag and card SKU in a map. Its
 * getArguments writes those values into a Bundle under the same keys
 * PaymentMethodFragmentArgs.fromBundle requires, so the destination can read all three back.
 */
package com.garrivia.podu.feature.plus.subscribe;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.garrivia.podu.R;

import java.util.HashMap;

public class PlusSubscriptionFragmentDirections {
  /**
   * Private so the class serves only as a holder of static factories.
   */
  private PlusSubscriptionFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPlusSubscriptionFragmentToPaymentSuccessFragment() {
    return new ActionOnlyNavDirections(R.id.action_plusSubscriptionFragment_to_paymentSuccessFragment);
  }

  @NonNull
  public static NavDirections actionPlusSubscriptionFragmentToConfirmEmailFragment() {
    return new ActionOnlyNavDirections(R.id.action_plusSubscriptionFragment_to_confirmEmailFragment);
  }

  /**
   * Requires all three values up front, so the returned action holds every key the destination
   * demands; a null SKU throws IllegalArgumentException here.
   */
  @NonNull
  public static ActionPlusSubscriptionFragmentToPaymentMethodFragment actionPlusSubscriptionFragmentToPaymentMethodFragment(
      int amount, boolean isMobileBalanceAvailable, @NonNull String cardSKU) {
    return new ActionPlusSubscriptionFragmentToPaymentMethodFragment(amount, isMobileBalanceAvailable, cardSKU);
  }

  @NonNull
  public static NavDirections actionPlusSubscriptionFragmentToGiftCardFragment() {
    return new ActionOnlyNavDirections(R.id.action_plusSubscriptionFragment_to_giftCardFragment);
  }

  @NonNull
  public static NavDirections actionPlusSubscriptionFragmentToPromoFragment() {
    return new ActionOnlyNavDirections(R.id.action_plusSubscriptionFragment_to_promoFragment);
  }

  /**
   * Unlike the argument-free actions, this one keeps its values in a raw map that the setters
   * change in place, so one instance can be adjusted before navigating.
   */
  public static class ActionPlusSubscriptionFragmentToPaymentMethodFragment implements NavDirections {
    /**
     * Boxed values under "amount", "isMobileBalanceAvailable" and "cardSKU", the same names the
     * destination's args class reads.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionPlusSubscriptionFragmentToPaymentMethodFragment(int amount,
        boolean isMobileBalanceAvailable, @NonNull String cardSKU) {
      this.arguments.put("amount", amount);
      this.arguments.put("isMobileBalanceAvailable", isMobileBalanceAvailable);
      // The SKU check runs after the first two puts, but the throw abandons the object, so no
      // instance with a null SKU is handed out.
      if (cardSKU == null) {
        throw new IllegalArgumentException("Argument \"cardSKU\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("cardSKU", cardSKU);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPlusSubscriptionFragmentToPaymentMethodFragment setAmount(int amount) {
      // Replaces the stored amount and returns this same object, not a copy, for chaining.
      this.arguments.put("amount", amount);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPlusSubscriptionFragmentToPaymentMethodFragment setIsMobileBalanceAvailable(
        boolean isMobileBalanceAvailable) {
      this.arguments.put("isMobileBalanceAvailable", isMobileBalanceAvailable);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPlusSubscriptionFragmentToPaymentMethodFragment setCardSKU(
        @NonNull String cardSKU) {
      // On null the exception propagates before the put, so the old SKU stays.
      if (cardSKU == null) {
        throw new IllegalArgumentException("Argument \"cardSKU\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("cardSKU", cardSKU);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Builds a new Bundle from the current map on every call; after setAmount(1200) a fresh
      // Bundle holds 1200 even if an earlier one from this object held the old amount.
      Bundle __result = new Bundle();
      if (arguments.containsKey("amount")) {
        int amount = (int) arguments.get("amount");
        __result.putInt("amount", amount);
      }
      if (arguments.containsKey("isMobileBalanceAvailable")) {
        boolean isMobileBalanceAvailable = (boolean) arguments.get("isMobileBalanceAvailable");
        __result.putBoolean("isMobileBalanceAvailable", isMobileBalanceAvailable);
      }
      if (arguments.containsKey("cardSKU")) {
        String cardSKU = (String) arguments.get("cardSKU");
        __result.putString("cardSKU", cardSKU);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public int getAmount() {
      return (int) arguments.get("amount");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsMobileBalanceAvailable() {
      return (boolean) arguments.get("isMobileBalanceAvailable");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getCardSKU() {
      return (String) arguments.get("cardSKU");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      // Arguments are compared as in the args class, key presence then value, and the action id is
      // compared afterwards.
      ActionPlusSubscriptionFragmentToPaymentMethodFragment that = (ActionPlusSubscriptionFragmentToPaymentMethodFragment) object;
      if (arguments.containsKey("amount") != that.arguments.containsKey("amount")) {
        return false;
      }
      if (getAmount() != that.getAmount()) {
        return false;
      }
      if (arguments.containsKey("isMobileBalanceAvailable") != that.arguments.containsKey("isMobileBalanceAvailable")) {
        return false;
      }
      if (getIsMobileBalanceAvailable() != that.getIsMobileBalanceAvailable()) {
        return false;
      }
      if (arguments.containsKey("cardSKU") != that.arguments.containsKey("cardSKU")) {
        return false;
      }
      if (getCardSKU() != null ? !getCardSKU().equals(that.getCardSKU()) : that.getCardSKU() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
      // Hashes amount, flag, SKU and action id with multiplier 31, in the order equals compares
      // them.
      int result = 1;
      result = 31 * result + getAmount();
      result = 31 * result + (getIsMobileBalanceAvailable() ? 1 : 0);
      result = 31 * result + (getCardSKU() != null ? getCardSKU().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
      // Puts the action id first, then the argument values read through the getters.
      return "ActionPlusSubscriptionFragmentToPaymentMethodFragment(actionId=" + getActionId() + "){"
          + "amount=" + getAmount()
          + ", isMobileBalanceAvailable=" + getIsMobileBalanceAvailable()
          + ", cardSKU=" + getCardSKU()
          + "}";
    }

    @Override
    public int getActionId() {
      // Fixed resource id from the app's R class; navigation uses it to pick this action in the
      // graph.
      return R.id.action_plusSubscriptionFragment_to_paymentMethodFragment;
    }
  }
}
