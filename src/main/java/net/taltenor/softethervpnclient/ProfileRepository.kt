package net.taltenor.softethervpnclient

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray

/** The app's preferences DataStore, which holds the profile list. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** The per-profile routing list file. */
fun routingListFile(context: Context, id: String): File = File(context.filesDir, "routing_$id.txt")

/**
 * Encrypted profile store.
 *
 *  - Profiles are serialized as JSON, then encrypted with ProfileCrypto before
 *    hitting DataStore. The legacy plaintext key is still *read* as a fallback
 *    and for one-shot migration; every write stores the encrypted form and
 *    drops the plaintext key and the old single-profile password.
 */
class ProfileRepository(private val context: Context) {

    private val kProfiles = stringPreferencesKey("profiles_enc")     // encrypted
    private val kProfilesLegacy = stringPreferencesKey("profiles_json")  // plaintext (read-only)

    /**
     * A value that fails to decrypt falls back to the legacy plaintext key, then to an empty list,
     * so collectors never see an exception.
     */
    val profiles: Flow<List<VpnProfile>> = context.dataStore.data.map { prefs ->
        prefs[kProfiles]?.let { runCatching { ProfileCrypto.decrypt(it) }.getOrNull() }?.let { decodeProfiles(it) }
            ?: prefs[kProfilesLegacy]?.let { decodeProfiles(it) }
            ?: emptyList()
    }

    /**
     * One malformed entry or invalid JSON empties the whole list rather than keeping the entries
     * that parsed.
     */
    private fun decodeProfiles(json: String): List<VpnProfile> =
        runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).map { VpnProfile.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())

    suspend fun get(id: String): VpnProfile? = profiles.first().firstOrNull { it.id == id }

    suspend fun upsert(profile: VpnProfile): Unit = writeLock.withLock {
        val list = profiles.first().toMutableList()
        val idx = list.indexOfFirst { it.id == profile.id }
        // Replaces in place to keep list order; an unknown id is appended.
        if (idx >= 0) list[idx] = profile else list.add(profile)
        persist(list)
    }

    suspend fun delete(id: String): Unit = writeLock.withLock {
        // An unknown id still rewrites the store, which also drops the legacy key.
        val list = profiles.first().filterNot { it.id == id }
        persist(list)
        // Also remove the per-profile routing list file. Best-effort; failures are ignored.
        runCatching { routingListFile(context, id).delete() }
    }

    private suspend fun persist(list: List<VpnProfile>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        val enc = ProfileCrypto.encrypt(arr.toString())
        context.dataStore.edit {
            it[kProfiles] = enc
            it.remove(kProfilesLegacy)        // never leave the old plaintext behind
            it.remove(stringPreferencesKey("pass"))
        }
    }

    /** One-time: re-encrypt any legacy plaintext profiles. Idempotent. */
    suspend fun migrateEncryptionIfNeeded(): Unit = writeLock.withLock {
        val prefs = context.dataStore.data.first()
        // The encrypted key alone marks this done; any leftover legacy key stays until the next
        // persist.
        if (prefs[kProfiles] != null) return                 // already encrypted
        val legacy = prefs[kProfilesLegacy] ?: return        // nothing to migrate
        val list = decodeProfiles(legacy)
        persist(list)
    }

    /** One-time: migrate the old single-profile keys into a profile. */
    suspend fun migrateLegacyIfNeeded(): Unit = writeLock.withLock {
        val prefs = context.dataStore.data.first()
        // Skipping when either key exists keeps the old single-profile keys from replacing a saved
        // profile list.
        if (prefs[kProfiles] != null || prefs[kProfilesLegacy] != null) return
        val host = prefs[stringPreferencesKey("host")] ?: return
        if (host.isBlank()) return
        // Missing keys default to port 443, hub "VPN" and empty credentials.
        val profile = VpnProfile(
            name = host,
            host = host,
            port = prefs[intPreferencesKey("port")] ?: 443,
            hub = prefs[stringPreferencesKey("hub")] ?: "VPN",
            username = prefs[stringPreferencesKey("user")] ?: "",
            password = prefs[stringPreferencesKey("pass")] ?: "",
        )
        persist(listOf(profile))
    }

    private companion object {
        /** Each read-modify-write of the list runs alone, across every repository instance. */
        val writeLock = Mutex()
    }
}
