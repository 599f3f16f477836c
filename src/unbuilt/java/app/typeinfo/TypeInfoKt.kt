package app.typeinfo

import java.lang.reflect.Type

import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * Test if an object is instance of given class at runtime using Java reflection.
 */
public fun Any.isInstanceOf(type: KClass<*>): Boolean = type.java.isInstance(this)

/**
 * Creates the default implementation of [TypeInfo] interface with a data class.
 */
public fun createTypeInfo(reifiedType: Type, kClass: KClass<*>, kType: KType): TypeInfo =
    TypeInfoImpl(kClass, reifiedType, kType)
