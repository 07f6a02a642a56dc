// Stand-in of the host (issue tracker): marks a REST class that readers without a login may see.
package jetbrains.youtrack.api.rest

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RestPublic
