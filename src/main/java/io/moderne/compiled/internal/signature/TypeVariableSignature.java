/*
 * Prints a use of a type variable by its name alone between T and ;, so T prints TT;.
 */
package io.moderne.compiled.internal.signature;

/**
 * <pre>
 * TypeVariableSignature:
 *     T Identifier ;
 * </pre>
 */
public class TypeVariableSignature implements FieldTypeSignature {
    private final String identifier;

    public TypeVariableSignature(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "T" + identifier + ";";
    }
}
