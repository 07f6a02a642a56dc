// Stand-in of the host (issue tracker): the integration services, read from the application context.
package jetbrains.youtrack.integration.service

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.buildservers.BuildsProvider

val buildsProvider: BuildsProvider
    get() = ServiceLocator.getBean("buildsProvider") as BuildsProvider
