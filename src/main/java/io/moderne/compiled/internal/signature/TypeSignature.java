/*
 * Gives primitives a one-letter BaseType found by constant name, and sends String, which
 * OpenRewrite counts as a primitive, and all other types to FieldTypeSignature.
 */
package io.moderne.compiled.internal.signature;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * TypeSignature:
 *     FieldTypeSignature | BaseType
 * </pre>
 */
public interface TypeSignature {

    static TypeSignature fromJavaType(@Nullable JavaType type) {
        if (type instanceof JavaType.Primitive && type != JavaType.Primitive.String) {
            return BaseType.valueOf(((JavaType.Primitive) type).name());
        }
        return FieldTypeSignature.fromJavaType(type);
    }
}
