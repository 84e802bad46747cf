/*
 * Functional interface, so a lambda can map a service id to a nullable name.
 */
package app.compose.singletons

fun interface ServiceNameResolver {
    fun resolveName(serviceId: String): String?
}
