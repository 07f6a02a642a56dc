/*
 * Boots the shared host with the plugin and checks what the start registers: the persistent
 * implementation classes, the beans, the single TeamcityUser entity, two distinct event markers
 * and the Build-to-TeamcityServer association. It then reruns the start of every
 * AppLifecycleListener to show that a second start leaves the beans in place.
 */
package jetbrains.charisma.teamcity

import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.teamcity.TestHost.context
import jetbrains.charisma.teamcity.persistence.*
import jetbrains.charisma.teamcity.rest.ServerUnderTesting
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PluginBootTest {
    @Test
    fun `the host boots the plugin through its configuration`() {
        // Reading context boots the host on first use.
        context
        listOf("ActionGroup", "TeamcityServer", "TeamcityBuildConfMapping", "TeamcityChangesProcessingOption", "TeamcityUser").forEach {
            assertEquals("${it}Impl", DnqUtils.getPersistentClassInstance<Any>(null, it).javaClass.simpleName)
        }
        assertNotNull(context.getBean("serverUnderTesting", ServerUnderTesting::class.java))
        val user = context.getBean("teamcityUser", Entity::class.java)
        // The teamcityUser bean is the only TeamcityUser entity in the store.
        assertEquals(listOf(user), TestHost.store.getAll("TeamcityUser"))
        assertNotEquals(context.getBean("teamcityChangeEventMarker", EventMarker::class.java).id,
                context.getBean("teamcityTaxidermyEventMarker", EventMarker::class.java).id)
        assertTrue(context.getBean(ModelMetaDataImpl::class.java).hasAssociation("Build", "TeamcityServer", "__teamcity_server__"))
        // a second start finds the association and adds none (the model refuses a second one)
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
        assertNotNull(context.getBean("teamcityBadMappingCommand"))
    }
}
