/*
 * Lets the user pick an avatar, starting from the id passed in the AVATAR_ID argument. It asks the
 * AccountViewModel for the profile and the available avatars, and shows its errors and progress.
 * When the avatar list arrives, it flags the current avatar and builds a two-column grid. Each
 * click in the grid publishes the chosen id app-wide and, when one is chosen, sends it to the view
 * model as the "avatar" profile field.
 */
package com.garrivia.podu.feature.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Avatar
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible
import kotlinx.android.synthetic.main.fragment_edit_avatar.*

class EditAvatarFragment: Fragment() {
    // Lazy creation defers the provider lookup until bindViewModel, after the fragment is
    // attached. The view model is scoped to this fragment.
    private val accountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }
    private var avatarsAdapter: AvatarsRecyclerAdapter? = null
    private var selectedAvatarId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_edit_avatar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives null without arguments and 0 when the key is absent.
        selectedAvatarId = arguments?.getInt("AVATAR_ID")
        initViews()
        bindViewModel()
    }

    private fun initViews() {
        editAvatarLabel.setOnClickListener {
            fragmentManager?.popBackStack()
        }
    }

    private fun bindViewModel() {
        // Both requests are started before the observers are registered. Their results still
        // arrive, as LiveData delivers the latest value once observed.
        accountViewModel.getUserProfile()
        accountViewModel.getAvailableUserAvatars()
        accountViewModel.error.observe(this, Observer<String> {
            if (it != null) {
                DialogUtils.showErrorDialog(context!!, it)
            }
        })
        accountViewModel.inProgress.observe(this, Observer {
            if (it) {
                avatarsProgress.visible()
            } else {
                avatarsProgress.gone()
            }
        })

        accountViewModel.userAvatars.observe(this, Observer {
            addUserAvailableAvatars(it)
        })
    }

    private fun addUserAvailableAvatars(avatars: List<Avatar>?) {
        avatars?.let {
            //pre-select the user avatar [if exists]
            if (selectedAvatarId != -1) {
                // No avatar has this id when it is missing (0 or null) or no longer offered; then
                // none is pre-selected.
                val alreadySelectedAvatar = avatars.firstOrNull { it.id == selectedAvatarId }
                // The flag must be set before the adapter is built, because bind reads it to show
                // the tick.
                alreadySelectedAvatar?.isSelected = true
            }
            // Every emission of userAvatars rebuilds the layout manager and the adapter over the
            // new list.
            avatarsList.layoutManager = GridLayoutManager(avatarsList.context, 2)
            avatarsAdapter = AvatarsRecyclerAdapter(avatars, updateAction = updateAvatarAction)
            avatarsList.adapter = avatarsAdapter
            avatarsList.addItemDecoration(AvatarsGridItemDecorator())
        }
    }

    // As a property, this lambda is initialized when the fragment is constructed, so it is
    // non-null by the time it is passed to the adapter.
    private val updateAvatarAction = fun() {
        //update the live data value
        PoduApplication.updateProfileLiveData.postValue(avatarsAdapter?.getSelectedAvatar()?.id ?: -1)

        // After a click the adapter always has a selection, so this normally continues. With id 7
        // it sends "avatar" and "7" together with the Avatar object.
        if ((avatarsAdapter?.getSelectedAvatar()?.id ?: -1) != -1) {
            //update the user. server
            accountViewModel.updateProfileField("avatar", avatarsAdapter!!.getSelectedAvatar()!!.id.toString(), avatarsAdapter!!.getSelectedAvatar())
        }
    }
}
