// Stand-in for the device's process start: the Application the host (Robolectric) runs the app in.
package stubs

import android.app.Application

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The platform installs its Keystore provider at each process start.
        FakeAndroidKeyStore.install()
    }
}
