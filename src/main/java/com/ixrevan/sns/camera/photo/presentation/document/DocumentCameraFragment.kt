package com.ixrevan.sns.camera.photo.presentation.document

import androidx.fragment.app.Fragment

/** The SDK screen for the document camera; ScreenMapper reports it to analytics. */
class DocumentCameraFragment : Fragment()
