/*
 * Checks how MainActivity's repository stores profiles in the app DataStore. A profile saved from
 * the editor must be written encrypted and come back after recreation, and older layouts must be
 * migrated at start. Tests seed raw preferences, launch the activity and wait for the encrypted
 * key to appear, which marks the migrations as done. They then read both the raw store and the
 * repository. The store is emptied before and after each test.
 */
package net.taltenor.softethervpnclient

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Key of the encrypted profile list; its raw value must never contain a profile's host in
     * clear.
     */
    private val kEnc = stringPreferencesKey("profiles_enc")
    /**
     * Key of the older plaintext JSON list, which startup migrates away.
     */
    private val kJson = stringPreferencesKey("profiles_json")

    @get:Rule
    val compose = createEmptyComposeRule()

    /** The DataStore is a process-wide singleton that outlives each test's files dir: empty it. */
    @Before
    @After
    fun clearStore() {
        seed { it.clear() }
    }

    private fun stored() = runBlocking { app.dataStore.data.first() }
    private fun seed(block: (MutablePreferences) -> Unit) = runBlocking { app.dataStore.edit(block) }
    /**
     * Builds the plaintext layout: a JSON array with one profile whose name and host are both the
     * given text.
     */
    private fun plainJson(host: String) = JSONArray().put(VpnProfile(name = host, host = host).toJson()).toString()

    /**
     * Idles the main looper between probes so the activity's coroutines progress, and gives up
     * after 200 rounds of 25 ms, about five seconds.
     */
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
        // Reads the repository on the main thread through onActivity, copying the list out before
        // the scenario closes.
        scenario.onActivity { list = runBlocking { it.repo.profiles.first() } }
        return list
    }

    /** Starts MainActivity and waits until the store holds the encrypted key (the migrations ran). */
    private fun start(): List<VpnProfile> = ActivityScenario.launch(MainActivity::class.java).use {
        await { stored()[kEnc] }
        profiles(it)
    }

    @Test
    fun profileSavedInEditorIsEncryptedAndSurvivesRecreate() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onAllNodesWithText(app.getString(R.string.list_new), useUnmergedTree = true).onFirst().performClick()
            for ((label, text) in listOf(R.string.edit_name_label to "Office", R.string.edit_host_label to "vpn.example.org")) {
                // Each field is the node that shows its label and also accepts text input.
                compose.onNode(hasText(app.getString(label)) and hasSetTextAction()).performTextReplacement(text)
            }
            compose.onNodeWithText(app.getString(R.string.common_save)).performClick()
            assertFalse(await { stored()[kEnc] }.contains("vpn.example.org"))
            // Recreating the activity makes it read the profile back from the store, through
            // decryption.
            scenario.recreate()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Office").fetchSemanticsNodes().isNotEmpty() }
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
        // Each legacy flat key lands in the matching profile field.
        assertEquals(listOf("old.example.net", 5555, "HUB", "alice", "secret"), listOf(p.host, p.port, p.hub, p.username, p.password))
        // The plaintext password key is removed by the migration.
        assertNull(stored()[stringPreferencesKey("pass")])
    }

    @Test
    fun plaintextListIsEncryptedAtStart() {
        seed { it[kJson] = plainJson("plain.example") }
        assertEquals("plain.example", start().single().host)
        // The plaintext list is deleted once it has been rewritten in encrypted form.
        assertNull(stored()[kJson])
        assertFalse(stored()[kEnc]!!.contains("plain.example"))
    }

    @Test
    fun undecryptableValueFallsBackToPlaintextKey() {
        seed {
            it[kEnc] = "bm90:ZW5jcnlwdGVk"
            it[kJson] = plainJson("fallback.example")
        }
        // When the value under the encrypted key cannot be decrypted, the plaintext list is used
        // instead.
        assertEquals("fallback.example", start().single().host)
    }
}
