/*
 * Sets the changes-processing option of every stored TeamCity change processor to
 * attach-and-apply-commands as a one-time migration. Records are processed in batches of 1000, and
 * the refactoring is marked applied only after the whole loop finishes.
 */
package jetbrains.charisma.teamcity.refactoring

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches

class RefactoringIntroduceChangesProcessingOption : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        // The %d in the message template receives a migrated-record count.
        processInBatches(XdTeamcityChangeProcessor.all(), "Migrated %d XdTeamcityChangeProcessor", 1000) { changeProcessor ->
            changeProcessor.changesProcessingOption = XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS
        }
        markApplied()
    }
}
