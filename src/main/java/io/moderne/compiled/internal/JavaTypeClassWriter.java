/*
 * Turns an OpenRewrite type into class-file bytes that hold only its declarations: the header,
 * InnerClasses entries, fields and methods without code. toABI writes these in that order. It
 * takes the generic forms from the signature package, and keeps a Signature attribute only where
 * that form differs from the erased descriptor built here. The descriptor, internalName and
 * classAccess helpers serve every step, and annotation defaults go through visitValue. The class
 * holds no fields, so no state passes between calls.
 */
package io.moderne.compiled.internal;

import java.util.List;

import io.moderne.compiled.internal.signature.ClassSignature;
import io.moderne.compiled.internal.signature.ClassTypeSignature;
import io.moderne.compiled.internal.signature.FieldTypeSignature;
import io.moderne.compiled.internal.signature.MethodTypeSignature;
import io.moderne.compiled.internal.signature.TypeSignature;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.JavaType;

import static org.objectweb.asm.Opcodes.*;

/**
 * Writes what javac reads of a type, its ABI, as a class file. Methods have no code, since the
 * class file is only compiled against.
 */
public class JavaTypeClassWriter {

    /**
     * Each element of innerClasses gets an InnerClasses entry whose outer class is its owning
     * class; with an empty array, only the type's own entry is written, and only if the type is
     * nested.
     */
    public byte[] toABI(JavaType.FullyQualified type, JavaType.FullyQualified[] innerClasses) {
        ClassWriter cw = new ClassWriter(0);
        ClassSignature classSignature = ClassSignature.fromJavaType(type);
        // V1_8 writes class-file version 52. The header drops private, protected and static, which
        // a class file's own access flags cannot hold; the InnerClasses entry keeps them, so javac
        // still sees a private static nested class as such.
        cw.visit(V1_8, classAccess(type) & ~(ACC_PRIVATE | ACC_PROTECTED | ACC_STATIC), internalName(type),
                classSignature.toString(), classSignature.getSuperclass().getInternalName(),
                classSignature.getInterfaces().stream().map(ClassTypeSignature::getInternalName).toArray(String[]::new));

        // The type's own entry tells javac whether a nested type is static or inner.
        if (type.getOwningClass() != null) {
            visitInnerClass(cw, type);
        }
        for (JavaType.FullyQualified innerClass : innerClasses) {
            visitInnerClass(cw, innerClass);
        }

        // flagsToBitMap yields a long; the cast keeps its low 32 bits, and the mask then keeps
        // only the access bits a field may carry.
        for (JavaType.Variable field : type.getMembers()) {
            int access = (int) Flag.flagsToBitMap(field.getFlags()) & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED |
                    ACC_STATIC | ACC_FINAL | ACC_VOLATILE | ACC_TRANSIENT | ACC_ENUM);
            // Example: a field of type T, with T extends Number, gets descriptor
            // Ljava/lang/Number; and signature TT;, and since they differ the signature is
            // written; the final null means no ConstantValue.
            String descriptor = descriptor(field.getType());
            cw.visitField(access, field.getName(), descriptor,
                    signatureIfGeneric(FieldTypeSignature.fromJavaType(field.getType()).toString(), descriptor), null).visitEnd();
        }

        for (JavaType.Method method : type.getMethods()) {
            visitMethod(cw, type, method);
        }

