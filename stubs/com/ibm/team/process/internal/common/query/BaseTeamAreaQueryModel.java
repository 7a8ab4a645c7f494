// Stand-in for the team server's API: query model of team areas.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.SimpleField;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of team areas: their own fields, their project area and their members.
 */
public class BaseTeamAreaQueryModel extends BaseItemQueryModel {

    protected BaseTeamAreaQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, ItemTypeRegistry.TEAM_AREA);
        addField("name", ElementType.STRING_LITERAL);
        addField("archived", ElementType.BOOLEAN_LITERAL);
        addReference("projectArea", false, () -> new BaseProjectAreaQueryModel.ProjectAreaQueryModel(this, "projectArea"));
        addReference("contributors", true, () -> new BaseContributorQueryModel.ContributorQueryModel(this, "contributors"));
    }

    public SimpleField name() {
        return field("name");
    }

    public SimpleField archived() {
        return field("archived");
    }

    /**
     * @return the model of the team area's project area
     */
    public BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea() {
        return reference("projectArea");
    }

    /**
     * @return the model of the team area's members (many-valued)
     */
    public BaseContributorQueryModel.ContributorQueryModel contributors() {
        return reference("contributors");
    }

    /**
     * The team area query model; ROOT queries team areas.
     */
    public static class TeamAreaQueryModel extends BaseTeamAreaQueryModel implements IDynamicItemQueryModel {

        public static final TeamAreaQueryModel ROOT = new TeamAreaQueryModel(null, null);

        public TeamAreaQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
