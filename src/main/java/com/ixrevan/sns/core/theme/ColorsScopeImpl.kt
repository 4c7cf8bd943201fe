/*
 * Records color overrides into a caller-supplied map keyed by SNSColorElement, with one setter per
 * element. Each setter writes its value under its own key. A null argument is ignored, so the
 * entry keeps whatever it held before, possibly nothing. The map is the only state, and writes go
 * straight into it, so the caller sees them at once.
 */
package com.ixrevan.sns.core.theme

import com.ixrevan.sns.core.theme.SNSColorElement.*
import java.util.HashMap

/**
 * The map is held by reference, not copied; every setter mutates the instance passed in, so
 * whoever built this scope reads the results from that same map.
 */
internal class ColorsScopeImpl(private val map: HashMap<SNSColorElement, SNSThemeColor>) : ColorsScope {

    override fun setBackgroundCommon(value: SNSThemeColor?) {
        // Null means leave unchanged, not clear; this scope offers no way to remove an entry once
        // set.
        if (value != null) {
            // Repeated calls overwrite: setting A then B leaves only B under BACKGROUND_COMMON.
            map[BACKGROUND_COMMON] = value
        }
    }

    override fun setBackgroundNeutral(value: SNSThemeColor?) {
        if (value != null) {
            map[BACKGROUND_NEUTRAL] = value
        }
    }

    override fun setBottomSheetBackground(value: SNSThemeColor?) {
        if (value != null) {
            map[BOTTOM_SHEET_BACKGROUND] = value
        }
    }

    override fun setContentNeutral(value: SNSThemeColor?) {
        if (value != null) {
            map[CONTENT_NEUTRAL] = value
        }
    }

    override fun setContentStrong(value: SNSThemeColor?) {
        if (value != null) {
            map[CONTENT_STRONG] = value
        }
    }

    override fun setContentWeak(value: SNSThemeColor?) {
        if (value != null) {
            map[CONTENT_WEAK] = value
        }
    }

    override fun setFieldContent(value: SNSThemeColor?) {
        if (value != null) {
            map[FIELD_CONTENT] = value
        }
    }

    override fun setFieldTint(value: SNSThemeColor?) {
        if (value != null) {
            map[FIELD_TINT] = value
        }
    }

    override fun setPrimaryButtonBackground(value: SNSThemeColor?) {
        if (value != null) {
            map[PRIMARY_BUTTON_BACKGROUND] = value
        }
    }

    /**
     * The same null-skip rule applies here; the disabled and highlighted keys are distinct
     * entries, so setting one never affects the other.
     */
    override fun setPrimaryButtonBackgroundDisabled(value: SNSThemeColor?) {
        if (value != null) {
            map[PRIMARY_BUTTON_BACKGROUND_DISABLED] = value
        }
    }

    override fun setPrimaryButtonBackgroundHighlighted(value: SNSThemeColor?) {
        if (value != null) {
            map[PRIMARY_BUTTON_BACKGROUND_HIGHLIGHTED] = value
        }
    }

    override fun setPrimaryButtonContent(value: SNSThemeColor?) {
        if (value != null) {
            map[PRIMARY_BUTTON_CONTENT] = value
        }
    }

    override fun setPrimaryButtonContentDisabled(value: SNSThemeColor?) {
        if (value != null) {
            map[PRIMARY_BUTTON_CONTENT_DISABLED] = value
        }
    }

    override fun setPrimaryButtonContentHighlighted(value: SNSThemeColor?) {
        if (value != null) {
            map[PRIMARY_BUTTON_CONTENT_HIGHLIGHTED] = value
        }
    }

    override fun setSecondaryButtonBackground(value: SNSThemeColor?) {
        if (value != null) {
            map[SECONDARY_BUTTON_BACKGROUND] = value
        }
    }

    override fun setSecondaryButtonContent(value: SNSThemeColor?) {
        if (value != null) {
            map[SECONDARY_BUTTON_CONTENT] = value
        }
    }
}
