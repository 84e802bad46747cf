/*
 * Builds the app's Material light and dark palettes from Android color resources. Both getters are
 * @Composable because colorResource reads the current context's resources, so they can only be
 * read during composition. Each slot uses the same resource in both palettes. The only difference
 * lies in the isLight flag set by lightColors versus darkColors, plus any difference in how those
 * resources resolve.
 */
package app.ui.theme

import androidx.compose.material.Colors
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

internal object Theme {
    /**
     * Primary and error share brand_red with white content on each. Secondary uses alert_success,
     * and background and surface take the primary and secondary surface colors.
     */
    internal val defaultLightColors: Colors
        @Composable
        get() =
            lightColors(
                primary = colorResource(id = R.color.brand_red),
                primaryVariant = colorResource(id = R.color.brand_red_dark),
                onPrimary = colorResource(id = R.color.white),
                secondary = colorResource(id = R.color.alert_success),
                onSecondary = colorResource(id = R.color.white),
                background = colorResource(id = R.color.surface_primary),
                onBackground = colorResource(id = R.color.text_primary),
                surface = colorResource(id = R.color.surface_secondary),
                onSurface = colorResource(id = R.color.text_primary),
                error = colorResource(id = R.color.brand_red),
                onError = colorResource(id = R.color.white)
            )

    /**
     * Same slot-to-resource mapping as defaultLightColors, but darkColors sets isLight to false,
     * and Material components read that flag.
     */
    internal val defaultDarkColors: Colors
        @Composable
        get() =
            darkColors(
                primary = colorResource(id = R.color.brand_red),
                primaryVariant = colorResource(id = R.color.brand_red_dark),
                onPrimary = colorResource(id = R.color.white),
                secondary = colorResource(id = R.color.alert_success),
                onSecondary = colorResource(id = R.color.white),
                background = colorResource(id = R.color.surface_primary),
                onBackground = colorResource(id = R.color.text_primary),
                surface = colorResource(id = R.color.surface_secondary),
                onSurface = colorResource(id = R.color.text_primary),
                error = colorResource(id = R.color.brand_red),
                onError = colorResource(id = R.color.white)
            )
}
