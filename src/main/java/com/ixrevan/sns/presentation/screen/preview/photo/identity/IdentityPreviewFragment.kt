package com.ixrevan.sns.presentation.screen.preview.photo.identity

import androidx.fragment.app.Fragment

/** The SDK screen for the identity document preview; ScreenMapper reports it to analytics. */
class IdentityPreviewFragment : Fragment()
