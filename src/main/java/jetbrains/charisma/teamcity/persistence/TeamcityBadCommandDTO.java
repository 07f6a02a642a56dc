/*
 * Gathers what is needed to report a bad command for a processor entity. The server url and
 * project are read once, in the constructor. The default-branch command and the TeamCity project
 * name are read from the entity on each call, so they reflect later edits.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

public class TeamcityBadCommandDTO {
    private String serverUrl;
    private Entity project;
    private Entity processor;

    public TeamcityBadCommandDTO(Entity processor) {
        serverUrl = PrimitiveAssociationSemantics.get(
                AssociationSemantics.<Entity>getToOne(processor, "server"),
                "url", String.class, null);
        project = AssociationSemantics.<Entity>getToOne(processor, "project");
        this.processor = processor;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Entity getProject() {
        return project;
    }

    public String getCommand() {
        // Goes through the default-branch action group, so the command of the feature-branch group
        // is never returned here.
        return PrimitiveAssociationSemantics.get(
                AssociationSemantics.<Entity>getToOne(processor, "defaultBranchActions"),
                "command", String.class, null);
    }

    public String getIntegrationName() {
        return PrimitiveAssociationSemantics.get(processor, "teamcityProjectName", String.class, null);
    }
}
