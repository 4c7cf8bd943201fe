package com.ixrevan.sns.presentation.screen.preview.photo.common

import androidx.fragment.app.Fragment

/** The SDK screen for the photo preview; ScreenMapper reports it to analytics. */
class CommonPreviewFragment : Fragment()
