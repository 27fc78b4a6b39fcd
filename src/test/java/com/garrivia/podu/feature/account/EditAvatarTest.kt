/*
 * Checks the avatar picker reached from the account screen. Picking an entry saves it both on the
 * server and in the local profile cache, and reopening the picker ticks it. An unknown current
 * avatar id still lists every avatar. Both tests expect the replacement server to offer four
 * avatars.
 */
package com.garrivia.podu.feature.account

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.mainScreen
import com.garrivia.podu.feature.auth.AccountTestSupport.viewOf
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditAvatarTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    /**
     * Stays null until the list has laid out at least one row, so waitUntil can poll it.
     */
    private fun avatarRows(main: androidx.fragment.app.FragmentActivity): RecyclerView? =
        viewOf<EditAvatarFragment>(main)?.findViewById<RecyclerView>(R.id.avatarsList)?.takeIf { it.childCount > 0 }

    /**
     * Throws if the row at that position is not laid out.
     */
    private fun tick(list: RecyclerView, position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.selectedAvatarTick).visibility

    @Test
    fun pickedAvatarIsSavedAndShownAsCurrent() {
        AccountTestSupport.signedInUser()
        val main = mainScreen()
        main.changeFragment(AccountFragment(), true, false)
        waitUntil { viewOf<AccountFragment>(main)?.findViewById<android.widget.EditText>(R.id.emailField)?.text?.isNotEmpty() == true }
        viewOf<AccountFragment>(main)!!.findViewById<View>(R.id.editAvatarBtn).performClick()
        assertTrue(waitUntil { avatarRows(main) != null })
        val list = avatarRows(main)!!
        assertEquals(4, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.avatarImage).performClick()
        // Row 1 is expected to carry avatar id 2, and both the server profile and the cached local
        // profile must report it.
        assertTrue(waitUntil { DataManager.getUserProfile().blockingGet().profile.avatar?.id == 2 })
        assertTrue(waitUntil { DataManager.getCachedUserProfile().subscribeOn(Schedulers.io()).blockingFirst().avatar?.id == 2 })

        // back on the account, the avatar screen opens with the new one ticked
        main.supportFragmentManager.popBackStack()
        waitUntil { viewOf<AccountFragment>(main)?.findViewById<android.widget.EditText>(R.id.emailField)?.text?.isNotEmpty() == true }
        viewOf<AccountFragment>(main)!!.findViewById<View>(R.id.editAvatarBtn).performClick()
        // Both ticks are checked, so only the new row may be marked and the first row must not be.
        assertTrue(waitUntil { avatarRows(main)?.let { tick(it, 1) == View.VISIBLE && tick(it, 0) == View.GONE } == true })
    }

    @Test
    fun anAvatarNoLongerOfferedStillListsTheOthers() {
        AccountTestSupport.signedInUser()
        val main = mainScreen()
        // Id 99 is an avatar the list does not offer, passed under the same argument key the
        // account screen uses.
        main.changeFragment(EditAvatarFragment().apply { arguments = Bundle().apply { putInt(AccountFragment.AVATAR_ID, 99) } }, true, false)
        assertTrue(waitUntil { avatarRows(main) != null })
        assertEquals(4, avatarRows(main)!!.adapter!!.itemCount)
    }
}
