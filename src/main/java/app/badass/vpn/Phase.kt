package app.badass.vpn

/**
 * Six states: down, starting, up, stopping, unknown and error.
 */
enum class Phase { DOWN, STARTING, UP, STOPPING, UNKNOWN, ERROR }
