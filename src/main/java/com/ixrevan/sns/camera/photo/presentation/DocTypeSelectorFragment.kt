package com.ixrevan.sns.camera.photo.presentation

import androidx.fragment.app.Fragment

/** The SDK screen for the document type picker; ScreenMapper reports it to analytics. */
class DocTypeSelectorFragment : Fragment()
