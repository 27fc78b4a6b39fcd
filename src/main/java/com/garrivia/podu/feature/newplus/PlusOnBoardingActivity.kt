package com.garrivia.podu.feature.newplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp

/**
 * This activity holds the podcast plus onboarding process
 * It manages subscription flow, plus subscription for the free episode flow
 */
class PlusOnBoardingActivity : BaseLangSupportedActivity() {

    /**
     * Resolved on first use; the provider returns the same instance across configuration changes
     * of this activity.
     */
    private val viewModel: PlusOnBoardingViewModel by lazy {
        ViewModelProviders.of(this)[PlusOnBoardingViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_podcast_plus)

        // Callers pass either a podcast or a show, as in the two getIntent overloads; with
        // neither, no image URL is chosen.
        val podcast: Podcast? = intent.getParcelableExtra(PODCAST_KEY)
        val show: Show? = intent.getParcelableExtra(IN_SHOW_KEY)

        //If we have a show we will fetch the free episode for it
        show?.let { viewModel.getFreeEpisode(it.id) }

        findViewById<ImageView>(R.id.closeImageView).setOnClickListener { finish() }

        val podcastImageUrl = when {
            podcast != null -> {
                // A blank extension means the podcast has no picture of its own, so the show's is
                // used, falling back to the podcast URL when show is null.
                if (podcast.profilePicExtension.isNullOrBlank()) {
                    // if the podcast don't have profile picture extension, we will user the show profile picture
                    podcast.show?.profileImgUrl ?: podcast.profileImgUrl
                } else {
                    //else the podcast have his own profile picture
                    podcast.profileImgUrl
                }
            }
            show != null -> {
                if (show.profilePicExtension.isNullOrBlank())
                //if we don't have a profile picture for this show we will load the network one
                    show.profileImgUrl
                else show.profileImgUrl
            }
            else -> null
        }

        val podcastImageView = findViewById<ImageView>(R.id.podcastImage)
        podcastImageView.loadImageFromUrl(podcastImageUrl)

        //Starts subscription flow activity
        findViewById<TextView>(R.id.buttonPoduPlus).setOnClickListener {
            navigateToSubscriptionFlowOrSignUp()
        }
        //Starts playback of the free episode, if the free episode didn't come it will
        // wait for it
        findViewById<TextView>(R.id.tryTextView).setOnClickListener {
            // With a podcast extra it plays at once; otherwise it waits for the free episode
            // fetched for the show and attaches that show before returning it.
            podcast?.let { playPodcast(podcast) }
                ?: viewModel.podcast.observe(this) { podcastFromNetwork ->
                    show?.let { podcastFromNetwork.show = show }
                    playPodcast(podcastFromNetwork)
                }
        }
        //Start show screen, finishing the activity if the show don't come with the podcast
        findViewById<TextView>(R.id.exploreTextView).setOnClickListener {
            // Prefers the podcast's own show, then the show extra; with neither, the activity just
            // closes.
            podcast?.show?.let { openShowDetails(it) }
                ?: show?.let { openShowDetails(it) }
                ?: finish()
        }
    }

    private fun openShowDetails(show: Show) {
        // The caller reads SHOW_KEY from the result to open the show; this activity navigates
        // nowhere itself.
        setResult(Activity.RESULT_OK, Intent().putExtra(SHOW_KEY, show))
        finish()
    }

    /**
     * finished the activity with some data (podcast and isFreeEpisode true)
     */
    private fun playPodcast(podcast: Podcast) {
        // Every podcast returned from here is flagged as a free episode.
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(PODCAST_KEY, podcast)
                .putExtra(IS_FREE_EPISODE, true)
        )
        finish()
    }

    companion object {
        //Keys
        const val PODCAST_KEY = "PodcastKey"
        /**
         * An input extra, unlike SHOW_KEY, which is only set on the result.
         */
        const val IN_SHOW_KEY = "InShowKey"

        const val SHOW_KEY = "ShowKey"
        const val IS_FREE_EPISODE = "IsFreeEpisode"

        fun getIntent(context: Context, podcast: Podcast): Intent {
            val intent = Intent(context, PlusOnBoardingActivity::class.java)
            intent.putExtra(PODCAST_KEY, podcast)
            return intent
        }

        //This intent will be used to fetch a free episode from specified show and a network podcast
        fun getIntent(context: Context, show: Show): Intent {
            val intent = Intent(context, PlusOnBoardingActivity::class.java)
            intent.putExtra(IN_SHOW_KEY, show)
            return intent
        }
    }
}
