package com.ixrevan.sns.presentation.dialogs.bottomsheet

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The SDK screen for the agreement sheet; ScreenMapper reports it to analytics. */
class AgreementBottomSheet : BottomSheetDialogFragment()