        cw.visitEnd();
        return cw.toByteArray();
    }

    private static void visitMethod(ClassWriter cw, JavaType.FullyQualified type, JavaType.Method method) {
        int access = (int) Flag.flagsToBitMap(method.getFlags()) & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED | ACC_STATIC | ACC_FINAL |
                ACC_SYNCHRONIZED | ACC_NATIVE | ACC_ABSTRACT | ACC_STRICT);
        // OpenRewrite marks a default method abstract too, but its class file is not.
        if (method.hasFlags(Flag.Default)) {
            access &= ~ACC_ABSTRACT;
        }
        // ASM's varargs bit is the same bit as transient, which the mask above does not keep, so
        // it is set here.
        if (method.hasFlags(Flag.Varargs)) {
            access |= ACC_VARARGS;
        }

        // The erased descriptor names bounds, not type variables: Box(T value) with T extends
        // Number gives (Ljava/lang/Number;)V.
        StringBuilder descriptor = new StringBuilder("(");
        // The constructor of an inner class takes its outer instance first, which only the
        // descriptor names.
        if (method.isConstructor() && type.getOwningClass() != null && !type.hasFlags(Flag.Static) &&
            type.getKind() == JavaType.FullyQualified.Kind.Class) {
            // Example: a no-argument constructor of Box.Inner gets (Lp/Box;)V, while one of static
            // Box.Nested keeps ()V.
            descriptor.append(descriptor(type.getOwningClass()));
        }
        method.getParameterTypes().forEach(parameterType -> descriptor.append(descriptor(parameterType)));
        descriptor.append(')').append(method.isConstructor() ? "V" : descriptor(method.getReturnType()));

        // Cutting the leading L and trailing ; turns a descriptor into the internal name ASM
        // wants: java.io.IOException gives java/io/IOException, and a thrown X extends Exception
        // gives java/lang/Exception.
        String[] exceptions = method.getThrownExceptions().stream()
                .map(JavaTypeClassWriter::descriptor)
                .map(thrown -> thrown.substring(1, thrown.length() - 1))
                .toArray(String[]::new);
        MethodVisitor mv = cw.visitMethod(access, method.isConstructor() ? "<init>" : method.getName(),
                descriptor.toString(), signatureIfGeneric(MethodTypeSignature.fromJavaType(method).toString(), descriptor.toString()),
                exceptions.length == 0 ? null : exceptions);

        // A null default writes no AnnotationDefault. For an array-typed element, each string
        // becomes one array value with a null name; a list of 1 and 2 for an int[] element writes
        // two Integer values. Otherwise only the first string is used, so the list must not be
        // empty.
        List<String> defaultValue = method.getDefaultValue();
        if (defaultValue != null) {
            AnnotationVisitor av = mv.visitAnnotationDefault();
            if (method.getReturnType() instanceof JavaType.Array) {
                AnnotationVisitor array = av.visitArray(null);
                defaultValue.forEach(value -> visitValue(array, ((JavaType.Array) method.getReturnType()).getElemType(), value));
                array.visitEnd();
            } else {
                visitValue(av, method.getReturnType(), defaultValue.get(0));
            }
            av.visitEnd();
        }
        mv.visitEnd();
    }

    /**
     * An annotation's default value, as OpenRewrite prints it, written as the element's type. A
     * nested annotation is written without its values.
     */
    private static void visitValue(AnnotationVisitor av, @Nullable JavaType type, String value) {
        // Each value is boxed to the element type's wrapper, because AnnotationVisitor.visit takes
        // the constant's kind from the value's class; Byte.valueOf("3") is written as a byte, not
        // an int.
        if (type instanceof JavaType.Primitive) {
            switch ((JavaType.Primitive) type) {
                case Boolean: av.visit(null, Boolean.valueOf(value)); break;
                case Byte: av.visit(null, Byte.valueOf(value)); break;
                case Char: av.visit(null, value.charAt(0)); break;
                case Double: av.visit(null, Double.valueOf(value)); break;
                case Float: av.visit(null, Float.valueOf(value)); break;
                case Int: av.visit(null, Integer.valueOf(value)); break;
                case Long: av.visit(null, Long.valueOf(value)); break;
                case Short: av.visit(null, Short.valueOf(value)); break;
                default: av.visit(null, value);
            }
        } else if (type instanceof JavaType.FullyQualified && ((JavaType.FullyQualified) type).getKind() == JavaType.FullyQualified.Kind.Enum) {
            // Example: Color.RED is written as descriptor Lp/Color; with constant name RED.
            av.visitEnum(null, descriptor(type), value);
        } else if (type instanceof JavaType.FullyQualified && "java.lang.Class".equals(((JavaType.FullyQualified) type).getFullyQualifiedName())) {
            av.visit(null, Type.getObjectType(value.replace('.', '/')));
        } else {
            av.visitAnnotation(null, descriptor(type)).visitEnd();
        }
    }

    /**
     * The simple name is what follows the last dot of getClassName, so Box.Nested gives Nested;
     * the private, protected and static bits that the header drops are kept here through
     * classAccess.
     */
    private static void visitInnerClass(ClassWriter cw, JavaType.FullyQualified innerClass) {
        String className = innerClass.getClassName();
        cw.visitInnerClass(internalName(innerClass), internalName(innerClass.getOwningClass()),
                className.substring(className.lastIndexOf('.') + 1), classAccess(innerClass));
    }

    /**
     * The kind alone adds bits: an annotation gets annotation, interface and abstract, an
     * interface gets interface and abstract, and an enum gets enum; other kinds keep only the
     * masked flags.
     */
    private static int classAccess(JavaType.FullyQualified type) {
        int access = (int) Flag.flagsToBitMap(type.getFlags()) & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED |
                ACC_STATIC | ACC_FINAL | ACC_ABSTRACT);
        switch (type.getKind()) {
            case Annotation:
                return access | ACC_ANNOTATION | ACC_INTERFACE | ACC_ABSTRACT;
            case Interface:
                return access | ACC_INTERFACE | ACC_ABSTRACT;
            case Enum:
                return access | ACC_ENUM;
            default:
                return access;
        }
    }

    private static String internalName(JavaType.@Nullable FullyQualified type) {
        return ClassTypeSignature.fromJavaType(type).getInternalName();
    }

    /**
     * javac writes a Signature attribute only where the generic type says more than the erased
     * descriptor.
     */
    private static @Nullable String signatureIfGeneric(String signature, String descriptor) {
        return signature.equals(descriptor) ? null : signature;
    }

    /**
     * The erased descriptor: a type variable is erased to its first bound.
     */
    private static String descriptor(@Nullable JavaType type) {
        // Example: U extends Number & Runnable erases to Ljava/lang/Number;, and a variable with
        // no bounds erases to Object.
        if (type instanceof JavaType.GenericTypeVariable) {
            List<JavaType> bounds = ((JavaType.GenericTypeVariable) type).getBounds();
            return bounds.isEmpty() ? "Ljava/lang/Object;" : descriptor(bounds.get(0));
        } else if (type instanceof JavaType.Array) {
            return "[" + descriptor(((JavaType.Array) type).getElemType());
        }
        // Primitives print their one-letter code; a class type is rebuilt from its internal name
        // rather than printed, so its type arguments are left out of the descriptor.
        TypeSignature signature = TypeSignature.fromJavaType(type);
        return signature instanceof ClassTypeSignature ?
                "L" + ((ClassTypeSignature) signature).getInternalName() + ";" :
                signature.toString();
    }
}
