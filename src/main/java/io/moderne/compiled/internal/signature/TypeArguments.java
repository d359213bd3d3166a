/*
 * Prints type arguments between angle brackets with nothing between them, such as
 * <Ljava/lang/String;Ljava/util/List<TT;>;>; an empty list still prints <>.
 */
package io.moderne.compiled.internal.signature;

import java.util.List;

import static java.util.stream.Collectors.joining;

/**
 * <pre>
 * TypeArguments:
 *     &lt; TypeArgument+ &gt;
 * </pre>
 */
public class TypeArguments {
    private final List<TypeArgument> typeArguments;

    public TypeArguments(List<TypeArgument> typeArguments) {
        this.typeArguments = typeArguments;
    }

    @Override
    public String toString() {
        return typeArguments.stream().map(TypeArgument::toString).collect(joining("", "<", ">"));
    }
}
