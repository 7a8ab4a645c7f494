// Stand-in for the team server's API: query model of links.
package com.ibm.team.links.internal.links.query;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.SimpleField;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of links: the link type name and its two ends.
 */
public class BaseAuditableLinkQueryModel extends BaseItemQueryModel {

    protected BaseAuditableLinkQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, ItemTypeRegistry.LINK);
        addField("name", ElementType.STRING_LITERAL);
        addReference("sourceRef", false, () -> new BaseReferenceQueryModel.ReferenceQueryModel(this, "sourceRef"));
        addReference("targetRef", false, () -> new BaseReferenceQueryModel.ReferenceQueryModel(this, "targetRef"));
    }

    /**
     * @return the link type id
     */
    public SimpleField name() {
        return field("name");
    }

    public BaseReferenceQueryModel.ReferenceQueryModel sourceRef() {
        return reference("sourceRef");
    }

    public BaseReferenceQueryModel.ReferenceQueryModel targetRef() {
        return reference("targetRef");
    }

    /**
     * The link query model; ROOT queries links.
     */
    public static class AuditableLinkQueryModel extends BaseAuditableLinkQueryModel implements IDynamicItemQueryModel {

        public static final AuditableLinkQueryModel ROOT = new AuditableLinkQueryModel(null, null);

        public AuditableLinkQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
