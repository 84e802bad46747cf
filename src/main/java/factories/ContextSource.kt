package factories

/** Marks the generated-style providers of the dependency graph (factories of one binding each). */
interface ContextSource
