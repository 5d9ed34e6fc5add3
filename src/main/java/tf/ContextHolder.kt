/*
 * Hands out the context held by AppContext, which is used for asset access.
 */
package tf

import android.content.Context
import appcontext.AppContext

object ContextHolder {
    fun getContext(): Context = AppContext.getInstance().getContext()
}
