/*
 * What the account service says about access: whether it is active, its kind, the end time
 * (0 when none), the subscription state, where it came from, the payment method and whether the
 * first charge is still ahead.
 */
package tv.bigtime.app

class AccessInfo(val active: Boolean, val kind: String, val until: Long, val state: String,
                 val source: String, val payment: String, val firstCharge: Boolean)
