/*
 * Reads the app's own signing certificate from PackageManager, hashes it to lowercase SHA-256 hex,
 * and compares it against a fixed set of accepted hashes. cert stores its result in a volatile
 * field for later calls. changed builds on cert and also treats a debuggable build as changed.
 */
package tv.bigtime.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Signing-certificate self-check against a fixed list of known SHA-256 certificate hashes.
 */
object Integrity {
    @Volatile private var cached: String? = null

    /** SHA-256 hex of the running app's signing certificate, or "" if unavailable. */
    fun cert(ctx: Context): String = cached ?: run {
        try {
            // On API 28 and later, a multi-signer app uses its first current signer, and otherwise
            // the last certificate in the rotation history; older releases read the deprecated
            // signatures array.
            val info: Signature? = if (Build.VERSION.SDK_INT >= 28) {
                val si = ctx.packageManager
                    .getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo
                when {
                    si == null -> null
                    si.hasMultipleSigners() -> si.apkContentsSigners.firstOrNull()
                    else -> si.signingCertificateHistory.lastOrNull()
                }
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()
            }
            val sha = info?.toByteArray()?.let { bytes ->
                MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            } ?: ""
            // This is cached even when no signature was found, while a thrown exception returns ""
            // without caching, so a later call retries the lookup.
            cached = sha
            sha
        } catch (_: Exception) { "" }
    }

    /** True if the app is debuggable or its cert matches none of the known hashes. */
    fun changed(ctx: Context): Boolean {
        if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) return true
        val c = cert(ctx)
        // When no certificate could be read, the hash is empty and falls through to true, just
        // like a mismatch; known entries are trimmed and compared case-insensitively.
        if (c.isNotEmpty()) {
            val known = "7ce834b14c882e7bd95dc2691635ff97a68e6c97c05eac6348be2bb573d6b705,fb219e205bac6cd12706925eb9703eb438fbda37044fbf6071e258b5e562599a,762635a5d325590211f6a212983af87b9f2c4a81b1839d9c36d5ef60a504e6c0,f47b67800a9aa63b0ad217f3ee94b26c1514e703050c7b016285925027ae7417"
                .split(',')
            if (known.any { it.trim().equals(c, ignoreCase = true) }) return false
        }
        return true
    }
}
