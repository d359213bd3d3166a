/*
 * Builds and prints a class's generic header: its type parameters, then its superclass, then each
 * interface, joined with no separators. fromJavaType is the only way to build one, since the
 * constructor is private. The getters give the class writer the superclass and interfaces, whose
 * internal names go into the class-file header.
 */
package io.moderne.compiled.internal.signature;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * ClassSignature:
 *     [FormalTypeParameters] SuperclassSignature SuperinterfaceSignature*
 * SuperclassSignature:
 *     ClassTypeSignature
 * SuperinterfaceSignature:
 *     ClassTypeSignature
 * </pre>
 */
public class ClassSignature {
    private final FormalTypeParameters formalTypeParameters;
    @Getter
    private final ClassTypeSignature superclass;
    @Getter
    private final List<ClassTypeSignature> interfaces = new ArrayList<>();

    private ClassSignature(FormalTypeParameters formalTypeParameters, ClassTypeSignature superclass) {
        this.formalTypeParameters = formalTypeParameters;
        this.superclass = superclass;
    }

    /**
     * A type without a supertype, such as an interface, extends OBJECT.
     */
    public static ClassSignature fromJavaType(JavaType.FullyQualified type) {
        List<JavaType.GenericTypeVariable> typeParameters = new ArrayList<>();
        for (JavaType typeParameter : type.getTypeParameters()) {
            // Every class type parameter must be a GenericTypeVariable, or this cast throws
            // ClassCastException.
            typeParameters.add((JavaType.GenericTypeVariable) typeParameter);
        }
        ClassSignature signature = new ClassSignature(FormalTypeParameters.fromJavaTypes(typeParameters),
                ClassTypeSignature.fromJavaType(type.getSupertype()));
        for (JavaType.FullyQualified anInterface : type.getInterfaces()) {
            signature.interfaces.add(ClassTypeSignature.fromJavaType(anInterface));
        }
        return signature;
    }

    @Override
    public String toString() {
        // Example: S<T extends Comparable<T>> extends AbstractList<T> prints
        // <T::Ljava/lang/Comparable<TT;>;> and then Ljava/util/AbstractList<TT;>;, followed by
        // each interface.
        StringBuilder sb = new StringBuilder().append(formalTypeParameters).append(superclass);
        interfaces.forEach(sb::append);
        return sb.toString();
    }
}
