// Stand-in for the team server's API: per-request security switches.
package com.ibm.team.repository.service.permission;

/** Security switches of the current request (thread). */
public final class SecurityHelper {

    /** Whether the current request could be a cross-site request forgery; true until switched off. */
    private static final ThreadLocal<Boolean> COULD_BE_SCRF_ATTACK = ThreadLocal.withInitial(() -> Boolean.TRUE);

    private SecurityHelper() {
    }

    /**
     * Sets whether the current request could be a cross-site request forgery, i.e. whether the
     * forgery check applies to what the thread does next.
     *
     * @return the previous value, to be set back later
     */
    public static Boolean setCouldBeSCRFAttack(Boolean couldBe) {
        Boolean previous = COULD_BE_SCRF_ATTACK.get();
        COULD_BE_SCRF_ATTACK.set(couldBe);
        return previous;
    }
}
