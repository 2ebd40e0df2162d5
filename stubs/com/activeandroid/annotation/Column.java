// Stands in for the ActiveAndroid ORM library's @Column annotation: marks a Model field stored as
// a table column; a unique column may replace the conflicting row (read by Cache).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.NONE;

    /**
     * What SQLite does when a unique column would hold a duplicate. NONE leaves SQLite's default.
     */
    enum ConflictAction {
        /**
         * The library offers ROLLBACK, ABORT, FAIL, IGNORE and REPLACE, defaulting to FAIL.
         */
        NONE, REPLACE
    }
}
