package com.ixrevan.sns.core.data.model

/** A flow action type by its server name. */
data class FlowActionType(val value: String) {
    companion object {
        fun get(value: String): FlowActionType = FlowActionType(value)
    }
}
