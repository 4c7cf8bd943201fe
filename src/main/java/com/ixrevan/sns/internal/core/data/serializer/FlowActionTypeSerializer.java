package com.ixrevan.sns.internal.core.data.serializer;

import com.ixrevan.sns.core.data.model.FlowActionType;

/**
 * Writes the type as the string from getValue(). deserialize maps the decoded text back through
 * FlowActionType.Companion.get, so both must agree on that string form.
 */
public final class FlowActionTypeSerializer implements i8.d_2<FlowActionType> {

    public static final FlowActionTypeSerializer instance;

    public static final k8.f_2 descriptor;

    static {
        FlowActionTypeSerializer flowActionTypeSerializer = new FlowActionTypeSerializer();
        instance = flowActionTypeSerializer;
        descriptor = k8.l_2.b("com.ixrevan.sns.internal.core.data.serializer.FlowActionTypeSerializer", k8.e_2.i_2.a);
    }

    @Override
    public void serialize(l8.f_2 encoder, FlowActionType value) {
        encoder.G(value.getValue());
    }

    @Override
    public FlowActionType deserialize(l8.e_2 decoder) {
        return FlowActionType.Companion.get(decoder.B());
    }

    @Override
    public k8.f_2 getDescriptor() {
        return descriptor;
    }
}
