/*
 * Dialog button listener whose click does nothing, so the button only closes the dialog. It keeps
 * the spinner listener that created it but never reads it.
 */
package com.pribeza.finsamobile;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final MarketSpinnerListener marketSpinnerListener;
    NoOpDialogClickListener(MarketSpinnerListener marketSpinnerListener) {
        this.marketSpinnerListener = marketSpinnerListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
