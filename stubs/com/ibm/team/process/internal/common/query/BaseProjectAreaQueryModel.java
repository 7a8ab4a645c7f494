// Stand-in for the team server's API: query model of project areas.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.SimpleField;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of project areas.
 */
public class BaseProjectAreaQueryModel extends BaseItemQueryModel {

    protected BaseProjectAreaQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, ItemTypeRegistry.PROJECT_AREA);
        addField("name", ElementType.STRING_LITERAL);
        addField("archived", ElementType.BOOLEAN_LITERAL);
    }

    public SimpleField name() {
        return field("name");
    }

    public SimpleField archived() {
        return field("archived");
    }

    /**
     * The project area query model; ROOT queries project areas.
     */
    public static class ProjectAreaQueryModel extends BaseProjectAreaQueryModel implements IDynamicItemQueryModel {

        public static final ProjectAreaQueryModel ROOT = new ProjectAreaQueryModel(null, null);

        public ProjectAreaQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
