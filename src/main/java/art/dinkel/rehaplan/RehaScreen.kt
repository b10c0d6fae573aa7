package art.dinkel.rehaplan

/**
 * Visible only within this file; the screens are Scan and Settings.
 */
private enum class RehaScreen { Scan, Settings }
