/*
 * Wraps a single app visibility state in an immutable holder.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.banner.AppVisibilityState

internal class AppVisibilityHolder(val appVisibilityState: AppVisibilityState)
