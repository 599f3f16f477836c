package app.typeinfo

import java.lang.reflect.Type

import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * A wrapper around type information.
 *
 * Holds the [KClass] as well as the expanded type information as [Type] and [KType].
 */
public interface TypeInfo {
    /**
     * A class of this type.
     */
    public val type: KClass<*>

    /**
     * Java's reified type.
     */
    public fun getJavaType(): Type

    /**
     * Kotlin's reified type or `null` if it is unknown.
     */
    public fun getKotlinType(): KType?
}
