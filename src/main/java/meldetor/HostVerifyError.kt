/*
 * Outcomes of a host check; NONE is the state that clearError restores.
 */
package meldetor

enum class HostVerifyError { NONE, UNKNOWN, CONNECTION, NO_INSTANCE }
