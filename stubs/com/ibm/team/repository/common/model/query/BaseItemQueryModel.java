// Stand-in for the team server's API: query model of any item.
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.SimpleField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * Query model of an item: the fields every item has.
 */
public class BaseItemQueryModel extends AbstractQueryPathModel {

    protected BaseItemQueryModel(AbstractQueryPathModel parent, String referenceName, IItemType itemType) {
        super(parent, referenceName, itemType);
        addField(IItem.ITEM_ID_PROPERTY, ElementType.UUID_LITERAL);
        addDateTimeField("modified");
    }

    public SimpleField itemId() {
        return field(IItem.ITEM_ID_PROPERTY);
    }

    public DateTimeField modified() {
        return field("modified");
    }

    /**
     * Query model of an item of any type.
     */
    public static class ItemQueryModel extends BaseItemQueryModel implements IDynamicItemQueryModel {

        public ItemQueryModel(AbstractQueryPathModel parent, String referenceName) {
            super(parent, referenceName, null);
        }
    }
}
