/*
 * Declares the plugin's Spring beans. The five persistent-class beans name run as their init
 * method, so Spring calls run() on each one right after constructing it. teamcityUser is ordered
 * after teamcityUserImpl by @DependsOn, and then either reads the stored user or creates one
 * inside a transaction. Every other bean is a plain new instance. Its bean name is its method
 * name, which is how the tests fetch the two EventMarker beans.
 */
package jetbrains.charisma.teamcity;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.teamcity.action.ActionGroupImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityChangesProcessingOptionImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityLifecycleLisneter;
import jetbrains.charisma.teamcity.persistence.TeamcityNotificationFilter;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityUserImpl;
import jetbrains.charisma.teamcity.refactoring.RefactoringIntroduceChangesProcessingOption;
import jetbrains.charisma.teamcity.rest.Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter;
import jetbrains.charisma.teamcity.rest.Jetbrains_buildServer_server_rest_data_ProjectConverter;
import jetbrains.charisma.teamcity.rest.ServerUnderTesting;
import jetbrains.charisma.teamcity.ui.TeamcityBuildDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * The plugin's configuration, loaded by the host: the persistent classes (each registers itself
 * through run()), the plugin's own beans, and the hooks handed to the host. The annotated Kotlin
 * classes are found by the scan.
 */
@Configuration
@ComponentScan("jetbrains.charisma.teamcity")
public class TeamcityPluginConfiguration {
  /**
   * initMethod names a no-argument method that Spring invokes after construction, before the bean
   * is injected anywhere. Context startup fails if that method is missing.
   */
  @Bean(initMethod = "run")
  public ActionGroupImpl actionGroupImpl() {
    return new ActionGroupImpl();
  }

  @Bean(initMethod = "run")
  public TeamcityServerImpl teamcityServerImpl() {
    return new TeamcityServerImpl();
  }

  @Bean(initMethod = "run")
  public TeamcityBuildConfMappingImpl teamcityBuildConfMappingImpl() {
    return new TeamcityBuildConfMappingImpl();
  }

  @Bean(initMethod = "run")
  public TeamcityChangesProcessingOptionImpl teamcityChangesProcessingOptionImpl() {
    return new TeamcityChangesProcessingOptionImpl();
  }

  @Bean(initMethod = "run")
  public TeamcityUserImpl teamcityUserImpl() {
    return new TeamcityUserImpl();
  }

  @Bean
  public ServerUnderTesting serverUnderTesting() {
    return new ServerUnderTesting();
  }

  /**
   * The system user the plugin acts as: the stored one, made on the first start.
   */
  @Bean
  @DependsOn("teamcityUserImpl")
  public Entity teamcityUser() {
    // The query and the fallback construction run inside the same transactional block, and the
    // block's result becomes the bean.
    return DnqUtils.getTransientStore().transactional(session -> {
      // This is the first TeamcityUser of all those stored. The null check on the next line
      // handles an empty store.
      Entity user = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityUser"));
      return user != null ? user : TeamcityUserImpl.constructor();
    });
  }

  /**
   * The two markers are separate instances. BuildsProcessingTest fetches them as
   * teamcityChangeEventMarker and teamcityTaxidermyEventMarker and compares their ids with those
   * recorded on issue flushes, so renaming these methods breaks those lookups.
   */
  @Bean
  public EventMarker teamcityChangeEventMarker() {
    return new EventMarker();
  }

  @Bean
  public EventMarker teamcityTaxidermyEventMarker() {
    return new EventMarker();
  }

  @Bean
  public TeamcityLifecycleLisneter teamcityLifecycleLisneter() {
    return new TeamcityLifecycleLisneter();
  }

  @Bean
  public RefactoringIntroduceChangesProcessingOption refactoringIntroduceChangesProcessingOption() {
    return new RefactoringIntroduceChangesProcessingOption();
  }

  @Bean
  public TeamcityNotificationFilter teamcityNotificationFilter() {
    return new TeamcityNotificationFilter();
  }

  @Bean
  public TeamcityBuildDecorator teamcityBuildDecorator() {
    return new TeamcityBuildDecorator();
  }

  /**
   * The bean names come from these method names, not from the long converter class names.
   */
  @Bean
  public Jetbrains_buildServer_server_rest_data_ProjectConverter projectConverter() {
    return new Jetbrains_buildServer_server_rest_data_ProjectConverter();
  }

  @Bean
  public Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter buildTypeRefConverter() {
    return new Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter();
  }
}
