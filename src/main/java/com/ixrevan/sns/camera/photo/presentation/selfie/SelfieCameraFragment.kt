package com.ixrevan.sns.camera.photo.presentation.selfie

import androidx.fragment.app.Fragment

/** The SDK screen for the selfie camera; ScreenMapper reports it to analytics. */
class SelfieCameraFragment : Fragment()
