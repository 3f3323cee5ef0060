/*
 * Defines a field-less custom network payload whose only content is its type id, so receiving it
 * is itself the signal.
 */
package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BleedOutPayload() implements CustomPacketPayload {

    /**
     * Identifier under which this payload is registered and matched on both sides of the
     * connection.
     */
    public static final Type<BleedOutPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "bleed_out")
    );

    // StreamCodec that encodes/decodes an empty payload (no fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, BleedOutPayload> STREAM_CODEC =
            StreamCodec.unit(new BleedOutPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
