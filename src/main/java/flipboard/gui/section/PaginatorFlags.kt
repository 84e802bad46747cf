/*
 * Defines a top-level FlipLog handle named paginator, obtained through getOrCreate.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

val paginatorFlag = FlipLog.getOrCreate("paginator")
