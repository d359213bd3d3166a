/*
 * Prints a wildcard's bound direction, + for extends and - for super, as in List<-TT;>.
 */
package io.moderne.compiled.internal.signature;

/**
 * <pre>
 * WildcardIndicator:
 *     + | -
 * </pre>
 */
public enum WildcardIndicator {
    PLUS("+"),
    MINUS("-");

    private final String indicator;

    WildcardIndicator(String indicator) {
        this.indicator = indicator;
    }

    @Override
    public String toString() {
        return indicator;
    }
}
