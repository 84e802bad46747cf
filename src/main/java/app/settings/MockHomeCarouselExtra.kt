package app.settings

import android.content.Intent

// Intent extra that turns the mocked home carousel on or off
internal class MockHomeCarouselExtra(
    private val enabled: Boolean
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("mock_home_carousel", enabled)
    }
}
