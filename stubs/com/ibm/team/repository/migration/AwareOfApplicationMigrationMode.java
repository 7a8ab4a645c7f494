// Stand-in for the team server's API: marks tasks that may run in application migration mode.
package com.ibm.team.repository.migration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a scheduled task that may run while the application is in migration mode. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AwareOfApplicationMigrationMode {
}
