/*
 * Writes a FlowActionType as its string value and reads it back through
 * FlowActionType.Companion.get, so the type travels as a plain string in kotlinx.serialization
 * formats.
 */
package com.ixrevan.sns.internal.core.data.serializer;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import com.ixrevan.sns.core.data.model.FlowActionType;

public final class FlowActionTypeSerializer implements KSerializer<FlowActionType> {

    public static final FlowActionTypeSerializer instance;

    public static final SerialDescriptor descriptor;

    static {
        FlowActionTypeSerializer flowActionTypeSerializer = new FlowActionTypeSerializer();
        instance = flowActionTypeSerializer;
        // The serial name is the serializer's fully qualified class name, and the kind is STRING.
        descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("com.ixrevan.sns.internal.core.data.serializer.FlowActionTypeSerializer", PrimitiveKind.STRING.INSTANCE);
    }

    @Override
    public void serialize(Encoder encoder, FlowActionType value) {
        encoder.encodeString(value.getValue());
    }

    @Override
    public FlowActionType deserialize(Decoder decoder) {
        // FlowActionType.Companion.get decides what each incoming string maps to; this method adds
        // no checks of its own.
        return FlowActionType.Companion.get(decoder.decodeString());
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
