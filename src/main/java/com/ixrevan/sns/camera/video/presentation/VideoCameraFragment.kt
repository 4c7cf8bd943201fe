package com.ixrevan.sns.camera.video.presentation

import androidx.fragment.app.Fragment

/** The SDK screen for the video recording camera; ScreenMapper reports it to analytics. */
class VideoCameraFragment : Fragment()
