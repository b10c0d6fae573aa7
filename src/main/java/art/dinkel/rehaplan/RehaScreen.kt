package art.dinkel.rehaplan

/**
 * The app's screens, Scan and Settings; RehaPlanApp maps its screenName to them.
 */
enum class RehaScreen { Scan, Settings }
