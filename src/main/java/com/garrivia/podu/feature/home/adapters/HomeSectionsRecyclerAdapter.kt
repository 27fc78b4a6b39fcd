/*
 * Builds the home screen as a vertical list of sections, each drawn as a titled row that holds its
 * own horizontal RecyclerView. getItemViewType maps each HomeSection subtype to a SectionType
 * index, and onCreateViewHolder turns that index into a matching holder. onBindViewHolder then
 * casts the section to the subtype that holder expects, so these three methods must stay in step.
 * Content rows build a fresh child adapter on every bind and forward taps to the delegates passed
 * in, while ad rows show a banner. updateExploredSection swaps in a new section list and redraws
 * the row where the explore section was.
 */
package com.garrivia.podu.feature.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.HomeSection
import com.garrivia.podu.data.models.SectionType
import com.garrivia.podu.feature.ads.AdBannerItemViewHolder
import com.garrivia.podu.feature.home.PodcastItemStartDecoration
import com.garrivia.podu.feature.search.PodcastsRecyclerAdapter
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.PodcastView
import kotlinx.android.synthetic.main.item_home_section.view.*

class HomeSectionsRecyclerAdapter(
    private val homeSections: MutableList<HomeSection> = mutableListOf(),
    private val actionsDelegate: PodcastView.EpisodeActionsDelegate,
    private val explorePodcastActionsDelegate: ExplorePodcastActionsDelegate,
    private val showsActionsDelegate: ExplorePodcastActionsDelegate,
    private val socialCardActionsDelegate: SocialCardActionsDelegate,
    private val sectionDetailsActionsDelegate: SectionDetailsActionsDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // All four content section types share item_home_section. Only the ad banner inflates its own
    // layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type without its own branch falls back to a podcast row, whose bind casts the
        // section to PodcastsSection.
        return when {
            viewType == SectionType.Podcast.typeIndex ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_section, parent, false)
                    .run(::PodcastSectionViewHolder)
            viewType == SectionType.Explore.typeIndex ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_section, parent, false)
                    .run(::ExploreSectionViewHolder)

            viewType == SectionType.Show.typeIndex ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_section, parent, false)
                    .run(::ShowSectionViewHolder)

            viewType == SectionType.Social.typeIndex ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_section, parent, false)
                    .run(::SocialSectionViewHolder)

            viewType == SectionType.AdBanner.typeIndex ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_google_banner_ad, parent, false).run {
                    AdBannerItemViewHolder(this)
                }

            else ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_section, parent, false)
                    .run(::PodcastSectionViewHolder)
        }
    }

    // Each cast relies on getItemViewType having chosen this holder type for the same position, so
    // the section there has the matching subtype. The ad holder ignores the section's contents and
    // always binds HomeListAdUnit.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PodcastSectionViewHolder -> holder.bind(homeSections[holder.absoluteAdapterPosition] as HomeSection.PodcastsSection)

            is ExploreSectionViewHolder -> holder.bind(homeSections[holder.absoluteAdapterPosition] as HomeSection.ExploreSection)
            is ShowSectionViewHolder -> holder.bind(homeSections[holder.absoluteAdapterPosition] as HomeSection.ShowSection)
            is SocialSectionViewHolder -> holder.bind(homeSections[holder.absoluteAdapterPosition] as HomeSection.SocialSection)
            is AdBannerItemViewHolder -> holder.bind(adPlace = AdPlace.HomeListAdUnit)
        }
    }

    override fun getItemCount(): Int = homeSections.size

    // Because this when is used as an expression, it has to name every HomeSection case. For
    // example, an AdSection at position 3 yields SectionType.AdBanner.typeIndex, which
    // onCreateViewHolder turns into an AdBannerItemViewHolder.
    override fun getItemViewType(position: Int): Int = when (homeSections[position]) {
        is HomeSection.PodcastsSection -> SectionType.Podcast.typeIndex
        is HomeSection.ExploreSection -> SectionType.Explore.typeIndex
        is HomeSection.SocialSection -> SectionType.Social.typeIndex
        is HomeSection.AdSection -> SectionType.AdBanner.typeIndex
        is HomeSection.ShowSection -> SectionType.Show.typeIndex

    }

    inner class PodcastSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(sectionDetails: HomeSection.PodcastsSection) = with(itemView) {
            sectionLabel.text = sectionDetails.title
            // Only podcast rows make the details button visible. RecyclerView reuses holders only
            // within their own view type, so other rows never inherit this state.
            detailsBtn.visible()
            // absoluteAdapterPosition is read when a tap happens, not at bind time, so the index
            // sent matches the row's current place in the list.
            fun openSectionDetails() {
                sectionDetailsActionsDelegate.openSectionDetails(absoluteAdapterPosition, sectionDetails.title)
            }
            detailsBtn.setOnClickListener {
                openSectionDetails()
            }

            sectionLabel.setOnClickListener {
                openSectionDetails()
            }

            itemsList.apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // A new child adapter is built on every bind from a copy of the podcasts. The
                // row's position at bind time is passed as sectionType.
                adapter = PodcastsRecyclerAdapter(
                    sectionDetails.podcasts.toMutableList(),
                    actionsDelegate,
                    sectionType = absoluteAdapterPosition
                )
                isNestedScrollingEnabled = false
                // Tells the child list that changes to its adapter's contents do not change its
                // own size.
                setHasFixedSize(true)
                // Decorations stay on the child list when the holder is rebound, so the start
                // decoration is added only once. Without this check, each rebind would stack
                // another offset.
                if (itemDecorationCount == 0) {
                    addItemDecoration(PodcastItemStartDecoration())
                }
            }
        }
    }

    inner class ExploreSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(sectionDetails: HomeSection.ExploreSection) = with(itemView) {
            sectionLabel.text = sectionDetails.title
            itemsList.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                // Taps on explore covers go to explorePodcastActionsDelegate. The show row below
                // uses showsActionsDelegate, a separate instance of the same interface.
                adapter = ExplorePodcastsRecyclerAdapter(sectionDetails.shows, explorePodcastActionsDelegate)
                isNestedScrollingEnabled = false
                setHasFixedSize(true)
                if (itemDecorationCount == 0) {
                    addItemDecoration(PodcastItemStartDecoration())
                }
            }
        }
    }

    inner class ShowSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(sectionDetails: HomeSection.ShowSection) = with(itemView) {
            sectionLabel.text = sectionDetails.title
            itemsList.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = ShowsRecyclerAdapter(sectionDetails.shows, showsActionsDelegate)
                isNestedScrollingEnabled = false
                setHasFixedSize(true)
                if (itemDecorationCount == 0) {
                    addItemDecoration(PodcastItemStartDecoration())
                }
            }
        }
    }

    inner class SocialSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(sectionDetails: HomeSection.SocialSection) = with(itemView) {
            sectionLabel.text = sectionDetails.title
            itemsList.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                // Social rows forward taps on their cards to socialCardActionsDelegate.
                adapter = SocialCardsRecyclerAdapter(sectionDetails.socialCards, socialCardActionsDelegate)
                isNestedScrollingEnabled = false
                setHasFixedSize(true)
                if (itemDecorationCount == 0) {
                    addItemDecoration(PodcastItemStartDecoration())
                }
            }
        }
    }

    // Replaces the whole section list but redraws only one row. For example, with the old sections
    // [Podcast, Explore, Social], the index found is 1. The list is then swapped for
    // newHomeSections, and row 1 is rebound, so the cover adapter is rebuilt and each seen
    // background is checked again.
    fun updateExploredSection(showId: Int?, newHomeSections: List<HomeSection>) {
        // The search runs on the old list before clear(). Running it afterwards would find the
        // explore section's place in the new list instead.
        val findExploredSectionIndex = homeSections.indices.find { i ->
            homeSections[i] is HomeSection.ExploreSection
        } ?: -1
        homeSections.clear()
        homeSections.addAll(newHomeSections)
        // If the old list had no explore section, the index stays -1 and no row is notified.
        if (findExploredSectionIndex != -1) {
            notifyItemChanged(findExploredSectionIndex)
        }
    }
}
