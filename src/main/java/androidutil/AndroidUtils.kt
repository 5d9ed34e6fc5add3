/*
 * Small helpers: a Bundle as a Map and back, a tinted menu icon, and a length in milliseconds as a
 * Toast duration.
 */
package androidutil

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

object BundleUtils {
    /**
     * Every key is kept, with a null value where the bundle holds null.
     */
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}

object MapUtils {
    /**
     * Each entry becomes a key-value pair; bundleOf throws IllegalArgumentException for a value
     * type a Bundle can't hold.
     */
    fun toBundle(map: Map<String, Any?>): Bundle = bundleOf(*map.toList().toTypedArray())
}

object MenuIconUtils {
    /**
     * The icon in the given colour; -1 is white.
     */
    fun createIcon(context: Context, iconRes: Int, color: Int): Drawable {
        // mutate gives this drawable its own state, so the tint doesn't spread to other users of
        // the same resource; a missing resource throws IllegalStateException.
        val icon = checkNotNull(ContextCompat.getDrawable(context, iconRes)).mutate()
        icon.setTint(color)
        return icon
    }
}

object ToastUtils {
    /**
     * A length in milliseconds as a toast duration: 3.5 s or more is long, the rest short.
     */
    fun toDuration(lengthMs: Int): Int = if (lengthMs >= 3500) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
