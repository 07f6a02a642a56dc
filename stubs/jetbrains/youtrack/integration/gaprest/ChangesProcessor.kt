// Stand-in of the host (issue tracker): the REST entity of a changes processor, and the resource of
// the processors of a project.
package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.change
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import jetbrains.exodus.entitystore.Entity as StoredEntity
import jetbrains.gap.resource.Entity as GEntity

abstract class ChangesProcessor : XdDatabaseEntity(), Secured {
    abstract override val xdEntity: XdVcsChangeProcessor

    abstract val server: VcsServer<*>?

    var enabled by boolean()

    @get:JsonIgnore
    val progress: Progress
        get() = Progress(entity)

    /** Copies the processing state: whether the processor runs. */
    protected fun updateProgress(that: GEntity) = apply(this, that, ChangesProcessor::enabled)

    /** UPDATE_PROJECT in the processor's project. */
    override fun canAccess() = loggedInUser.hasPermission(Permission.UPDATE_PROJECT, xdEntity.project)

    override fun canUpdate() = canAccess()

    companion object {
        val securityFilter = SecurityFilter { _, value -> value }
    }
}

/** The processing state of a stored processor, as its persistent class keeps it. */
class Progress(private val processor: StoredEntity) {
    fun assertIdle() {
        if (ChangesProcessorImpl.isProcessing(processor)) throw BadRequestException("The processor is processing now")
    }
}

/** Wraps the processors of one plugin as its REST class. */
interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor
}

/**
 * The processors of a project: those of [getChangesProcessors] whose project it is, wrapped by the
 * plugins' [ChangesProcessorAware] beans. Reading needs canAccess, changing canUpdate, creating
 * UPDATE_PROJECT in the project; changes are flushed, and a failed one reverts the session and rethrows.
 */
abstract class ProjectChangesProcessorsResource {
    @Autowired(required = false)
    var changesProcessorAwares: List<ChangesProcessorAware> = emptyList()

    abstract fun getChangesProcessors(): XdQuery<XdVcsChangeProcessor>

    private fun wrap(processor: XdVcsChangeProcessor) = changesProcessorAwares.firstOrNull()?.wrap(processor)
            ?: throw IllegalStateException("No ChangesProcessorAware bean")

    private fun find(project: XdProject, id: String) =
            getChangesProcessors().asSequence().firstOrNull { it.project == project && it.entity.toIdString() == id }?.let(::wrap)
                    ?: throw NotFoundException("No processor $id in ${project.shortName}")

    fun getAll(project: XdProject): List<ChangesProcessor> =
            getChangesProcessors().asSequence().filter { it.project == project }.map(::wrap).filter { it.canAccess() }.toList()

    /**
     * Makes the processor through the static `constructor()` of the server's
     * `changesProcessorMpsClass()`, in the project and for the server (stored, or named by its id),
     * then copies the body.
     */
    fun create(project: XdProject, body: ChangesProcessor, server: VcsServer<*>? = body.server): ChangesProcessor =
            transientEntityStore.change {
                assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT, project))
                val s = server?.find() ?: throw BadRequestException("No server")
                val impl = (s.javaClass.getMethod("changesProcessorMpsClass").invoke(s) as KClass<*>).java
                val entity = impl.getMethod("constructor").invoke(null) as StoredEntity
                DirectedAssociationSemantics.setToOne(entity, "project", project.entity)
                DirectedAssociationSemantics.setToOne(entity, "server", s.entity)
                XodusDatabase.wrap(s.changesProcessorClass().java, entity).also { it.updateFrom(body) }
            }

    fun update(project: XdProject, id: String, body: ChangesProcessor): ChangesProcessor = transientEntityStore.change {
        find(project, id).also { assertAccess(it.canUpdate()); it.updateFrom(body) }
    }

    fun delete(project: XdProject, id: String) = transientEntityStore.change {
        find(project, id).also { assertAccess(it.canUpdate()) }.delete()
    }
}
