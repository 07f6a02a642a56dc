// Stand-in of the host (issue tracker): its boot. Makes the Spring context with the host's beans and
// the plugin's configuration over the in-memory store, applies the XdRefactoring beans (data
// migrations) not applied yet, each in a transaction, starts the AppLifecycleListener beans and
// schedules the LocalCronScheduling beans from their getCron().
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistence.user.SuperUserImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.buildservers.BuildsProvider
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.ssl.SSLContextFactory
import jetbrains.youtrack.integration.misc.RestClientCache
import jetbrains.youtrack.integration.vcs.VcsChangeImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scheduling.LocalCronScheduling
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.support.GenericApplicationContext
import webr.framework.controller.CentralManager
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.function.Supplier

object HostBoot {
    /** Boots the host with the plugins' configuration classes; the store's entities stay as they are. */
    fun start(vararg pluginConfigurations: Class<*>): AnnotationConfigApplicationContext {
        val store = TransientEntityStore.getInstance()
        IssueImpl().run(); UserImpl().run(); SuperUserImpl().run(); ApplicationMetaDataImpl().run()
        AbstractCustomFieldPrototypeImpl().run(); CustomFieldPrototypeImpl().run(); BuildsBundleImpl().run(); VcsChangeImpl().run()
        val context = AnnotationConfigApplicationContext()
        ServiceLocator.setContext(context)
        with(context) {
            bean("localizer") { Localizer("messages") }
            bean("centralManager") { CentralManager("Issue tracker stand-in", "1.0", "1") }
            bean("principalManager") { PrincipalManager() }
            bean("restClientCache") { RestClientCache() }
            bean("sslContextFactory") { SSLContextFactory() }
            bean<Executor>("quartzThreadExecutor") { Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } } }
            bean("modelMetaData") { ModelMetaDataImpl() }
            bean("buildsProvider") { BuildsProvider() }
            bean("security") { Security() }
            bean("currentUser") { CurrentUserProvider() }
            bean("requestBuilderFactory") { RequestBuilderFactory() }
            bean("multiBuildFieldType") { CustomFieldType() }
            bean("singleBuildFieldType") { CustomFieldType() }
            bean("commandService") { CommandService() }
            bean("miscellaneousGroup") { NotificationGroup() }
            bean("applicationMetaData") {
                store.transactional { XdApplicationMetaData.get().apply { defaultTimeZoneId = defaultTimeZoneId ?: "UTC" }.entity }
            }
            bean("notificationsConfig") {
                store.transactional { store.getAll("NotificationsConfig").firstOrNull()
                        ?: store.newEntity("NotificationsConfig").apply { setProperty("baseUrl", "http://localhost:8080") } }
            }
            register(*pluginConfigurations)
            refresh()
            getBeansOfType(XdRefactoring::class.java).values.forEach {
                store.transactional { _ -> if (!it.isApplied) it.apply(XdApplicationMetaData.get()) }
            }
            getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
            getBeansOfType(LocalCronScheduling::class.java).values.forEach { it.reschedule() }
        }
        return context
    }
}

private inline fun <reified T : Any> GenericApplicationContext.bean(name: String, crossinline supply: () -> T) =
        registerBean(name, T::class.java, Supplier { supply() })
