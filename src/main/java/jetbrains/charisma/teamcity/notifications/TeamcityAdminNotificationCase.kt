/*
 * Registers a Spring bean for a notification case about TeamCity mapping commands. It supplies a
 * localized header, picks a template file for each delivery component type, and fills notification
 * data with test values. extendWithTestData parses a fixed command string against the given issue
 * and pairs it with the first stored change processor. The four keys it sets are the same names
 * that availableVariables reports.
 */
package jetbrains.charisma.teamcity.notifications

import jetbrains.charisma.persistent.commandService
import jetbrains.charisma.teamcity.persistence.TeamcityBadCommandDTO
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("teamcityBadMappingCommand")
class TeamcityAdminNotificationCase() :
        AbstractNotificationCase("teamcityBadMappingCommand", "TeamcityAdminNotificationCase.title", "TeamcityAdminNotificationCase.description") {

    /**
     * Looked up from ServiceLocator by bean name on every read rather than cached, and cast to a
     * nullable group.
     */
    override val parent: NotificationGroup?
        get() {
            return ServiceLocator.getBean("miscellaneousGroup") as NotificationGroup?
        }

    /**
     * The header object is created once per instance, but getValue localizes the message again on
     * each call.
     */
    override val header: NotificationHeader by lazy {
        object : NotificationHeader {
            override fun getValue(): String {
                return localizer.localizedMsg("TeamcityAdminNotificationCase.Mapping_command")
            }

            override fun getAlias(): String {
                return "TC_ADM"
            }
        }
    }

    /**
     * This is a when expression over the enum with no else branch, so adding a constant to
     * NotificationComponentType stops this from compiling until a branch is added here.
     */
    override fun getTemplateId(type: NotificationComponentType): String {
        return when (type) {
            NotificationComponentType.EMAIL_SUBJECT -> "teamcity_bad_command_subject.ftl"
            NotificationComponentType.EMAIL_BODY -> "teamcity_bad_command_email.ftl"
            NotificationComponentType.JABBER_BODY -> "teamcity_bad_command_jabber.ftl"
        }
    }

    override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        // Parsing happens before the processor lookup, so it still runs in the case that then
        // throws.
        val commandList = commandService.parse("test wrong command", issue.entity)

        // Takes whichever processor all() yields first. When there are none, the elvis operator
        // throws IllegalArgumentException instead of returning with partial data.
        XdTeamcityChangeProcessor.all().firstOrNull()?.let {
            data.set("issue", ctxIssue)
            data.set("to", to)
            data.set("commandList", commandList)
            data.set("mapping", TeamcityBadCommandDTO(it.entity))
        } ?: throw IllegalArgumentException("There is no teamcity integration set up")
    }

    /**
     * These names must stay in step with the data.set keys in extendWithTestData.
     */
    override val availableVariables: Set<String>
        get() {
            return setOf("issue", "to", "commandList", "mapping")
        }
}
