/*
 * Serves the non-archived TeamCity projects from TeamcityRestDatabase as a JSON sequence. The
 * element resource for each project is that project wrapped in a ReadOnlyEntity.
 */
package jetbrains.charisma.teamcity.gaprest

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

import kotlin.sequences.Sequence

@Produces(MediaType.APPLICATION_JSON)
class TeamcityProjectSequenceResource(val database: TeamcityRestDatabase) : SequenceGetter<TeamcityProject> {
    override fun getAll(): Sequence<TeamcityProject> = database.all()

    override fun getElementResource(element: TeamcityProject): Any = ReadOnlyEntity(element)
}
