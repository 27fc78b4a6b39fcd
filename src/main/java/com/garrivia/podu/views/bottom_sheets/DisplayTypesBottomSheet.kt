/*
 * Lets the user pick newest-first or oldest-first ordering and returns the pick through
 * selectedTypeActionDelegate. The radio group listener rewrites sortingType on every check change.
 * onDismiss hands the current value to the delegate, so the caller gets one result each time the
 * sheet closes, however it is closed.
 */
package com.garrivia.podu.views.bottom_sheets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.garrivia.podu.R
import com.garrivia.podu.utils.Constants
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class DisplayTypesBottomSheet(
  private var sortingType: Int = Constants.SORT_BY_OLDEST,
  private val selectedTypeActionDelegate: (type: Int) -> Unit = {}
) :
  BottomSheetDialogFragment() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    // The system recreates a sheet with the no-argument constructor, without what it was given,
    // so a recreated one closes.
    if (savedInstanceState != null) dismiss()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.bottom_sheet_sorting_type, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val dialog = dialog as? BottomSheetDialog
    // Opens the sheet fully expanded rather than at its peek height. If the dialog is not a
    // BottomSheetDialog, this step does nothing.
    dialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED


    requireView().findViewById<RadioGroup>(R.id.sortOptionsGroup)
      .setOnCheckedChangeListener { _, checkId ->
        when (checkId) {
          requireView().findViewById<RadioButton>(R.id.newRadioBtn).id -> {
            sortingType = Constants.SORT_BY_NEWEST
          }

          requireView().findViewById<RadioButton>(R.id.oldRadioBtn).id -> {
            sortingType = Constants.SORT_BY_OLDEST
          }
        }
      }
    // The listener is attached first, so checking a button here fires it. Any starting value other
    // than SORT_BY_NEWEST checks the old button and sets sortingType to SORT_BY_OLDEST. The
    // delegate then receives SORT_BY_OLDEST even if nothing is tapped.
    if (sortingType == Constants.SORT_BY_NEWEST)
      requireView().findViewById<RadioButton>(R.id.newRadioBtn).isChecked = true
    else
      requireView().findViewById<RadioButton>(R.id.oldRadioBtn).isChecked = true
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    selectedTypeActionDelegate(sortingType)
  }
}
