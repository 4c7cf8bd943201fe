package com.ixrevan.sns.presentation.screen.preview.selfie

import androidx.fragment.app.Fragment

/** The SDK screen for the selfie preview; ScreenMapper reports it to analytics. */
class SelfiePreviewFragment : Fragment()
