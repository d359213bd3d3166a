package io.moderne.compiled.internal.signature;

/**
 * Named as OpenRewrite names its primitives.
 * <pre>
 * BaseType:
 *     B | C | D | F | I | J | S | Z
 * VoidDescriptor:
 *     V
 * </pre>
 */
public enum BaseType implements TypeSignature {
    Byte("B"),
    Char("C"),
    Double("D"),
    Float("F"),
    Int("I"),
    Long("J"),
    Short("S"),
    Boolean("Z"),
    Void("V");

    private final String descriptor;

    BaseType(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
