/*
 * Parses one abstract class and compares the signatures built from its OpenRewrite types with
 * fixed strings. The cases cover an interface-bounded type parameter, wildcards, base-type and
 * type-variable arrays, a type-variable field and a thrown type variable.
 */
package io.moderne.compiled.internal.signature;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

import static org.assertj.core.api.Assertions.assertThat;

class SignatureTest {

    /**
     * Each expected string is the Signature attribute javac writes for the same declaration.
     */
    @Test
    void signaturesAreTheOnesJavacWrites() {
        J.CompilationUnit cu = (J.CompilationUnit) JavaParser.fromJavaVersion().build().parse("""
                package p;
                import java.util.*;
                abstract class S<T extends Comparable<T>> extends AbstractList<T> implements Comparator<List<? super T>> {
                    List<? extends Number> a; Map<String, List<T>> b; Class<?> c; int[] d; T[] e; T f;
                    abstract <U extends Number & Runnable> U m(List<? super U> l, int i) throws java.io.IOException;
                    abstract <X extends Exception> void r() throws X;
                }
                """).findFirst().orElseThrow();
        JavaType.FullyQualified s = cu.getClasses().get(0).getType();

        // T's first bound, Comparable, is an interface, so the class bound is empty and the string
        // starts <T::.
        assertThat(ClassSignature.fromJavaType(s)).hasToString(
                "<T::Ljava/lang/Comparable<TT;>;>Ljava/util/AbstractList<TT;>;Ljava/util/Comparator<Ljava/util/List<-TT;>;>;");
        // Fields are compared in any order; d shows a base-type array, and e and f show type
        // variables printed by name.
        assertThat(s.getMembers()).extracting(field -> FieldTypeSignature.fromJavaType(field.getType()).toString())
                .containsExactlyInAnyOrder("Ljava/util/List<+Ljava/lang/Number;>;", "Ljava/util/Map<Ljava/lang/String;Ljava/util/List<TT;>;>;",
                        "Ljava/lang/Class<*>;", "[I", "[TT;", "TT;");
        // Constructors are filtered out, leaving m and r; m shows U recovered from List<? super
        // U>, and r shows thrown types written because X is a type variable.
        assertThat(s.getMethods()).filteredOn(method -> !method.isConstructor())
                .extracting(method -> MethodTypeSignature.fromJavaType(method).toString())
                .containsExactlyInAnyOrder("<U:Ljava/lang/Number;:Ljava/lang/Runnable;>(Ljava/util/List<-TU;>;I)TU;",
                        "<X:Ljava/lang/Exception;>()V^TX;");
    }
}
