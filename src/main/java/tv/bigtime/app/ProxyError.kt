package tv.bigtime.app

import java.io.IOException

/** IOException carrying a status code and an account name. */
class ProxyError(message: String, val code: Int, val account: String = "") : IOException(message)
