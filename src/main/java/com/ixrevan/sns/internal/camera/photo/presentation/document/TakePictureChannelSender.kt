/*
 * Sends one Unit signal into the view model's take-picture channel; the call suspends until the
 * channel accepts it.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import kotlinx.coroutines.CoroutineScope

class TakePictureChannelSender(val viewModel: SNSPhotoDocumentPickerViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.takePictureChannel.send(Unit)
    }
}
