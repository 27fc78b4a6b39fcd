package com.garrivia.podu.feature.home.adapters

interface SectionDetailsActionsDelegate {
    /**
     * The home adapter passes the section's row position as sectionType.
     */
    fun openSectionDetails(sectionType: Int, sectionTitle: String)
}
