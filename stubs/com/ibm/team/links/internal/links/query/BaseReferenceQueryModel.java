// Stand-in for the team server's API: query model of a link end.
package com.ibm.team.links.internal.links.query;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.SimpleField;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;

/**
 * Query model of one end of a link (a helper, not an item): the referenced item or a URI.
 */
public class BaseReferenceQueryModel extends AbstractQueryPathModel {

    /** Name of the internal id field of helper models (RepositoryPackage Helper.internalId). */
    public static final String INTERNAL_ID = "internalId";

    protected BaseReferenceQueryModel(AbstractQueryPathModel parent, String referenceName) {
        super(parent, referenceName, null);
        addField(INTERNAL_ID, ElementType.UUID_LITERAL);
        addField("uri", ElementType.STRING_LITERAL);
        addReference("referencedItem", false, () -> new BaseItemQueryModel.ItemQueryModel(this, "referencedItem"));
    }

    /**
     * @return the URI of the end, when it is not an item
     */
    public SimpleField uri() {
        return field("uri");
    }

    /**
     * @return the model of the referenced item
     */
    public BaseItemQueryModel.ItemQueryModel referencedItem() {
        return reference("referencedItem");
    }

    /**
     * The reference query model.
     */
    public static class ReferenceQueryModel extends BaseReferenceQueryModel {

        public ReferenceQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName);
        }
    }
}
