/* Stand-in for the variant plug-in's marker: the host registers the extension only when the named plug-ins are installed. */
package org.jenkinsci.plugins.variant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionalExtension {
    String[] requirePlugins() default {};
}
