package com.garrivia.podu.feature.home.adapters

interface SectionDetailsActionsDelegate {
    /**
     * The home adapter passes the section's row position as sectionIndex.
     */
    fun openSectionDetails(sectionIndex: Int, sectionTitle: String)
}
