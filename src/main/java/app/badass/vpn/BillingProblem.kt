package app.badass.vpn

/**
 * A refusal whose message is shown to the user as it is: the billing server's own, or the
 * recovery file's.
 */
class BillingProblem(message: String) : Exception(message)
