package tv.bigtime.app

/** Account profile. */
class Me(
    val email: String,
    val name: String,
    val owner: Boolean,
    val access: AccessInfo,
    val obfuscatedId: String,
    val products: List<String>,
    val support: String,
    val noFree: Boolean = false
)
