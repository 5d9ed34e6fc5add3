/*
 * Sets up the process in order: the app context, through which the model's settings lookups go,
 * then the model, then billing.
 */
package yo.app

import android.app.Application
import appcontext.AppContext
import hh.BillingService
import yo.lib.mp.model.YoModel

/**
 * The app: sets up its context and model when it starts.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        YoModel.init()
        BillingService.start()
    }
}
