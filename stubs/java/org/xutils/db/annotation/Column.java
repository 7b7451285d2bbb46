/* Stand-in for xUtils3's @Column (not served by any registry): see README. */
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name();

    /** The row id; a numeric id with autoGen is given by SQLite on save. */
    boolean isId() default false;

    boolean autoGen() default true;
}
