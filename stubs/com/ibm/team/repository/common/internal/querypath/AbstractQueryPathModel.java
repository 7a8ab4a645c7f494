// Stand-in for the team server's API: base of the query models.
package com.ibm.team.repository.common.internal.querypath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;

/**
 * A query model: named fields and named references to other models. A model reached through a
 * reference knows its parent and the reference name, so a field knows its whole path from the root.
 * Subclasses declare their fields and references in their constructor.
 */
public abstract class AbstractQueryPathModel implements IDynamicQueryModel {

    private static final class Reference {
        final boolean many;
        final Supplier<? extends AbstractQueryPathModel> factory;
        AbstractQueryPathModel model;

        Reference(boolean many, Supplier<? extends AbstractQueryPathModel> factory) {
            this.many = many;
            this.factory = factory;
        }
    }

    private final AbstractQueryPathModel parent;

    private final String referenceName;

    private final IItemType itemType;

    private final Map<String, AbstractQueryModelField> fields = new LinkedHashMap<String, AbstractQueryModelField>();

    private final Map<String, Reference> references = new LinkedHashMap<String, Reference>();

    /**
     * @param parent the model this one is reached from, or null for a root
     * @param referenceName the name of the reference in the parent, or null for a root
     * @param itemType the item type of this model, or null for a helper model
     */
    protected AbstractQueryPathModel(AbstractQueryPathModel parent, String referenceName, IItemType itemType) {
        this.parent = parent;
        this.referenceName = referenceName;
        this.itemType = itemType;
    }

    protected final SimpleField addField(String name, ElementType type) {
        SimpleField field = new SimpleField(this, name, type);
        fields.put(name, field);
        return field;
    }

    protected final DateTimeField addDateTimeField(String name) {
        DateTimeField field = new DateTimeField(this, name);
        fields.put(name, field);
        return field;
    }

    /**
     * Declares a reference; the target model is created on first use.
     */
    protected final void addReference(String name, boolean many, Supplier<? extends AbstractQueryPathModel> factory) {
        references.put(name, new Reference(many, factory));
    }

    /**
     * @return the declared field of that name (for the typed accessors of subclasses)
     */
    protected final <F extends AbstractQueryModelField> F field(String name) {
        @SuppressWarnings("unchecked")
        F field = (F) fields.get(name);
        return field;
    }

    /**
     * @return the model of the declared reference of that name (for the typed accessors of subclasses)
     */
    protected final synchronized <M extends AbstractQueryPathModel> M reference(String name) {
        Reference reference = references.get(name);
        if (reference == null) {
            return null;
        }
        if (reference.model == null) {
            reference.model = reference.factory.get();
        }
        @SuppressWarnings("unchecked")
        M model = (M) reference.model;
        return model;
    }

    public AbstractQueryPathModel getParent() {
        return parent;
    }

    public String getReferenceName() {
        return referenceName;
    }

    /**
     * @return the reference names from the root to this model, joined with '.' ("" for a root)
     */
    public String getPath() {
        if (parent == null) {
            return "";
        }
        String parentPath = parent.getPath();
        return parentPath.length() == 0 ? referenceName : parentPath + '.' + referenceName;
    }

    /**
     * @return true if the named reference is many-valued
     */
    public boolean isManyReference(String name) {
        Reference reference = references.get(name);
        return reference != null && reference.many;
    }

    public List<String> getAllFields() {
        return new ArrayList<String>(fields.keySet());
    }

    public IField getField(String name) {
        return fields.get(name);
    }

    public List<String> getAllReferences() {
        return new ArrayList<String>(references.keySet());
    }

    public IDynamicQueryModel getReference(String name) {
        return reference(name);
    }

    public IItemType getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getPath() + "]";
    }
}
