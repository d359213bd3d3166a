/*
 * Declares a data table with one row per class file written while verifying a unit: the source
 * path, the type's fully qualified name and the ASM trace of the written file. @JsonIgnoreType
 * makes Jackson skip properties of this type when serializing.
 */
package io.moderne.compiled.table;

import com.fasterxml.jackson.annotation.JsonIgnoreType;
import lombok.Value;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

@JsonIgnoreType
public class ABITraces extends DataTable<ABITraces.Row> {

    public ABITraces(Recipe recipe) {
        super(recipe, "ABI traces",
                "The class files written to verify compilation, each as an ASM trace.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The source file being verified.")
        String sourcePath;

        @Column(displayName = "Fully qualified name",
                description = "The type whose class file was written.")
        String fullyQualifiedName;

        @Column(displayName = "ABI trace",
                description = "The ASM trace of the class file.")
        String abiTrace;
    }
}
