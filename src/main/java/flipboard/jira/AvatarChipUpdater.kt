package flipboard.jira

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.android.material.chip.Chip
import ro.e_2

class AvatarChipUpdater(private val chip: Chip) : e_2<Bitmap> {
    override fun accept(avatar: Bitmap) {
        chip.chipIcon = BitmapDrawable(chip.resources, avatar)
    }
}
