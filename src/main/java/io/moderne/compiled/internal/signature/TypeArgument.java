/*
 * Holds one type argument of a generic signature and converts OpenRewrite types into that form.
 * fromJavaType tells apart wildcards named "?", named type variables and every other type.
 * toString prints "*" when there is no field signature, and otherwise the field signature with any
 * wildcard indicator in front of it.
 */
package io.moderne.compiled.internal.signature;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * TypeArgument:
 *     WildcardIndicator? FieldTypeSignature | *
 * WildcardIndicator:
 *     + | -
 * </pre>
 */
public class TypeArgument {
    @Nullable
    WildcardIndicator wildcardIndicator;

    @Nullable
    FieldTypeSignature fieldTypeSignature;

    private TypeArgument(
            @Nullable WildcardIndicator wildcardIndicator,
            @Nullable FieldTypeSignature fieldTypeSignature
    ) {
        this.wildcardIndicator = wildcardIndicator;
        this.fieldTypeSignature = fieldTypeSignature;
    }

    /**
     * Both fields are null, which toString prints as "*", the unbounded wildcard.
     */
    public static TypeArgument any() {
        return new TypeArgument(null, null);
    }

    public static TypeArgument typed(
            @Nullable WildcardIndicator wildcardIndicator,
            @Nullable FieldTypeSignature fieldTypeSignature
    ) {
        return new TypeArgument(wildcardIndicator, fieldTypeSignature);
    }

    public static TypeArgument fromJavaType(JavaType typeParameter) {
        if (typeParameter instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable gtv = (JavaType.GenericTypeVariable) typeParameter;
            // COVARIANT variance gives PLUS and every other variance gives MINUS. Only the first
            // bound is kept. A wildcard with no bounds gets a null signature, so it prints "*"
            // whatever its indicator is.
            if ("?".equals(gtv.getName())) {
                return typed(
                        gtv.getVariance() == JavaType.GenericTypeVariable.Variance.COVARIANT ?
                                WildcardIndicator.PLUS :
                                WildcardIndicator.MINUS,
                        gtv.getBounds().isEmpty() ? null : FieldTypeSignature.fromJavaType(gtv.getBounds().get(0))
                );
            } else {
                // A named variable such as T becomes a TypeVariableSignature with no wildcard
                // indicator.
                return typed(null, new TypeVariableSignature(gtv.getName()));
            }
        }
        // Classes, arrays and other types are passed to FieldTypeSignature.fromJavaType unchanged.
        return typed(null, FieldTypeSignature.fromJavaType(typeParameter));
    }

    @Override
    public String toString() {
        // A null signature takes precedence, so a stored indicator is ignored in this case.
        if (fieldTypeSignature == null) {
            return "*";
        }

        if (wildcardIndicator != null) {
            return wildcardIndicator + fieldTypeSignature.toString();
        }

        return fieldTypeSignature.toString();
    }
}
