/*
 * Checks that a fresh MainActivity launch shows the empty profile list with its scan and import
 * actions.
 */
package net.taltenor.softethervpnclient

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheEmptyProfileList() {
        // Texts come from the activity's resources; this test does not clear the store, so it
        // relies on starting with no profiles.
        val activity = compose.activity
        compose.onNodeWithText(activity.getString(R.string.list_empty_title)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.list_empty_scan)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.list_empty_import)).assertIsDisplayed()
    }
}
