/*
 * Builds and prints a method's generic signature: type parameters, parameter signatures in
 * brackets, the return type, then each thrown type after ^. fromJavaType finds each declared type
 * parameter by searching the parameter, return and thrown types with findTypeVariable, so its
 * bounds come from where it is used. A name that is never reached gets a variable with no bounds,
 * which prints with Object as its bound.
 */
package io.moderne.compiled.internal.signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * MethodTypeSignature:
 *     [FormalTypeParameters] ( TypeSignature* ) ReturnType ThrowsSignature*
 * ReturnType:
 *     TypeSignature | VoidDescriptor
 * ThrowsSignature:
 *     ^ ClassTypeSignature | ^ TypeVariableSignature
 * </pre>
 */
public class MethodTypeSignature {
    private final FormalTypeParameters formalTypeParameters;
    private final List<TypeSignature> parameterTypes = new ArrayList<>();
    private final TypeSignature returnType;
    private final List<FieldTypeSignature> thrownTypes = new ArrayList<>();

    private MethodTypeSignature(FormalTypeParameters formalTypeParameters, TypeSignature returnType) {
        this.formalTypeParameters = formalTypeParameters;
        this.returnType = returnType;
    }

    /**
     * OpenRewrite keeps only the names of a method's own type parameters, so their bounds are taken
     * from where they are used in the parameters, return type and thrown types. A constructor
     * returns void. As javac does, the thrown types are written only when one is a type variable.
     */
    public static MethodTypeSignature fromJavaType(JavaType.Method method) {
        // The search order is parameters, then return type, then thrown types, and the first match
        // wins.
        List<JavaType> used = new ArrayList<>(method.getParameterTypes());
        used.add(method.getReturnType());
        used.addAll(method.getThrownExceptions());
        List<JavaType.GenericTypeVariable> typeParameters = new ArrayList<>();
        for (String name : method.getDeclaredFormalTypeNames()) {
            JavaType.GenericTypeVariable typeParameter = findTypeVariable(name, used);
            // Example: <V> void m() never uses V, so V gets a fresh invariant variable with no
            // bounds.
            typeParameters.add(typeParameter == null ?
                    new JavaType.GenericTypeVariable(null, name, JavaType.GenericTypeVariable.Variance.INVARIANT, Collections.emptyList()) :
                    typeParameter);
        }

        MethodTypeSignature signature = new MethodTypeSignature(FormalTypeParameters.fromJavaTypes(typeParameters),
                method.isConstructor() ? BaseType.Void : TypeSignature.fromJavaType(method.getReturnType()));
        for (JavaType parameterType : method.getParameterTypes()) {
            signature.parameterTypes.add(TypeSignature.fromJavaType(parameterType));
        }
        // Thrown types are written only if at least one is a type variable, and then all are
        // written: r() throws X gives ()V^TX;, while m(...) throws IOException gets no ^ part.
        if (method.getThrownExceptions().stream().anyMatch(JavaType.GenericTypeVariable.class::isInstance)) {
            for (JavaType thrownType : method.getThrownExceptions()) {
                signature.thrownTypes.add(FieldTypeSignature.fromJavaType(thrownType));
            }
        }
        return signature;
    }

    /**
     * Depth-first search through each type, then its type arguments, a wildcard's bounds or an
     * array's element, in list order; returns null when nothing matches.
     */
    private static JavaType.@Nullable GenericTypeVariable findTypeVariable(String name, List<JavaType> types) {
        for (JavaType type : types) {
            // Example: for m(List<? super U> l, int i) the search reaches List, then the wildcard,
            // then its bound U, which is returned with bounds Number and Runnable.
            if (type instanceof JavaType.GenericTypeVariable && name.equals(((JavaType.GenericTypeVariable) type).getName())) {
                return (JavaType.GenericTypeVariable) type;
            }
            List<JavaType> nested = type instanceof JavaType.Parameterized ? ((JavaType.Parameterized) type).getTypeParameters() :
                    // A wildcard's bounds are searched, but no type variable's, which may name itself.
                    type instanceof JavaType.GenericTypeVariable && "?".equals(((JavaType.GenericTypeVariable) type).getName()) ?
                            ((JavaType.GenericTypeVariable) type).getBounds() :
                    type instanceof JavaType.Array ? Collections.singletonList(((JavaType.Array) type).getElemType()) :
                    Collections.emptyList();
            JavaType.GenericTypeVariable found = findTypeVariable(name, nested);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Parameters are concatenated with no separator, as in (Ljava/util/List<-TU;>;I)TU;.
        StringBuilder sb = new StringBuilder().append(formalTypeParameters).append('(');
        parameterTypes.forEach(sb::append);
        sb.append(')').append(returnType);
        thrownTypes.forEach(thrown -> sb.append('^').append(thrown));
        return sb.toString();
    }
}
