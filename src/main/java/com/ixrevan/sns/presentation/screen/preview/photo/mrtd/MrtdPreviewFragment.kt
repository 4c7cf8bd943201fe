package com.ixrevan.sns.presentation.screen.preview.photo.mrtd

import androidx.fragment.app.Fragment

/** The SDK screen for the machine-readable travel document preview; ScreenMapper reports it to analytics. */
class MrtdPreviewFragment : Fragment()
