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
 * Wire message for a location reply. lat, lng, acc and alt are required, but only Builder.build()
 * enforces that. The other four fields may be null, which means they are absent on the wire.
 * Instances are immutable. Tags this class does not declare are kept in unknownFields, so they
 * survive a decode and re-encode.
 */
public final class ResponseLocation extends Message<ResponseLocation, ResponseLocation.Builder> {
    public static final ProtoAdapter<ResponseLocation> ADAPTER = new ProtoAdapter_ResponseLocation();
    /**
     * build() and decode() do not apply these defaults. An absent optional field stays null rather
     * than becoming 0.
     */
    public static final Integer DEFAULT_ACC = 0;
    public static final Integer DEFAULT_ALT = 0;
    public static final Integer DEFAULT_ALTACC = 0;
    public static final Long DEFAULT_LAT = 0L;
    public static final Long DEFAULT_LNG = 0L;
    public static final Integer DEFAULT_UNKNOWN11 = 0;
    public static final Integer DEFAULT_UNKNOWN12 = 0;
    public static final Integer DEFAULT_ZEROFIELD = 0;
    private static final long serialVersionUID = 0;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED,
            tag = 3
    )
    public final Integer acc;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED,
            tag = 5
    )
    public final Integer alt;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            tag = 6
    )
    public final Integer altAcc;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT64",
            label = WireField.Label.REQUIRED,
            tag = 1
    )
    public final Long lat;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT64",
            label = WireField.Label.REQUIRED,
            tag = 2
    )
    public final Long lng;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            tag = 11
    )
    public final Integer unknown11;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            tag = 12
    )
    public final Integer unknown12;
    @WireField(
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            tag = 4
    )
    public final Integer zeroField;

    public ResponseLocation(Long lat, Long lng, Integer acc, Integer zeroField, Integer alt, Integer altAcc, Integer unknown11, Integer unknown12) {
        this(lat, lng, acc, zeroField, alt, altAcc, unknown11, unknown12, ByteString.EMPTY);
    }

    /**
     * This constructor does no null checks. equals, hashCode and the adapter call methods on lat,
     * lng, acc and alt directly, so those must be non-null. Go through the Builder to get that
     * check.
     */
    public ResponseLocation(Long lat, Long lng, Integer acc, Integer zeroField, Integer alt, Integer altAcc, Integer unknown11, Integer unknown12, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.lat = lat;
        this.lng = lng;
        this.acc = acc;
        this.zeroField = zeroField;
        this.alt = alt;
        this.altAcc = altAcc;
        this.unknown11 = unknown11;
        this.unknown12 = unknown12;
    }

    public boolean equals(Object other) {
        boolean equal;
        if (other == this) {
            equal = true;
        } else if (!(other instanceof ResponseLocation)) {
            equal = false;
        } else {
            ResponseLocation o = (ResponseLocation)other;
            // Required fields are compared with equals() directly because build() keeps them
            // non-null. Optional fields go through Internal.equals, so two nulls compare equal.
            // Unknown fields take part too, so messages with the same declared values but
            // different extra tags are unequal.
            equal = this.unknownFields().equals(o.unknownFields()) && this.lat.equals(o.lat) && this.lng.equals(o.lng) && this.acc.equals(o.acc) && Internal.equals(this.zeroField, o.zeroField) && this.alt.equals(o.alt) && Internal.equals(this.altAcc, o.altAcc) && Internal.equals(this.unknown11, o.unknown11) && Internal.equals(this.unknown12, o.unknown12);
        }

        return equal;
    }

    public int hashCode() {
        // The hash is cached in the inherited hashCode field, with 0 meaning "not yet computed". A
        // message whose hash really is 0 is recomputed on every call. The cache stays valid only
        // because every field is final.
        int result = this.hashCode;
        if (result == 0) {
            result = this.unknownFields().hashCode();
            result = result * 37 + this.lat.hashCode();
            result = result * 37 + this.lng.hashCode();
            result = result * 37 + this.acc.hashCode();
            // A null optional field contributes 0, which keeps the hash consistent with
            // Internal.equals.
            result = result * 37 + (this.zeroField != null ? this.zeroField.hashCode() : 0);
            result = result * 37 + this.alt.hashCode();
            result = result * 37 + (this.altAcc != null ? this.altAcc.hashCode() : 0);
            result = result * 37 + (this.unknown11 != null ? this.unknown11.hashCode() : 0);
            result = result * 37 + (this.unknown12 != null ? this.unknown12.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.lat = this.lat;
        builder.lng = this.lng;
        builder.acc = this.acc;
        builder.zeroField = this.zeroField;
        builder.alt = this.alt;
        builder.altAcc = this.altAcc;
        builder.unknown11 = this.unknown11;
        builder.unknown12 = this.unknown12;
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each part starts with ", ", and the final replace swaps those first two characters for
        // the class prefix. For example, ", lat=1, lng=2, acc=3, alt=4" becomes
        // "ResponseLocation{lat=1, lng=2, acc=3, alt=4}". lat is always appended first, so there
        // is always a leading ", " to replace.
        builder.append(", lat=");
        builder.append(this.lat);
        builder.append(", lng=");
        builder.append(this.lng);
        builder.append(", acc=");
        builder.append(this.acc);
        if (this.zeroField != null) {
            builder.append(", zeroField=");
            builder.append(this.zeroField);
        }

        builder.append(", alt=");
        builder.append(this.alt);
        if (this.altAcc != null) {
            builder.append(", altAcc=");
            builder.append(this.altAcc);
        }

        if (this.unknown11 != null) {
            builder.append(", unknown11=");
            builder.append(this.unknown11);
        }

        if (this.unknown12 != null) {
            builder.append(", unknown12=");
            builder.append(this.unknown12);
        }

        return builder.replace(0, 2, "ResponseLocation{").append('}').toString();
    }

    private static final class ProtoAdapter_ResponseLocation extends ProtoAdapter<ResponseLocation> {
        ProtoAdapter_ResponseLocation() {
            super(FieldEncoding.LENGTH_DELIMITED, ResponseLocation.class);
        }

        /**
         * This must count exactly the bytes encode() writes. Null optional fields add nothing, and
         * unknown fields add their raw byte length. For example, acc=5 costs 2 bytes: one key byte
         * and one varint byte. A negative INT32 is written as a 10-byte varint, so it costs 11.
         */
        public int encodedSize(ResponseLocation value) {
            int latSize = ProtoAdapter.INT64.encodedSizeWithTag(1, value.lat);
            int lngSize = ProtoAdapter.INT64.encodedSizeWithTag(2, value.lng);
            int accSize = ProtoAdapter.INT32.encodedSizeWithTag(3, value.acc);
            int zeroFieldSize;
            if (value.zeroField != null) {
                zeroFieldSize = ProtoAdapter.INT32.encodedSizeWithTag(4, value.zeroField);
            } else {
                zeroFieldSize = 0;
            }

            return latSize + lngSize + accSize + zeroFieldSize + ProtoAdapter.INT32.encodedSizeWithTag(5, value.alt) + (value.altAcc != null ? ProtoAdapter.INT32.encodedSizeWithTag(6, value.altAcc) : 0) + (value.unknown11 != null ? ProtoAdapter.INT32.encodedSizeWithTag(11, value.unknown11) : 0) + (value.unknown12 != null ? ProtoAdapter.INT32.encodedSizeWithTag(12, value.unknown12) : 0) + value.unknownFields().size();
        }

        /**
         * Declared fields are written in ascending tag order, followed by the stored unknown
         * fields. Unknown tags from the input therefore move to the end when re-encoded.
         */
        public void encode(ProtoWriter writer, ResponseLocation value) throws IOException {
            ProtoAdapter.INT64.encodeWithTag(writer, 1, value.lat);
            ProtoAdapter.INT64.encodeWithTag(writer, 2, value.lng);
            ProtoAdapter.INT32.encodeWithTag(writer, 3, value.acc);
            if (value.zeroField != null) {
                ProtoAdapter.INT32.encodeWithTag(writer, 4, value.zeroField);
            }

            ProtoAdapter.INT32.encodeWithTag(writer, 5, value.alt);
            if (value.altAcc != null) {
                ProtoAdapter.INT32.encodeWithTag(writer, 6, value.altAcc);
            }

            if (value.unknown11 != null) {
                ProtoAdapter.INT32.encodeWithTag(writer, 11, value.unknown11);
            }

            if (value.unknown12 != null) {
                ProtoAdapter.INT32.encodeWithTag(writer, 12, value.unknown12);
            }

            writer.writeBytes(value.unknownFields());
        }

        public ResponseLocation decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();

            while(true) {
                while(true) {
                    // -1 marks the end of this message. endMessage(token) then closes it, and
                    // build() throws if a required field never appeared.
                    int tag = reader.nextTag();
                    if (tag == -1) {
                        reader.endMessage(token);
                        return builder.build();
                    }

                    // If a tag appears twice, the last value wins because each setter overwrites.
                    switch(tag) {
                        case 1:
                            builder.lat(ProtoAdapter.INT64.decode(reader));
                            break;
                        case 2:
                            builder.lng(ProtoAdapter.INT64.decode(reader));
                            break;
                        case 3:
                            builder.acc(ProtoAdapter.INT32.decode(reader));
                            break;
                        case 4:
                            builder.zeroField(ProtoAdapter.INT32.decode(reader));
                            break;
                        case 5:
                            builder.alt(ProtoAdapter.INT32.decode(reader));
                            break;
                        case 6:
                            builder.altAcc(ProtoAdapter.INT32.decode(reader));
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        // Tags 7 to 10 and any other undeclared tag are stored with their wire
                        // encoding instead of being dropped, so re-encoding reproduces them.
                        default:
                            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                            break;
                        case 11:
                            builder.unknown11(ProtoAdapter.INT32.decode(reader));
                            break;
                        case 12:
                            builder.unknown12(ProtoAdapter.INT32.decode(reader));
                    }
                }
            }
        }

        /**
         * No declared field is marked redacted, so redaction only strips unknown fields. The
         * required fields stay set, so build() cannot fail here.
         */
        public ResponseLocation redact(ResponseLocation value) {
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends com.squareup.wire.Message.Builder<ResponseLocation, Builder> {
        public Integer acc;
        public Integer alt;
        public Integer altAcc;
        public Long lat;
        public Long lng;
        public Integer unknown11;
        public Integer unknown12;
        public Integer zeroField;

        public Builder() {
        }

        public Builder lat(Long lat) {
            this.lat = lat;
            return this;
        }

        public Builder lng(Long lng) {
            this.lng = lng;
            return this;
        }

        public Builder acc(Integer acc) {
            this.acc = acc;
            return this;
        }

        public Builder zeroField(Integer zeroField) {
            this.zeroField = zeroField;
            return this;
        }

        public Builder alt(Integer alt) {
            this.alt = alt;
            return this;
        }

        public Builder altAcc(Integer altAcc) {
            this.altAcc = altAcc;
            return this;
        }

        public Builder unknown11(Integer unknown11) {
            this.unknown11 = unknown11;
            return this;
        }

        public Builder unknown12(Integer unknown12) {
            this.unknown12 = unknown12;
            return this;
        }

        /**
         * This is the only place the required fields are checked. The thrown exception names every
         * missing one.
         */
        public ResponseLocation build() {
            if (this.lat != null && this.lng != null && this.acc != null && this.alt != null) {
                return new ResponseLocation(this.lat, this.lng, this.acc, this.zeroField, this.alt, this.altAcc, this.unknown11, this.unknown12, this.buildUnknownFields());
            } else {
                throw Internal.missingRequiredFields(this.lat, "lat", this.lng, "lng", this.acc, "acc", this.alt, "alt");
            }
        }
    }
}
