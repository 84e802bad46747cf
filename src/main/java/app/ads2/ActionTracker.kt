/*
 * Returns the activity behind a view by unwrapping its context and casting it.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import app.util.AgentInfoHolder

fun View.getActivity() : FlipboardActivity = AgentInfoHolder.unwrapContext(context) as FlipboardActivity
