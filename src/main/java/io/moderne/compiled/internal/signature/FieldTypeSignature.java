/*
 * Maps an OpenRewrite type to a field, array or type-variable signature, choosing the kind by the
 * type's class.
 */
package io.moderne.compiled.internal.signature;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * FieldTypeSignature:
 *     ClassTypeSignature | ArrayTypeSignature | TypeVariableSignature
 * </pre>
 */
public interface FieldTypeSignature extends TypeSignature {

    /**
     * A type variable is printed by its name, never by its bounds.
     */
    static FieldTypeSignature fromJavaType(@Nullable JavaType type) {
        if (type instanceof JavaType.GenericTypeVariable) {
            return new TypeVariableSignature(((JavaType.GenericTypeVariable) type).getName());
        } else if (type instanceof JavaType.Array) {
            return new ArrayTypeSignature(TypeSignature.fromJavaType(((JavaType.Array) type).getElemType()));
        } else if (type == JavaType.Primitive.String) {
            return ClassTypeSignature.STRING;
        } else if (type instanceof JavaType.Unknown) {
            return ClassTypeSignature.UNKNOWN;
        }
        // Every other type, including null, is cast to a class type, so other primitives must go
        // through TypeSignature instead.
        return ClassTypeSignature.fromJavaType((JavaType.FullyQualified) type);
    }
}
