// Stand-in of the host (issue tracker): the localizer bean for Kotlin code.
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator

val localizer: Localizer get() = ServiceLocator.getBean("localizer") as Localizer
