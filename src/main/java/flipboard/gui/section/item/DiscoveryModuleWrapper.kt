/*
 * Wraps a discovery module. It picks a layout from the display style and, for carousels, from the
 * page template. It then inflates that layout and hands binding and activation on to the
 * DiscoveryModuleView inside it. getView returns the inflated root rather than the module, so the
 * caller places the whole layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.core.R
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section

import flipboard.gui.CarouselPage

class DiscoveryModuleWrapper(
  context: Context,
  parent: ViewGroup?,
  sectionViewUsageTracker: SectionTracker?,
  pageTemplate: SectionPageTemplate?,
  discoveryModuleDisplayStyle: ItemLayoutStyle
) : FeedItemView, CarouselPage {
  private val rootView: View
  override fun getView(): View = rootView
  /**
   * Read from the module, so this is valid only after bind has run.
   */
  override fun getItem(): FeedItem = module.item

  private val module: DiscoveryModuleView

  init {
    when(discoveryModuleDisplayStyle) {
      ItemLayoutStyle.CAROUSEL -> {
        // Only the standard square template gets the square carousel layout. Any other template,
        // including null, gets the tall one.
        val layoutResource =
          if (pageTemplate == SectionPageTemplates.getStandardSquareTemplate()) R.layout.standard_square_aspect_disco_mod_carousel
          else R.layout.tall_large_aspect_disco_mod_carousel
        // attachToRoot is false, so parent only supplies layout params. The caller must add
        // rootView itself.
        rootView = LayoutInflater.from(context).inflate(layoutResource, parent, false)
        // Each layout used here must hold a DiscoveryModuleView under this id.
        module = rootView.findViewById(R.id.discovery_module_view)
      }
      ItemLayoutStyle.GRID -> {
        // Grid style always uses the square layout, whatever the template.
        rootView = LayoutInflater.from(context).inflate(R.layout.standard_square_aspect_disco_mod_grid, parent, false)
        module = rootView.findViewById(R.id.discovery_module_view)

      }
    }

    // Set after inflation because the module only exists once its layout is inflated.
    module.sectionViewUsageTracker = sectionViewUsageTracker
  }

  override fun setTopOffset(offset: Int): Boolean {
    return false
  }

  override fun setActive(active: Boolean): Boolean {
    // Returns the module's answer, which in the base class is the requested flag itself.
    return module.setActive(active)
  }

  override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
    module.bind(parentSection, section, item)
  }

  override fun isFullWidth(): Boolean {
    return false
  }
}
