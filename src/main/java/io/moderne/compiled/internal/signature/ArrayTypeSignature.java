/*
 * Prints an array's signature as "[" followed by its component's signature, so an array of T
 * prints [TT;.
 */
package io.moderne.compiled.internal.signature;

/**
 * <pre>
 * ArrayTypeSignature:
 *     [ TypeSignature
 * </pre>
 */
public class ArrayTypeSignature implements FieldTypeSignature {
    private final TypeSignature componentType;

    public ArrayTypeSignature(TypeSignature componentType) {
        this.componentType = componentType;
    }

    @Override
    public String toString() {
        return "[" + componentType;
    }
}
