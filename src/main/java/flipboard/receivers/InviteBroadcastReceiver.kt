/*
 * Records a create_invite_link usage event when this broadcast arrives, adding the chosen app's
 * package name from Intent.EXTRA_CHOSEN_COMPONENT as target_id when one is present.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.IntentCompat
import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Runs only above Lollipop; on older API levels nothing is recorded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val event = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)
            intent?.let {
                val componentName = IntentCompat.getParcelableExtra(it, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
                componentName?.let { component ->
                    event.set(UsageEvent.CommonEventData.target_id, component.packageName)
                }
            }
            // The event is still submitted when the intent or component is null, just without a
            // target_id.
            event.submit()
        }
    }

    companion object
}
