// Stand-in for the team server's API: query model of development lines.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of development lines: their own fields and their project area.
 */
public class BaseDevelopmentLineQueryModel extends BaseItemQueryModel {

    protected BaseDevelopmentLineQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, ItemTypeRegistry.DEVELOPMENT_LINE);
        addField("id", ElementType.STRING_LITERAL);
        addField("name", ElementType.STRING_LITERAL);
        addField("archived", ElementType.BOOLEAN_LITERAL);
        addDateTimeField("startDate");
        addDateTimeField("endDate");
        addReference("projectArea", false, () -> new BaseProjectAreaQueryModel.ProjectAreaQueryModel(this, "projectArea"));
    }

    /**
     * The development line query model; ROOT queries development lines.
     */
    public static class DevelopmentLineQueryModel extends BaseDevelopmentLineQueryModel implements IDynamicItemQueryModel {

        public static final DevelopmentLineQueryModel ROOT = new DevelopmentLineQueryModel(null, null);

        public DevelopmentLineQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
