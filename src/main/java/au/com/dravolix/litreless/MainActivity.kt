/*
 * Starts the Capacitor bridge with both custom plugins registered before super.onCreate builds it.
 */
package au.com.dravolix.litreless

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FuelnoroBackPlugin::class.java)
        registerPlugin(FuelnoroExperiencePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
