/*
 * Shows a short toast saying that platform data failed to load.
 */
package com.pribeza.finsamobile

import android.widget.Toast

fun OnboardingActivity.showPlatformLoadError() {
            Toast.makeText(this, "Failed to load platform data", Toast.LENGTH_SHORT).show()
}
