/*
 * Builds a VIEW intent for a link with the arguments as extras, and wraps the extras of a returned
 * intent in a BundleMap.
 */
package links

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidutil.BundleUtils
import bundlemap.BundleMap

/**
 * Opens links as activities and reads what they give back.
 */
object ActivityLauncher {
    fun createIntent(context: Context, uri: Uri, args: Bundle): Intent =
        Intent(Intent.ACTION_VIEW, uri).putExtras(args)

    /**
     * An intent with no extras is read as an empty Bundle.
     */
    fun parseResult(data: Intent): BundleMap = BundleMap(BundleUtils.toMap(data.extras ?: Bundle()))
}
