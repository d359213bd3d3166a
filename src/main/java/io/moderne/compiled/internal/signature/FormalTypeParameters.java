package io.moderne.compiled.internal.signature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.java.tree.JavaType;

/**
 * <pre>
 * FormalTypeParameters:
 *     &lt; FormalTypeParameter+ &gt;
 * FormalTypeParameter:
 *     Identifier ClassBound InterfaceBound*
 * ClassBound:
 *     : [FieldTypeSignature]
 * InterfaceBound:
 *     : FieldTypeSignature
 * </pre>
 */
public class FormalTypeParameters {
    /**
     * The bounds of each identifier, the class bound first. It is NONE when the first bound is an
     * interface, and OBJECT when there are no bounds.
     */
    private final Map<String, List<FieldTypeSignature>> bounds = new LinkedHashMap<>();

    public static FormalTypeParameters fromJavaTypes(List<JavaType.GenericTypeVariable> typeParameters) {
        FormalTypeParameters ftp = new FormalTypeParameters();
        for (JavaType.GenericTypeVariable typeParameter : typeParameters) {
            List<FieldTypeSignature> bounds = new ArrayList<>();
            List<JavaType> javaBounds = typeParameter.getBounds();
            if (javaBounds.isEmpty()) {
                bounds.add(ClassTypeSignature.OBJECT);
            } else if (javaBounds.get(0) instanceof JavaType.FullyQualified &&
                       ((JavaType.FullyQualified) javaBounds.get(0)).getKind() == JavaType.FullyQualified.Kind.Interface) {
                bounds.add(ClassTypeSignature.NONE);
            }
            for (JavaType bound : javaBounds) {
                bounds.add(FieldTypeSignature.fromJavaType(bound));
            }
            ftp.bounds.put(typeParameter.getName(), bounds);
        }
        return ftp;
    }

    /**
     * Prints nothing when there are no type parameters.
     */
    @Override
    public String toString() {
        if (bounds.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<");
        bounds.forEach((identifier, b) -> {
            sb.append(identifier);
            b.forEach(bound -> sb.append(':').append(bound));
        });
        return sb.append('>').toString();
    }
}
