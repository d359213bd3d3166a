/*
 * Builds and prints JVM class type signatures from OpenRewrite fully qualified types, following
 * the grammar in the class comment. fromJavaType wraps a type and turns each type parameter of a
 * Parameterized type into a TypeArgument, which can recurse through FieldTypeSignature for nested
 * types. toString then prints "L", the slash-separated internal name, any type arguments and ";".
 * Shared constants cover a few common types plus an empty signature.
 */
package io.moderne.compiled.internal.signature;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * ClassTypeSignature:
 *     L [PackageSpecifier] SimpleClassTypeSignature ClassTypeSignatureSuffix* ;
 * PackageSpecifier:
 *     Identifier / PackageSpecifier*
 * SimpleClassTypeSignature:
 *     Identifier [TypeArguments]
 * ClassTypeSignatureSuffix:
 *     . SimpleClassTypeSignature
 * TypeArguments:
 *     &lt; TypeArgument+ &gt;
 * Identifier:
 *     &lt;a Java language identifier&gt;
 * </pre>
 */
public class ClassTypeSignature implements FieldTypeSignature {
    /**
     * Very commonly used and special cased.
     */
    static final ClassTypeSignature OBJECT = new ClassTypeSignature(JavaType.ShallowClass.build("java.lang.Object"), null);

    static final ClassTypeSignature UNKNOWN = new ClassTypeSignature(JavaType.ShallowClass.build("org.openrewrite.__UNKNOWN__"), null);

    static final ClassTypeSignature STRING = new ClassTypeSignature(JavaType.ShallowClass.build("java.lang.String"), null);

    /**
     * Has no type, so both getInternalName and toString return an empty string for it.
     */
    static final ClassTypeSignature NONE = new ClassTypeSignature(null, null);

    private final JavaType.@Nullable FullyQualified fullyQualified;
    @Getter
    private final @Nullable TypeArguments typeArguments;

    private ClassTypeSignature(JavaType.@Nullable FullyQualified fullyQualified, @Nullable TypeArguments typeArguments) {
        this.fullyQualified = fullyQualified;
        this.typeArguments = typeArguments;
    }

    /**
     * A null type falls back to OBJECT, not NONE. Only a Parameterized type gets TypeArguments,
     * with one TypeArgument per type parameter in declaration order; any other type keeps
     * typeArguments null.
     */
    public static ClassTypeSignature fromJavaType(JavaType.@Nullable FullyQualified fq) {
        if (fq == null) {
            return OBJECT;
        }

        TypeArguments ta = null;
        if (fq instanceof JavaType.Parameterized) {
            List<TypeArgument> tas = new ArrayList<>();
            for (JavaType typeParameter : fq.getTypeParameters()) {
                tas.add(TypeArgument.fromJavaType(typeParameter));
            }
            ta = new TypeArguments(tas);
        }
        return new ClassTypeSignature(fq, ta);
    }

    /**
     * Swaps each dot for a slash in the fully qualified name, so java.util.Map becomes
     * java/util/Map.
     */
    public String getInternalName() {
        if (fullyQualified == null) {
            return "";
        }
        return fullyQualified.getFullyQualifiedName().replace('.', '/');
    }

    @Override
    public String toString() {
        if (fullyQualified == null) {
            return "";
        }
        // A type without arguments prints only its name: java.lang.String gives
        // "Ljava/lang/String;".
        return "L" + getInternalName() + (typeArguments == null ? "" : typeArguments.toString()) + ";";
    }
}
