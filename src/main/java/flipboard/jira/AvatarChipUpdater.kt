/*
 * Shows each received bitmap as the given Material chip's icon, wrapped in a BitmapDrawable built
 * with the chip's resources.
 */
package flipboard.jira

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.android.material.chip.Chip
import io.reactivex.rxjava3.functions.Consumer
class AvatarChipUpdater(private val chip: Chip) : Consumer<Bitmap> {
    override fun accept(avatar: Bitmap) {
        chip.chipIcon = BitmapDrawable(chip.resources, avatar)
    }
}
