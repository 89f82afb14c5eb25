// Stand-in for the portal's annotation that runs a method in a container transaction; here it only
// marks the method.
package io.melbetro.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContainerTransactional {
}
