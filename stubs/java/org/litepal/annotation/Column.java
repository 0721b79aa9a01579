// Stand-in for LitePal's @Column (LitePal is served by no registry here). Only ignore is read by the
// stand-in store (org.litepal.crud.DataSupport): an ignored field gets no column.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean ignore() default false;
}
