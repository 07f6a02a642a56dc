/*
 * Orders changes by their date, fetching each change through the REST client on every comparison.
 * The marker change is matched by identity, not equality, and takes the required date instead of a
 * fetched one, so real changes can be compared against that date.
 */
package jetbrains.charisma.teamcity.persistence;

import java.util.Comparator;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.youtrack.integration.vcs.VcsUtils;

public class ChangeRefsComparator implements Comparator<Change> {
    private TeamcityRest rest;
    private Change fake;
    private Long required;

    public ChangeRefsComparator(TeamcityRest rest, Change fake, Long required) {
        this.rest = rest;
        this.fake = fake;
        this.required = required;
    }

    @Override
    public int compare(Change o1, Change o2) {
        Long date0;
        Long date1;
        // the fake change is not fetched from the server, it stands for the required date
        if (o1 == fake) {
            date0 = required;
            date1 = VcsUtils.toDatetime(rest.getChange(o2).date);
        } else if (o2 == fake) {
            date1 = required;
            date0 = VcsUtils.toDatetime(rest.getChange(o1).date);
        } else {
            date0 = VcsUtils.toDatetime(rest.getChange(o1).date);
            date1 = VcsUtils.toDatetime(rest.getChange(o2).date);
        }

        // Equal dates return 0, so a change dated exactly at the required date compares equal to
        // the marker.
        return Long.compare(date0, date1);
    }
}
