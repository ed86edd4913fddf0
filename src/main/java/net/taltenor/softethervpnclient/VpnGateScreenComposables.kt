/*
 * Holds the VPN Gate screen's title, icons, button labels, list items and disclaimer as Compose
 * content lambdas kept in vals of a singleton object, so callers pass the same lambda instance on
 * every recomposition instead of building a new one. Each lambda's receiver type matches the slot
 * it fills: no receiver for plain slots, LazyItemScope for lazy list items, RowScope for
 * row-shaped content and ColumnScope for column-shaped content. All visible text comes from string
 * resources, so it follows the device locale.
 */
package net.taltenor.softethervpnclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Header and reusable Compose items for the VPN Gate screen.
 */
internal object VpnGateScreenComposables {
  /**
   * Each lambda is created once when the object is first used, not on each call.
   */
  val title: @Composable () -> Unit = {
    Text(text = stringResource(R.string.vpngate_title))
  }

  /**
   * The AutoMirrored arrow flips direction in right-to-left layouts.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.common_back)
    )
  }

  val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = stringResource(R.string.vpngate_refresh_desc)
    )
  }

  val moreIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = stringResource(R.string.common_more)
    )
  }

  val loadCsvText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.vpngate_load_csv))
  }

  val searchLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.vpngate_search_label))
  }

  /**
   * A null contentDescription makes accessibility services skip the icon.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  val clearIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = stringResource(R.string.common_clear)
    )
  }

  /**
   * DisclaimerCard is called with no arguments, so nothing here passes any state to it.
   */
  val disclaimerItem: @Composable LazyItemScope.() -> Unit = {
    DisclaimerCard()
  }

  /**
   * fillMaxWidth with Arrangement.Center keeps the spinner centered across the list, and 24dp
   * padding on every side sets the row's height around it.
   */
  val progressItem: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(24.dp),
      horizontalArrangement = Arrangement.Center
    ) { CircularProgressIndicator() }
  }

  /**
   * The RowScope receiver lets these labels fill row-shaped slots such as button content.
   */
  val retryText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_retry))
  }

  val loadFileText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.vpngate_load_file))
  }

  val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
  }

  /**
   * The inner Column adds 16dp padding and a 6dp gap between the three texts, on top of whatever
   * layout the enclosing ColumnScope gives.
   */
  val disclaimerCard: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      Text(
        text = stringResource(R.string.vpngate_disclaimer_title),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold
      )
      // The three constants fill the body string's placeholders in the order they are passed here,
      // so reordering them changes which value shows where.
      Text(
        text = stringResource(
          R.string.vpngate_disclaimer_body,
          VPNGATE_HUB,
          VPNGATE_USER,
          VPNGATE_PORT
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
      Text(
        text = stringResource(R.string.vpngate_disclaimer_body2),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }
  }

  val connectText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.list_connect))
  }

  val importText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.vpngate_import))
  }
}
