/*
 * Suspend function object whose only work is asking the view model to prepare documents.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

class PrepareContinuation(val viewModel: SNSPhotoDocumentPickerViewModel) : suspend () -> Unit {

    override suspend operator fun invoke() {
        viewModel.prepareDocuments()
    }
}
