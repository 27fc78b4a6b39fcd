/*
 * Carries the three navigation arguments of the payment method screen (an integer amount, a
 * mobile-balance flag and a non-null card SKU string) in one untyped map keyed by argument name.
 * Instances come either from a Bundle or a SavedStateHandle through the static readers, which
 * reject any missing key, or from the nested Builder, whose constructor demands all three values.
 * The typed getters cast map entries back to their types. toBundle and toSavedStateHandle write
 * the same keys out again, so a value read in by one path can be written out and read back by the
 * matching one.
 */
package com.garrivia.podu.feature.plus.payment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PaymentMethodFragmentArgs implements NavArgs {
  /**
   * Raw map shared by the readers, getters and writers; values are stored boxed as Integer,
   * Boolean and String under the keys "amount", "isMobileBalanceAvailable" and "cardSKU".
   */
  private final HashMap arguments = new HashMap();

  /**
   * Starts with an empty map, which the static readers fill key by key before returning the
   * instance.
   */
  @SuppressWarnings("unchecked")
  private PaymentMethodFragmentArgs() {
  }

  /**
   * Copies the given entries into this instance's own map, so later puts on a Builder's map do not
   * reach an instance already built.
   */
  @SuppressWarnings("unchecked")
  private PaymentMethodFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PaymentMethodFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PaymentMethodFragmentArgs __result = new PaymentMethodFragmentArgs();
    // Sets the class loader on the bundle before any value is read from it.
    bundle.setClassLoader(PaymentMethodFragmentArgs.class.getClassLoader());
    // Keys are checked in a fixed order, amount first, and the first missing one throws; a bundle
    // holding only "cardSKU" fails on "amount" before the SKU is looked at.
    if (bundle.containsKey("amount")) {
      int amount;
      amount = bundle.getInt("amount");
      __result.arguments.put("amount", amount);
    } else {
      throw new IllegalArgumentException("Required argument \"amount\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("isMobileBalanceAvailable")) {
      boolean isMobileBalanceAvailable;
      isMobileBalanceAvailable = bundle.getBoolean("isMobileBalanceAvailable");
      __result.arguments.put("isMobileBalanceAvailable", isMobileBalanceAvailable);
    } else {
      throw new IllegalArgumentException("Required argument \"isMobileBalanceAvailable\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("cardSKU")) {
      String cardSKU;
      cardSKU = bundle.getString("cardSKU");
      // A key stored with a null value still passes containsKey, so the string is checked
      // separately; an empty string is accepted.
      if (cardSKU == null) {
        throw new IllegalArgumentException("Argument \"cardSKU\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("cardSKU", cardSKU);
    } else {
      throw new IllegalArgumentException("Required argument \"cardSKU\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PaymentMethodFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PaymentMethodFragmentArgs __result = new PaymentMethodFragmentArgs();
    // Same key order and checks as fromBundle, but values come straight from the handle and no
    // class loader is set.
    if (savedStateHandle.contains("amount")) {
      int amount;
      // The handle returns the stored object, which is unboxed into an int here.
      amount = savedStateHandle.get("amount");
      __result.arguments.put("amount", amount);
    } else {
      throw new IllegalArgumentException("Required argument \"amount\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("isMobileBalanceAvailable")) {
      boolean isMobileBalanceAvailable;
      isMobileBalanceAvailable = savedStateHandle.get("isMobileBalanceAvailable");
      __result.arguments.put("isMobileBalanceAvailable", isMobileBalanceAvailable);
    } else {
      throw new IllegalArgumentException("Required argument \"isMobileBalanceAvailable\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("cardSKU")) {
      String cardSKU;
      cardSKU = savedStateHandle.get("cardSKU");
      if (cardSKU == null) {
        throw new IllegalArgumentException("Argument \"cardSKU\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("cardSKU", cardSKU);
    } else {
      throw new IllegalArgumentException("Required argument \"cardSKU\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getAmount() {
    // Casts the stored Integer back and unboxes it; instances from the readers or the Builder
    // always hold this key.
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

  /**
   * Writes only the keys the map holds, using typed Bundle puts; amount 499, flag true and SKU "x"
   * give a three-entry Bundle that fromBundle reads back into an equal instance.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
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
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle on a fresh SavedStateHandle with the same keys, so fromSavedStateHandle can
    // read the result back.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("amount")) {
      int amount = (int) arguments.get("amount");
      __result.set("amount", amount);
    }
    if (arguments.containsKey("isMobileBalanceAvailable")) {
      boolean isMobileBalanceAvailable = (boolean) arguments.get("isMobileBalanceAvailable");
      __result.set("isMobileBalanceAvailable", isMobileBalanceAvailable);
    }
    if (arguments.containsKey("cardSKU")) {
      String cardSKU = (String) arguments.get("cardSKU");
      __result.set("cardSKU", cardSKU);
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    // Compares classes exactly rather than with instanceof, so only instances of this very class
    // can be equal.
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    PaymentMethodFragmentArgs that = (PaymentMethodFragmentArgs) object;
    // For each argument, presence of the key is compared before its value, in the same order the
    // readers use.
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
    // Compares the SKU by content, with a null check on each side.
    if (getCardSKU() != null ? !getCardSKU().equals(that.getCardSKU()) : that.getCardSKU() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int hashCode() {
    // Folds the three values with multiplier 31 in the order equals compares them, so equal
    // instances hash alike; amount 2, flag false and SKU hash h give 31*(31*(31+2)+0)+h, that is
    // 31713+h.
    int result = 1;
    result = 31 * result + getAmount();
    result = 31 * result + (getIsMobileBalanceAvailable() ? 1 : 0);
    result = 31 * result + (getCardSKU() != null ? getCardSKU().hashCode() : 0);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String toString() {
    // Reads through the getters, so the text shows the current values in declaration order.
    return "PaymentMethodFragmentArgs{"
        + "amount=" + getAmount()
        + ", isMobileBalanceAvailable=" + getIsMobileBalanceAvailable()
        + ", cardSKU=" + getCardSKU()
        + "}";
  }

  /**
   * Mutable builder over its own map; setters return the builder for chaining, and build copies
   * the map into a new args instance.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Takes all three values, so a built instance holds every key; a null SKU throws after amount
     * and flag are stored but before the SKU is.
     */
    @SuppressWarnings("unchecked")
    public Builder(int amount, boolean isMobileBalanceAvailable, @NonNull String cardSKU) {
      arguments.put("amount", amount);
      arguments.put("isMobileBalanceAvailable", isMobileBalanceAvailable);
      if (cardSKU == null) {
        throw new IllegalArgumentException("Argument \"cardSKU\" is marked as non-null but was passed a null value.");
      }
      arguments.put("cardSKU", cardSKU);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull PaymentMethodFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public PaymentMethodFragmentArgs build() {
      // The new instance copies the map, so the builder can go on being changed and built again.
      PaymentMethodFragmentArgs result = new PaymentMethodFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setAmount(int amount) {
      this.arguments.put("amount", amount);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setIsMobileBalanceAvailable(boolean isMobileBalanceAvailable) {
      this.arguments.put("isMobileBalanceAvailable", isMobileBalanceAvailable);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setCardSKU(@NonNull String cardSKU) {
      // Same non-null rule as the constructor; on null the previous SKU stays in the map.
      if (cardSKU == null) {
        throw new IllegalArgumentException("Argument \"cardSKU\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("cardSKU", cardSKU);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getAmount() {
      // Reads back the builder's current state with the same casts the args class uses.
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
  }
}
