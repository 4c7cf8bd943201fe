package com.ixrevan.sns.internal.core.data.source.applicant.remote.utils

/** An upload's request body. */
class UploadBody {
    /** Told how far an upload has got. */
    interface ProgressListener
}
