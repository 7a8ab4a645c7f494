// Stand-in for the team server's API: query model of iterations.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of iterations: their own fields, their development line and their parent iteration.
 */
public class BaseIterationQueryModel extends BaseItemQueryModel {

    protected BaseIterationQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, ItemTypeRegistry.ITERATION);
        addField("id", ElementType.STRING_LITERAL);
        addField("name", ElementType.STRING_LITERAL);
        addField("archived", ElementType.BOOLEAN_LITERAL);
        addField("hasDeliverable", ElementType.BOOLEAN_LITERAL);
        addDateTimeField("startDate");
        addDateTimeField("endDate");
        addReference("developmentLine", false, () -> new BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel(this, "developmentLine"));
        addReference("parent", false, () -> new IterationQueryModel(this, "parent"));
    }

    /**
     * The iteration query model; ROOT queries iterations.
     */
    public static class IterationQueryModel extends BaseIterationQueryModel implements IDynamicItemQueryModel {

        public static final IterationQueryModel ROOT = new IterationQueryModel(null, null);

        public IterationQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
