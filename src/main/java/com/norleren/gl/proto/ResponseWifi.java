package com.norleren.gl.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

/**
 * Wire message pairing a required mac string and a required nested ResponseLocation with an
 * optional channel. Tags other than 1, 2 and 21 are kept in unknownFields, so a re-encode writes
 * them back.
 */
public final class ResponseWifi extends Message<ResponseWifi, ResponseWifi.Builder> {
    public static final ProtoAdapter<ResponseWifi> ADAPTER = new ProtoAdapter_ResponseWifi();
    /**
     * build() and decode() do not apply these defaults. An absent channel stays null.
     */
    public static final Integer DEFAULT_CHANNEL = 0;
    public static final String DEFAULT_MAC = "";
    private static final long serialVersionUID = 0;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            tag = 21
    )
    public final Integer channel;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED,
            tag = 1
    )
    public final String mac;
    @WireField(
            adapter = "com.norleren.gl.proto.ResponseLocation#ADAPTER",
            label = WireField.Label.REQUIRED,
            tag = 2
    )
    public final ResponseLocation location;

    public ResponseWifi(String mac, ResponseLocation location, Integer channel) {
        this(mac, location, channel, ByteString.EMPTY);
    }

    /**
     * This constructor does no null checks. equals, hashCode and the adapter call methods on mac
     * and location directly, so both must be non-null. Builder.build() enforces that.
     */
    public ResponseWifi(String mac, ResponseLocation location, Integer channel, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.mac = mac;
        this.location = location;
        this.channel = channel;
    }

    public boolean equals(Object other) {
        boolean equal;
        if (other == this) {
            equal = true;
        } else if (!(other instanceof ResponseWifi)) {
            equal = false;
        } else {
            ResponseWifi o = (ResponseWifi)other;
            equal = this.unknownFields().equals(o.unknownFields()) && this.mac.equals(o.mac) && this.location.equals(o.location) && Internal.equals(this.channel, o.channel);
        }

        return equal;
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            result = this.unknownFields().hashCode();
            result = result * 37 + this.mac.hashCode();
            // This reuses the nested message's own cached hash. That hash includes the nested
            // message's unknown fields.
            result = result * 37 + this.location.hashCode();
            result = result * 37 + (this.channel != null ? this.channel.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.mac = this.mac;
        builder.location = this.location;
        builder.channel = this.channel;
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(", mac=");
        builder.append(this.mac);
        builder.append(", location=");
        builder.append(this.location);
        if (this.channel != null) {
            builder.append(", channel=");
            builder.append(this.channel);
        }

        return builder.replace(0, 2, "ResponseWifi{").append('}').toString();
    }

    private static final class ProtoAdapter_ResponseWifi extends ProtoAdapter<ResponseWifi> {
        ProtoAdapter_ResponseWifi() {
            super(FieldEncoding.LENGTH_DELIMITED, ResponseWifi.class);
        }

        /**
         * Tag 21 needs a two-byte key, since 21 << 3 = 168 is above 127, so channel=6 costs 3
         * bytes. location counts its key, a length prefix and the nested message's full size,
         * including its unknown fields.
         */
        public int encodedSize(ResponseWifi value) {
            int macSize = ProtoAdapter.STRING.encodedSizeWithTag(1, value.mac);
            int locationSize = ResponseLocation.ADAPTER.encodedSizeWithTag(2, value.location);
            int channelSize;
            if (value.channel != null) {
                channelSize = ProtoAdapter.INT32.encodedSizeWithTag(21, value.channel);
            } else {
                channelSize = 0;
            }

            return macSize + locationSize + channelSize + value.unknownFields().size();
        }

        public void encode(ProtoWriter writer, ResponseWifi value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.mac);
            // The nested message is written length-delimited: key, byte length, then its own
            // fields in their own order.
            ResponseLocation.ADAPTER.encodeWithTag(writer, 2, value.location);
            if (value.channel != null) {
                ProtoAdapter.INT32.encodeWithTag(writer, 21, value.channel);
            }

            writer.writeBytes(value.unknownFields());
        }

        public ResponseWifi decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();

            while(true) {
                while(true) {
                    int tag = reader.nextTag();
                    if (tag == -1) {
                        reader.endMessage(token);
                        return builder.build();
                    }

                    switch(tag) {
                        case 1:
                            builder.mac(ProtoAdapter.STRING.decode(reader));
                            break;
                        case 2:
                            // Decoding the nested message throws if it lacks lat, lng, acc or alt,
                            // which aborts this whole decode.
                            builder.location(ResponseLocation.ADAPTER.decode(reader));
                            break;
                        default:
                            // Tag 21 is the only declared tag besides 1 and 2. Every other tag is
                            // kept as an unknown field with its wire encoding.
                            if (tag != 21) {
                                FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                                builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                            } else {
                                builder.channel(ProtoAdapter.INT32.decode(reader));
                            }
                    }
                }
            }
        }

        public ResponseWifi redact(ResponseWifi value) {
            Builder builder = value.newBuilder();
            // Redaction recurses into location, so its unknown fields are stripped too. Skipping
            // this step would leave them in the result.
            builder.location = ResponseLocation.ADAPTER.redact(builder.location);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends com.squareup.wire.Message.Builder<ResponseWifi, Builder> {
        public Integer channel;
        public ResponseLocation location;
        public String mac;

        public Builder() {
        }

        public Builder mac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder location(ResponseLocation location) {
            this.location = location;
            return this;
        }

        public Builder channel(Integer channel) {
            this.channel = channel;
            return this;
        }

        /**
         * mac and location must both be set. channel may stay null and is then left out of the
         * encoding.
         */
        public ResponseWifi build() {
            if (this.mac != null && this.location != null) {
                return new ResponseWifi(this.mac, this.location, this.channel, this.buildUnknownFields());
            } else {
                throw Internal.missingRequiredFields(this.mac, "mac", this.location, "location");
            }
        }
    }
}
