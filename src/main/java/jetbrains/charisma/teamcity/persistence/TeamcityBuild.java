/*
 * Wraps a build entity and stores TeamCity details on it: the server as a to-one association, and
 * the build type id and name, the build id and the branch as string properties under the reserved
 * names below. The wrapper keeps no state besides the entity, so every read and write goes
 * straight to the entity. registerAssociation adds the Build-to-TeamcityServer association to the
 * model metadata, and getServer and setServer use that association.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class TeamcityBuild {
    public static final String TEAMCITY_BUILD_NUMBER = "${build}";
    private static final String TEAMCITY_SERVER = "__teamcity_server__";
    private static final String TEAMCITY_BUILD_ID = "__teamcity_buildid__";
    private static final String TEAMCITY_BRANCH_NAME = "__teamcity_branch_name__";
    private static final String TEAMCITY_BUILD_TYPE_ID = "__teamcity_buildtype_id__";
    private static final String TEAMCITY_BUILD_TYPE_NAME = "__teamcity_buildtype_name__";
    private Entity build;

    /**
     * Private; callers obtain wrappers through get.
     */
    private TeamcityBuild(final Entity build) {
        this.build = build;
    }

    public Entity getServer() {
        // The associated entity is cast to the TeamcityServer type before it is returned.
        return DnqUtils.cast(AssociationSemantics.<Entity>getToOne(build, TEAMCITY_SERVER), "TeamcityServer");
    }

    public void setServer(final Entity server) {
        DirectedAssociationSemantics.setToOne(build, TEAMCITY_SERVER, server);
    }

    /**
     * The string getters pass null as the default, so a property that was never set reads as null.
     */
    public String getBuildTypeId() {
        return PrimitiveAssociationSemantics.get(build, TEAMCITY_BUILD_TYPE_ID, String.class, null);
    }

    public void setBuildTypeId(String id) {
        PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_TYPE_ID, id);
    }

    public String getBuildTypeName() {
        return PrimitiveAssociationSemantics.get(build, TEAMCITY_BUILD_TYPE_NAME, String.class, null);
    }

    public void setBuildTypeName(String name) {
        PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_TYPE_NAME, name);
    }

    public String getBuildId() {
        return PrimitiveAssociationSemantics.get(build, TEAMCITY_BUILD_ID, String.class, null);
    }

    public void setBuildId(String id) {
        PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_ID, id);
    }

    public String getBranch() {
        return PrimitiveAssociationSemantics.get(build, TEAMCITY_BRANCH_NAME, String.class, null);
    }

    public void setBranch(String branch) {
        PrimitiveAssociationSemantics.set(build, TEAMCITY_BRANCH_NAME, branch);
    }

    @NotNull
    public static TeamcityBuild get(final Entity build) {
        return new TeamcityBuild(build);
    }

    /**
     * Adds the association only when the metadata lacks it, so repeated calls add nothing: a
     * directed link from Build to TeamcityServer, with at most one server per build.
     */
    static void registerAssociation() {
        if (!((ModelMetaDataImpl) ServiceLocator.getBean("modelMetaData")).hasAssociation("Build", "TeamcityServer", TEAMCITY_SERVER)) {
            ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Build", "TeamcityServer", AssociationType.Directed, TEAMCITY_SERVER, AssociationEndCardinality._0_1, false, true, false, true, null, null, false, false, false, false);
        }
    }
}
