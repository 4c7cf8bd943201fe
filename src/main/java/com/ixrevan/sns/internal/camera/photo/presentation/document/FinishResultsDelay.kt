/*
 * Suspend function object that, when run with a coroutine scope, waits two seconds and then clears
 * the view model's results by setting them to null.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class FinishResultsDelay(val viewModel: SNSPhotoDocumentPickerViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        delay(2000)
        viewModel.setResults(null)
    }
}
