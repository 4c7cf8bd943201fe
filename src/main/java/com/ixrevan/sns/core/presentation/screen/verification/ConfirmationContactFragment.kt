package com.ixrevan.sns.core.presentation.screen.verification

import androidx.fragment.app.Fragment

/** The SDK screen for the e-mail or phone confirmation screen; ScreenMapper reports it to analytics. */
class ConfirmationContactFragment : Fragment()
