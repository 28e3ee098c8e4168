/*
 * Loads the on-device test pack and prefers a manifest in app file storage over the one bundled in
 * assets. load reads and parses the downloaded file, runs the signature check and returns that
 * pack only if the check passes and the pack is not disabled. A read or parse error, a failed
 * check or a disabled pack falls through to loadBundled. loadBundled returns NONE when the asset
 * cannot be read or parsed. parse fills missing fields with defaults.
 */
package app.myproblem.testmode

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object OnDevicePackLoader {
    private const val TAG = "MyProblemPack"
    private const val ASSET_MANIFEST = "ondevice-pack/v1/manifest.json"
    private const val DOWNLOADED_DIR = "ondevice-pack"
    private const val DOWNLOADED_MANIFEST = "manifest.json"

    /** Prefer a valid on-device download; else bundled assets. */
    fun load(context: Context): OnDevicePack {
        // Resolves to filesDir/ondevice-pack/manifest.json.
        val downloaded = File(context.filesDir, "$DOWNLOADED_DIR/$DOWNLOADED_MANIFEST")
        if (downloaded.isFile) {
            try {
                val text = downloaded.readText()
                val pack = parse(text, source = "downloaded")
                // A pack that fails this check is logged and skipped, and so is a pack with
                // packDisabled set; both end at the bundled pack.
                if (!verifySignaturePlaceholder(text, pack.signature)) {
                    Log.w(TAG, "downloaded pack signature check failed — falling back to assets")
                } else if (!pack.packDisabled) {
                    return pack
                }
            } catch (e: Exception) {
                Log.w(TAG, "downloaded pack unreadable", e)
            }
        }
        return loadBundled(context)
    }

    fun loadBundled(context: Context): OnDevicePack {
        return try {
            context.assets.open(ASSET_MANIFEST).bufferedReader().use { reader ->
                parse(reader.readText(), source = "assets")
            }
        } catch (e: Exception) {
            Log.w(TAG, "bundled pack missing", e)
            // Any exception, a parse error included, yields NONE, whose version and source are
            // both "none".
            OnDevicePack.NONE
        }
    }

    fun parse(jsonText: String, source: String): OnDevicePack {
        val o = JSONObject(jsonText)
        // May be null when the key is absent; optFloatOrNull accepts a null receiver, so every
        // threshold then becomes null.
        val thr = o.optJSONObject("thresholds")
        val thresholds = PackThresholds(
            shakeDrop = thr.optFloatOrNull("shakeDrop"),
            blurDrop = thr.optFloatOrNull("blurDrop"),
            colorMinFraction = thr.optFloatOrNull("colorMinFraction"),
            yawTolDeg = thr.optFloatOrNull("yawTolDeg"),
        )
        val hf = mutableListOf<HfProvenance>()
        o.optJSONArray("hfProvenance")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Non-object array entries are skipped, and missing string fields become ""
                // through optString.
                val entry = arr.optJSONObject(i) ?: continue
                hf.add(
                    HfProvenance(
                        repoId = entry.optString("repo_id"),
                        revision = entry.optString("revision"),
                        role = entry.optString("role"),
                    ),
                )
            }
        }
        val coach = mutableMapOf<String, String>()
        o.optJSONObject("coachDefaults")?.let { obj ->
            obj.keys().forEach { key -> coach[key] = obj.optString(key) }
        }
        // Missing keys take defaults: version "0", minApp 1 and packDisabled false; a JSON null
        // signature maps to null.
        return OnDevicePack(
            version = o.optString("version", "0"),
            minApp = o.optInt("minApp", 1),
            packDisabled = o.optBoolean("packDisabled", false),
            thresholds = thresholds,
            hfProvenance = hf,
            coachDefaults = coach,
            signature = if (o.isNull("signature")) null else o.optString("signature", null),
            source = source,
        )
    }

    private fun JSONObject?.optFloatOrNull(key: String): Float? {
        if (this == null || !has(key)) return null
        // A value that is not numeric makes optDouble return NaN, which maps to null; 0.25 becomes
        // 0.25f.
        val d = optDouble(key)
        return if (d.isNaN()) null else d.toFloat()
    }

    /** Signature is optional; a non-blank one must be at least 16 characters long. */
    fun verifySignaturePlaceholder(manifestText: String, signature: String?): Boolean {
        // A null or blank signature passes, so an unsigned manifest is accepted.
        if (signature.isNullOrBlank()) return true
        // A 15-character signature fails here.
        if (signature.length < 16) return false
        // Digest is computed but not yet compared against the signature.
        MessageDigest.getInstance("SHA-256").digest(manifestText.toByteArray())
        // Any signature of 16 or more characters passes.
        return true
    }
}
