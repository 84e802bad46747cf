package flipboard.activities

/** The name some callers give the app's base activity. */
typealias BaseActivity = FlipboardActivity
