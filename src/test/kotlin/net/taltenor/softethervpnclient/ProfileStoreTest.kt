package net.taltenor.softethervpnclient

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val kEnc = stringPreferencesKey("profiles_enc")
    private val kJson = stringPreferencesKey("profiles_json")

    /** The DataStore is a process-wide singleton that outlives each test's files dir: empty it. */
    @Before
    fun clearStore() {
        seed { it.clear() }
    }

    private fun stored() = runBlocking { app.dataStore.data.first() }
    private fun seed(block: (MutablePreferences) -> Unit) = runBlocking { app.dataStore.edit(block) }
    private fun plainJson(host: String) = JSONArray().put(VpnProfile(name = host, host = host).toJson()).toString()

    private fun <T : Any> await(probe: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    private fun profiles(scenario: ActivityScenario<MainActivity>): List<VpnProfile> {
        var list = emptyList<VpnProfile>()
        scenario.onActivity { list = runBlocking { it.repo.profiles.first() } }
        return list
    }

    /** Starts MainActivity and waits until the store holds the encrypted key (the migrations ran). */
    private fun start(): List<VpnProfile> = ActivityScenario.launch(MainActivity::class.java).use {
        await { stored()[kEnc] }
        profiles(it)
    }

    @Test
    fun savedProfileIsEncryptedAndSurvivesRecreate() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { a ->
                a.lifecycleScope.launch { a.repo.upsert(VpnProfile(name = "Office", host = "vpn.example.org")) }
            }
            val enc = await { stored()[kEnc] }
            assertFalse(enc.contains("vpn.example.org"))
            scenario.recreate()
            assertEquals(listOf("vpn.example.org"), profiles(scenario).map { it.host })
        }
    }

    @Test
    fun legacySingleProfileKeysBecomeOneProfile() {
        seed {
            it[stringPreferencesKey("host")] = "old.example.net"
            it[intPreferencesKey("port")] = 5555
            it[stringPreferencesKey("hub")] = "HUB"
            it[stringPreferencesKey("user")] = "alice"
            it[stringPreferencesKey("pass")] = "secret"
        }
        val p = start().single()
        assertEquals(listOf("old.example.net", 5555, "HUB", "alice", "secret"), listOf(p.host, p.port, p.hub, p.username, p.password))
    }

    @Test
    fun plaintextListIsEncryptedAtStart() {
        seed { it[kJson] = plainJson("plain.example") }
        assertEquals("plain.example", start().single().host)
        assertNull(stored()[kJson])
        assertFalse(stored()[kEnc]!!.contains("plain.example"))
    }

    @Test
    fun undecryptableValueFallsBackToPlaintextKey() {
        seed {
            it[kEnc] = "bm90:ZW5jcnlwdGVk"
            it[kJson] = plainJson("fallback.example")
        }
        assertEquals("fallback.example", start().single().host)
    }
}
