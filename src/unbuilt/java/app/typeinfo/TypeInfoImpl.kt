package app.typeinfo

import java.lang.reflect.Type

import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * A basic data class for bundling together the [KClass] and corresponding Java [Type] representations of a given
 * class.
 */
public data class TypeInfoImpl(
    public override val type: KClass<*>,
    private val reifiedType: Type,
    private val kotlinType: KType?
) : TypeInfo {
    public override fun getJavaType(): Type {
        return reifiedType
    }

    /**
     * May be null; as a constructor property it still takes part in data-class equality.
     */
    public override fun getKotlinType(): KType? {
        return kotlinType
    }
}
