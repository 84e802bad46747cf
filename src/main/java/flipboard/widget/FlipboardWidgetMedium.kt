/*
 * Medium widget: a StoryWidgetProvider subclass with nothing added.
 */
package flipboard.widget

class FlipboardWidgetMedium : StoryWidgetProvider()
