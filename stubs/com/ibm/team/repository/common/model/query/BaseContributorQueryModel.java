// Stand-in for the team server's API: query model of contributors.
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.SimpleField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of contributors.
 */
public class BaseContributorQueryModel extends BaseItemQueryModel {

    protected BaseContributorQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, ItemTypeRegistry.CONTRIBUTOR);
        addField(IContributor.USERID_PROPERTY, ElementType.STRING_LITERAL);
        addField(IContributor.NAME_PROPERTY, ElementType.STRING_LITERAL);
        addField("emailAddress", ElementType.STRING_LITERAL);
        addField("archived", ElementType.BOOLEAN_LITERAL);
    }

    public SimpleField userId() {
        return field(IContributor.USERID_PROPERTY);
    }

    public SimpleField name() {
        return field(IContributor.NAME_PROPERTY);
    }

    public SimpleField archived() {
        return field("archived");
    }

    /**
     * The contributor query model; ROOT queries contributors.
     */
    public static class ContributorQueryModel extends BaseContributorQueryModel implements IDynamicItemQueryModel {

        public static final ContributorQueryModel ROOT = new ContributorQueryModel(null, null);

        public ContributorQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
