package com.ixrevan.sns.internal.core.data.source.applicant.remote

/** A filled-in form of a verification step. */
class Form

/** The applicant's state as the server reports it. */
class StateResponse

/** A request to submit a verification. */
class VerificationRequest

/** The server's answer to a verification. */
class VerificationResponse

/** A request for a verification action. */
class ActionRequest

/** The server's answer to an action. */
class ActionResponse

/** The review status of a document. */
class DocumentStatus

/** A request for a flow action. */
class FlowActionRequest

/** A verification flow offered to the applicant. */
class FlowInfo

/** The status of a verification flow. */
class FlowStatus

/** The remote state of the applicant's steps. */
class RemoteStateResponse

/** A request to review the applicant. */
class ReviewRequest
