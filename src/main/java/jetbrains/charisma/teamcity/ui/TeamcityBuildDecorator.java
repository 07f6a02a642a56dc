/*
 * Renders a TeamCity build entity as an HTML link. decorate wraps the entity and returns nothing
 * if its server is disabled. Otherwise it picks a localized tooltip based on whether the build
 * type name is known, then emits an anchor with that tooltip and the server's build URL through
 * ContentBuilder.
 */
package jetbrains.charisma.teamcity.ui;

import jetbrains.charisma.customfields.complex.build.BuildDecorator;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityBuildDecorator extends BuildDecorator {
  public String decorate(Entity buildEntity) {
    TeamcityBuild b = TeamcityBuild.get(buildEntity);
    TeamcityServerImpl server = (TeamcityServerImpl) DnqUtils.getPersistentClassInstance(b.getServer(), "TeamcityServer");
    // A disabled server yields an empty string, so no link is rendered at all.
    if (!server.isEnabled(b.getServer())) {
      return "";
    }
    final String buildTypeName = b.getBuildTypeName();
    final String message;
    // With a name such as "Nightly", the name fills placeholder {0}; otherwise the generic message
    // with no arguments is used.
    if (buildTypeName != null) {
      message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildDecorator.Open_TeamCity_configuration_{0}", new Object[]{buildTypeName});
    } else {
      message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildDecorator.Open_TeamCity", new Object[0]);
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext bc) {
        bc.appendIndent();
        bc.append("<a");
        bc.append(" title=\"");
        // Title and href are HTML-escaped because they sit inside double-quoted attributes.
        bc.append(HtmlStringUtil.html(message));
        bc.append("\"");
        bc.append(" class=\"buildDecorator\"");
        bc.append(" href=\"");
        // getBuildId is parsed as a long, so a non-numeric id throws NumberFormatException here
        // while the link is being rendered.
        bc.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(b.getServer(), "TeamcityServer")).getBuildHref(Long.parseLong(b.getBuildId()), b.getServer())));
        bc.append("\">");
        bc.appendNewLine();
        bc.increaseIndent();
        bc.appendIndent();
        // The anchor holds only a non-breaking space, so it has no text of its own and its title
        // supplies the tooltip.
        bc.append("&nbsp;");
        bc.appendNewLine();
        bc.decreaseIndent();
        bc.appendIndent();
        bc.append("</a>");
        bc.appendNewLine();
      }
    }, false);
  }
}
