/*
 * Backs a screen listing the user's subscribed shows. It loads subscriptions from DataManager on
 * an io thread and sorts them by createdAt. Results, errors and progress are published through
 * LiveData that the screen observes. As ShowView's action delegate, it turns subscribe taps into
 * toggle requests, or a sign-up event when no user is logged in, and turns show taps into one-shot
 * detail events. Every Rx request goes into one shared CompositeDisposable, which is cleared in
 * onCleared.
 */
package com.garrivia.podu.feature.my_library.subsciption

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getServerErrorMessage
import com.garrivia.podu.views.ShowView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class SubscriptionsViewModel : ViewModel(), ShowView.ShowActionsDelegate {

	/**
	 * Holds every pending request so that onCleared can dispose them all at once.
	 */
	private val disposables by lazy { CompositeDisposable() }

	private val _subscriptions = MutableLiveData<List<Show>>()
	val subscriptions: LiveData<List<Show>>
		get() = _subscriptions

	private val _error = MutableLiveData<String>()
	val error: LiveData<String>
		get() = _error

	private val _success = MutableLiveData<Int>()
	val success: LiveData<Int>
		get() = _success

	private val _inProgress = MutableLiveData<Boolean>()
	val inProgress: LiveData<Boolean>
		get() = _inProgress

	private val _subError = MutableLiveData<Int?>()
	val subError: LiveData<Int?>
		get() = _subError

	private val _navigateToSignUp = SingleLiveEvent<Boolean>()
	val navigateToSignUp: LiveData<Boolean>
		get() = _navigateToSignUp

	private val _openShowDetails = SingleLiveEvent<Show>()
	val openShowDetails: LiveData<Show>
		get() = _openShowDetails

	private val _subRemoved = MutableLiveData<Int?>()
	val subRemoved: LiveData<Int?>
		get() = _subRemoved

  private val _subsNewNumber = MutableLiveData<Int?>()
  val subsNewNumber: LiveData<Int?>
    get() = _subsNewNumber



	// Sort type 1 lists the newest shows first, any other value the oldest first.
	fun getSubscribedShows(isWithLoading: Boolean = true,
							sortType: Int?,
							reloadData: Boolean = true) {

		// With reloadData false, the list already held is re-sorted without a request; if nothing
		// has loaded yet, nothing is posted.
		if (reloadData) {
            if (isWithLoading) _inProgress.postValue(true)
            disposables.add(
            	DataManager.getSubscriptions()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
							if (isWithLoading) _inProgress.postValue(false)
							_error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        },
                        onSuccess = {
							if (isWithLoading) _inProgress.postValue(false)
							if (it.error == 0) {
								_subscriptions.postValue(
										when (sortType) {
											1 -> {
												it.shows.sortedByDescending { s -> s.createdAt }
											}
											else -> {
												// Oldest first comes from reversing the descending
												// order. For createdAt values 3, 1, 2, the
												// descending pass gives 3, 2, 1, and the reversed
												// view gives 1, 2, 3.
												it.shows.sortedByDescending { s -> s.createdAt }.asReversed()
											}
										}
								)
							} else {
								_error.postValue(it.error.getServerErrorMessage())
							}
                        }
                    )
            )
		} else {
            // Reads the current value, so a result posted with postValue but not yet delivered is
            // not seen here.
            subscriptions.value?.let {
                _subscriptions.postValue(
                    when (sortType) {
                        1 -> {
                            it.sortedByDescending { s -> s.createdAt }
                        }
                        else -> {
                            it.sortedByDescending { s -> s.createdAt }.asReversed()
                        }
                    }
                )
            }
		}
	}

	fun toggleSubscribedShows(showId: Int?) {
		if (SharedPref.hasUserLoggedIn()) {
			// A null showId is sent to the server as 0, while subError and subRemoved still carry
			// the id as passed in.
			disposables.add(
				DataManager.toggleSubscribedShow(showId ?: 0)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeBy(
						onError = {
							_error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
							_subError.postValue(showId)
						},
						onSuccess = {
								if (it.error == 0) {
								    // The new subscriber count is posted whether the show was just
								    // subscribed or unsubscribed.
								    _subsNewNumber.postValue(it.numberOfSubscribers)
									// Only an unsubscribe reports the id on subRemoved; a new
									// subscription posts nothing there.
									if (!it.isSubscribed) {
										_subRemoved.postValue(showId)
									}
									// Runs only when the server reports no error.
									PoduApplication.toggleSub(showId)
								} else {
									_error.postValue(it.error.getServerErrorMessage())
									_subError.postValue(showId)
								}
						}
					)
			)
		} else {
			// SingleLiveEvent, so the sign-up navigation is delivered once rather than replayed.
			_navigateToSignUp.postValue(true)
		}
	}

	override fun subClicked(id: Int?) {
		// A null id becomes 0 here, so toggleSubscribedShows, subError and subRemoved all see 0
		// instead of null.
		toggleSubscribedShows(id ?: 0)
	}

	override fun openShow(show: Show) {
		_openShowDetails.postValue(show)
	}

	override fun onCleared() {
		super.onCleared()
		// clear disposes the pending requests and leaves the container usable.
		disposables.clear()
	}

}
