/*
 * Marks which queue, custom or playlist, a tapped podcast belongs to.
 */
package com.garrivia.podu.views.bottom_sheets.queue_sheet

enum class QueueType {
    CUSTOM, PLAYLIST
}
