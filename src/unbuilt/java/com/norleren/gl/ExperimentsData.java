/*
 * Singleton holding audio experiment settings: a maximum bitrate, a codec name and seven boolean
 * switches. The static initializer builds each setting once as a Kotlin ReadWriteProperty delegate
 * from a factory call on the base class. Each getter and setter forwards to its delegate, passing
 * the singleton and the matching property reference. The constructor is private, so callers such
 * as ExperimentsActivity$BitrateListener go through instance.
 */
package com.norleren.gl;

import g3.d_2;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class ExperimentsData extends d_2 {
    public static final ExperimentsData instance;
    private static final ReadWriteProperty audioProcessingProp;
    private static final ReadWriteProperty codecProp;
    /**
     * Property references in a fixed order: 0 maxBitrate, 1 codec, 2 audioProcessing, 3
     * useOpenSLES, 4 useBuiltInAEC, 5 useBuiltInAGC, 6 useBuiltInNS, 7 levelControl, 8
     * useAGCandAPF. The delegates, getters and setters below all index into it, so adding or
     * reordering entries means updating all three.
     */
    static final KProperty<Object>[] delegatedProperties;
    private static final ReadWriteProperty levelControlProp;
    private static final ReadWriteProperty maxBitrateProp;
    private static final ReadWriteProperty useAGCandAPFProp;
    private static final ReadWriteProperty useBuiltInAECProp;
    private static final ReadWriteProperty useBuiltInAGCProp;
    private static final ReadWriteProperty useBuiltInNSProp;
    private static final ReadWriteProperty useOpenSLESProp;

    static {
        delegatedProperties = new KProperty[] { Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "maxBitrate", "getMaxBitrate()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "codec", "getCodec()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "audioProcessing", "getAudioProcessing()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "useOpenSLES", "getUseOpenSLES()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "useBuiltInAEC", "getUseBuiltInAEC()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "useBuiltInAGC", "getUseBuiltInAGC()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "useBuiltInNS", "getUseBuiltInNS()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "levelControl", "getLevelControl()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ExperimentsData.class, "useAGCandAPF", "getUseAGCandAPF()Z", 0)) };
        // Built after the reference array and before any delegate, because each delegate line
        // below passes both instance and an array entry; reordering would hand the delegates a
        // null singleton or fail on a null array.
        instance = new ExperimentsData();
        // Each delegate line passes the singleton twice: once to the base-class factory, and once
        // to g together with its own array entry, which must match the property that delegate
        // serves.
        maxBitrateProp = d_2.q(ExperimentsData.instance, 128, "sukabitrate", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[0]);
        codecProp = d_2.w(ExperimentsData.instance, "ISAC", "sukacodec", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[1]);
        audioProcessingProp = d_2.d(ExperimentsData.instance, true, "aprrrrr", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[2]);
        useOpenSLESProp = d_2.d(ExperimentsData.instance, false, "opensles", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[3]);
        useBuiltInAECProp = d_2.d(ExperimentsData.instance, true, "aec", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[4]);
        useBuiltInAGCProp = d_2.d(ExperimentsData.instance, true, "agc", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[5]);
        useBuiltInNSProp = d_2.d(ExperimentsData.instance, true, "ns", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[6]);
        levelControlProp = d_2.d(ExperimentsData.instance, false, "level_control", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[7]);
        useAGCandAPFProp = d_2.d(ExperimentsData.instance, true, "agcapf", false, 4, null).g(ExperimentsData.instance, ExperimentsData.delegatedProperties[8]);
    }

    private ExperimentsData() {
        super(null, null, 3, null);
    }

    public final boolean getAudioProcessing() {
        // The delegate returns Object and the cast unboxes it, so a null or non-Boolean value
        // throws here rather than falling back to a default.
        return (boolean) ExperimentsData.audioProcessingProp.getValue(this, ExperimentsData.delegatedProperties[2]);
    }

    public final String getCodec() {
        // A null from the delegate is returned as is, unlike the boolean getters, where a null
        // would throw when unboxed.
        return (String) ExperimentsData.codecProp.getValue(this, ExperimentsData.delegatedProperties[1]);
    }

    public final boolean getLevelControl() {
        return (boolean) ExperimentsData.levelControlProp.getValue(this, ExperimentsData.delegatedProperties[7]);
    }

    public final int getMaxBitrate() {
        // The cast is to Number rather than Integer, so any numeric type the delegate holds is
        // narrowed through intValue.
        return ((Number) ExperimentsData.maxBitrateProp.getValue(this, ExperimentsData.delegatedProperties[0])).intValue();
    }

    public final boolean getUseAGCandAPF() {
        return (boolean) ExperimentsData.useAGCandAPFProp.getValue(this, ExperimentsData.delegatedProperties[8]);
    }

    public final boolean getUseBuiltInAEC() {
        return (boolean) ExperimentsData.useBuiltInAECProp.getValue(this, ExperimentsData.delegatedProperties[4]);
    }

    public final boolean getUseBuiltInAGC() {
        return (boolean) ExperimentsData.useBuiltInAGCProp.getValue(this, ExperimentsData.delegatedProperties[5]);
    }

    public final boolean getUseBuiltInNS() {
        return (boolean) ExperimentsData.useBuiltInNSProp.getValue(this, ExperimentsData.delegatedProperties[6]);
    }

    public final boolean getUseOpenSLES() {
        return (boolean) ExperimentsData.useOpenSLESProp.getValue(this, ExperimentsData.delegatedProperties[3]);
    }

    public final void setAudioProcessing(final boolean value) {
        // Each setter passes the same index as its getter; a mismatch would write one setting
        // while reading another.
        ExperimentsData.audioProcessingProp.setValue(this, ExperimentsData.delegatedProperties[2], value);
    }

    public final void setCodec(final String value) {
        ExperimentsData.codecProp.setValue(this, ExperimentsData.delegatedProperties[1], value);
    }

    public final void setLevelControl(final boolean value) {
        ExperimentsData.levelControlProp.setValue(this, ExperimentsData.delegatedProperties[7], value);
    }

    public final void setMaxBitrate(final int value) {
        // Receives values such as slider progress plus 6 from ExperimentsActivity$BitrateListener,
        // with no range check here.
        ExperimentsData.maxBitrateProp.setValue(this, ExperimentsData.delegatedProperties[0], value);
    }

    public final void setUseAGCandAPF(final boolean value) {
        ExperimentsData.useAGCandAPFProp.setValue(this, ExperimentsData.delegatedProperties[8], value);
    }

    public final void setUseBuiltInAEC(final boolean value) {
        ExperimentsData.useBuiltInAECProp.setValue(this, ExperimentsData.delegatedProperties[4], value);
    }

    public final void setUseBuiltInAGC(final boolean value) {
        ExperimentsData.useBuiltInAGCProp.setValue(this, ExperimentsData.delegatedProperties[5], value);
    }

    public final void setUseBuiltInNS(final boolean value) {
        ExperimentsData.useBuiltInNSProp.setValue(this, ExperimentsData.delegatedProperties[6], value);
    }

    public final void setUseOpenSLES(final boolean value) {
        // Last of the nine setters; together with the getters above, these are the only code in
        // this class that touches the private delegates after static initialization.
        ExperimentsData.useOpenSLESProp.setValue(this, ExperimentsData.delegatedProperties[3], value);
    }
}
