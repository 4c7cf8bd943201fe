package com.ixrevan.sns.presentation.screen.verification

import androidx.fragment.app.Fragment

/** The SDK screen for the verification status screen; ScreenMapper reports it to analytics. */
class VerificationStatusFragment : Fragment()
