package com.telbelia.mpos.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used for application classes, methods and fields that should not get obfuscated/stripped by Proguard during builds.
 * <p/>
 * This annotation is only retained in bytecode, not visible at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
public @interface ProguardKeep {
}
