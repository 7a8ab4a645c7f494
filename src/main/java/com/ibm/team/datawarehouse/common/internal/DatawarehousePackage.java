/*
 * Builds the descriptor metamodel once, in the static initializer, by calling the public builders
 * at the bottom of the class. dataType and eClass add classifiers to the new package; attribute
 * and reference add features to a class and return them, so each can be kept in a public constant.
 * All classifiers are created before any feature, because features name their types and a
 * reference may point at a class listed later. The factory, eINSTANCE and the registry entry are
 * set last, so code that reaches the package through DatawarehouseFactory.eINSTANCE gets a
 * finished model.
 */
package com.ibm.team.datawarehouse.common.internal;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.IKeyDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.common.ProviderKind;
import com.ibm.team.datawarehouse.common.internal.impl.DatawarehouseFactoryImpl;

/**
 * The EMF package of the snapshot descriptors, built in code and registered in
 * {@link EPackage.Registry#INSTANCE} under {@link #eNS_URI} when this class is initialized.
 * <p>
 * A snapshot contains its tables; a table contains its fields, its key and its indices. The key's field, an
 * index's fields and a field's reference are plain (non-containment) references.
 */
public final class DatawarehousePackage {

    public static final String eNAME = "datawarehouse"; //$NON-NLS-1$
    /**
     * Both the registry key and the XML namespace that EMF matches when it loads a document, so
     * changing it stops documents saved under the old value from finding this package.
     */
    public static final String eNS_URI = "http://com.ibm.team.datawarehouse/common"; //$NON-NLS-1$
    public static final String eNS_PREFIX = "datawarehouse"; //$NON-NLS-1$

    /**
     * Assigned only at the end of the static block, after the factory is set, since Java allows a
     * static final field to be written exactly once there.
     */
    public static final EPackage eINSTANCE;

    /**
     * Java enums wrapped as plain EDataTypes rather than EEnums, so saving and loading their
     * values goes through the factory's convertToString and createFromString.
     */
    public static final EDataType FIELD_KIND;
    public static final EDataType AGGREGATION_KIND;
    public static final EDataType PROVIDER_KIND;

    /**
     * Each EClass constant is followed by its features, in the order they are added to the class
     * below, which is also their feature order within that class.
     */
    public static final EClass SNAPSHOT_DESCRIPTOR;
    public static final EAttribute SNAPSHOT_DESCRIPTOR__NAME;
    public static final EAttribute SNAPSHOT_DESCRIPTOR__DB_NAME;
    public static final EAttribute SNAPSHOT_DESCRIPTOR__QUALIFIED_DB_NAME;
    public static final EAttribute SNAPSHOT_DESCRIPTOR__VIRTUAL;
    public static final EAttribute SNAPSHOT_DESCRIPTOR__VERSION;
    public static final EReference SNAPSHOT_DESCRIPTOR__TABLE_DESCRIPTORS;

    public static final EClass TABLE_DESCRIPTOR;
    public static final EAttribute TABLE_DESCRIPTOR__NAME;
    public static final EAttribute TABLE_DESCRIPTOR__DB_NAME;
    public static final EAttribute TABLE_DESCRIPTOR__QUALIFIED_DB_NAME;
    public static final EAttribute TABLE_DESCRIPTOR__PROVIDER_KIND;
    public static final EAttribute TABLE_DESCRIPTOR__COMPLEX;
    public static final EReference TABLE_DESCRIPTOR__FIELD_DESCRIPTORS;
    /**
     * Single-valued containment, so a table holds at most one key descriptor and setting a new one
     * replaces the old.
     */
    public static final EReference TABLE_DESCRIPTOR__KEY_DESCRIPTOR;
    public static final EReference TABLE_DESCRIPTOR__INDEX_DESCRIPTORS;

    public static final EClass VIEW_DESCRIPTOR;
    public static final EAttribute VIEW_DESCRIPTOR__SELECT;

    public static final EClass ITEM_DESCRIPTOR;

    public static final EClass DATA_DESCRIPTOR;

    public static final EClass FIELD_DESCRIPTOR;
    public static final EAttribute FIELD_DESCRIPTOR__NAME;
    public static final EAttribute FIELD_DESCRIPTOR__DB_NAME;
    public static final EAttribute FIELD_DESCRIPTOR__QUALIFIED_DB_NAME;
    public static final EAttribute FIELD_DESCRIPTOR__FIELD_KIND;
    public static final EAttribute FIELD_DESCRIPTOR__FLAGS;
    public static final EAttribute FIELD_DESCRIPTOR__SIZE;
    public static final EAttribute FIELD_DESCRIPTOR__FIELD_DB_KIND;
    public static final EAttribute FIELD_DESCRIPTOR__AGGREGATION_KIND;
    /**
     * Non-containment, so a field can point at any table without taking that table from its
     * snapshot.
     */
    public static final EReference FIELD_DESCRIPTOR__REFERENCE;

    public static final EClass KEY_DESCRIPTOR;
    public static final EAttribute KEY_DESCRIPTOR__NAME;
    public static final EAttribute KEY_DESCRIPTOR__DB_NAME;
    public static final EReference KEY_DESCRIPTOR__FIELD_DESCRIPTOR;

    public static final EClass INDEX_DESCRIPTOR;
    public static final EAttribute INDEX_DESCRIPTOR__NAME;
    public static final EAttribute INDEX_DESCRIPTOR__DB_NAME;
    public static final EReference INDEX_DESCRIPTOR__FIELD_DESCRIPTORS;

    static {
        EcoreFactory ecore = EcoreFactory.eINSTANCE;
        EcorePackage types = EcorePackage.eINSTANCE;
        EPackage p = ecore.createEPackage();
        p.setName(eNAME);
        p.setNsURI(eNS_URI);
        p.setNsPrefix(eNS_PREFIX);

        // Data types come first because the provider, field and aggregation kind attributes below
        // use them as their types.
        FIELD_KIND = dataType(p, "FieldKind", FieldKind.class); //$NON-NLS-1$
        AGGREGATION_KIND = dataType(p, "AggregationKind", AggregationKind.class); //$NON-NLS-1$
        PROVIDER_KIND = dataType(p, "ProviderKind", ProviderKind.class); //$NON-NLS-1$

        // All eight classes exist before any feature is added, so a reference can name any class
        // as its type whatever the order of the statements below.
        SNAPSHOT_DESCRIPTOR = eClass(p, "SnapshotDescriptor", ISnapshotDescriptor.class); //$NON-NLS-1$
        TABLE_DESCRIPTOR = eClass(p, "TableDescriptor", ITableDescriptor.class); //$NON-NLS-1$
        VIEW_DESCRIPTOR = eClass(p, "ViewDescriptor", IViewDescriptor.class); //$NON-NLS-1$
        ITEM_DESCRIPTOR = eClass(p, "ItemDescriptor", IItemDescriptor.class); //$NON-NLS-1$
        DATA_DESCRIPTOR = eClass(p, "DataDescriptor", IDataDescriptor.class); //$NON-NLS-1$
        FIELD_DESCRIPTOR = eClass(p, "FieldDescriptor", IFieldDescriptor.class); //$NON-NLS-1$
        KEY_DESCRIPTOR = eClass(p, "KeyDescriptor", IKeyDescriptor.class); //$NON-NLS-1$
        INDEX_DESCRIPTOR = eClass(p, "IndexDescriptor", IIndexDescriptor.class); //$NON-NLS-1$
        // View, item and data descriptors inherit every table feature through these supertypes;
        // only the view adds one of its own (select), and the plain table class has no supertype.
        VIEW_DESCRIPTOR.getESuperTypes().add(TABLE_DESCRIPTOR);
        ITEM_DESCRIPTOR.getESuperTypes().add(TABLE_DESCRIPTOR);
        DATA_DESCRIPTOR.getESuperTypes().add(TABLE_DESCRIPTOR);

        // A null default literal leaves the attribute at its type's Java default: null for
        // strings, false for booleans, 0 for ints and longs.
        SNAPSHOT_DESCRIPTOR__NAME = attribute(SNAPSHOT_DESCRIPTOR, "name", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR__DB_NAME = attribute(SNAPSHOT_DESCRIPTOR, "dbName", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR__QUALIFIED_DB_NAME = attribute(SNAPSHOT_DESCRIPTOR, "qualifiedDbName", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR__VIRTUAL = attribute(SNAPSHOT_DESCRIPTOR, "virtual", types.getEBoolean(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR__VERSION = attribute(SNAPSHOT_DESCRIPTOR, "version", types.getEString(), null); //$NON-NLS-1$
        // Containment list, so adding a table here makes the snapshot its container, and EMF first
        // removes the table from any earlier container.
        SNAPSHOT_DESCRIPTOR__TABLE_DESCRIPTORS = reference(SNAPSHOT_DESCRIPTOR, "tableDescriptors", TABLE_DESCRIPTOR, true, true); //$NON-NLS-1$

        TABLE_DESCRIPTOR__NAME = attribute(TABLE_DESCRIPTOR, "name", types.getEString(), null); //$NON-NLS-1$
        TABLE_DESCRIPTOR__DB_NAME = attribute(TABLE_DESCRIPTOR, "dbName", types.getEString(), null); //$NON-NLS-1$
        TABLE_DESCRIPTOR__QUALIFIED_DB_NAME = attribute(TABLE_DESCRIPTOR, "qualifiedDbName", types.getEString(), null); //$NON-NLS-1$
        TABLE_DESCRIPTOR__PROVIDER_KIND = attribute(TABLE_DESCRIPTOR, "providerKind", PROVIDER_KIND, null); //$NON-NLS-1$
        TABLE_DESCRIPTOR__COMPLEX = attribute(TABLE_DESCRIPTOR, "complex", types.getEBoolean(), null); //$NON-NLS-1$
        TABLE_DESCRIPTOR__FIELD_DESCRIPTORS = reference(TABLE_DESCRIPTOR, "fieldDescriptors", FIELD_DESCRIPTOR, true, true); //$NON-NLS-1$
        TABLE_DESCRIPTOR__KEY_DESCRIPTOR = reference(TABLE_DESCRIPTOR, "keyDescriptor", KEY_DESCRIPTOR, false, true); //$NON-NLS-1$
        TABLE_DESCRIPTOR__INDEX_DESCRIPTORS = reference(TABLE_DESCRIPTOR, "indexDescriptors", INDEX_DESCRIPTOR, true, true); //$NON-NLS-1$

        VIEW_DESCRIPTOR__SELECT = attribute(VIEW_DESCRIPTOR, "select", types.getEString(), null); //$NON-NLS-1$

        FIELD_DESCRIPTOR__NAME = attribute(FIELD_DESCRIPTOR, "name", types.getEString(), null); //$NON-NLS-1$
        FIELD_DESCRIPTOR__DB_NAME = attribute(FIELD_DESCRIPTOR, "dbName", types.getEString(), null); //$NON-NLS-1$
        FIELD_DESCRIPTOR__QUALIFIED_DB_NAME = attribute(FIELD_DESCRIPTOR, "qualifiedDbName", types.getEString(), null); //$NON-NLS-1$
        FIELD_DESCRIPTOR__FIELD_KIND = attribute(FIELD_DESCRIPTOR, "fieldKind", FIELD_KIND, null); //$NON-NLS-1$
        FIELD_DESCRIPTOR__FLAGS = attribute(FIELD_DESCRIPTOR, "flags", types.getEInt(), null); //$NON-NLS-1$
        // The literal "-1" is parsed into the long default, which is what getSize returns for a
        // field whose size was never set.
        FIELD_DESCRIPTOR__SIZE = attribute(FIELD_DESCRIPTOR, "size", types.getELong(), "-1"); //$NON-NLS-1$ //$NON-NLS-2$
        FIELD_DESCRIPTOR__FIELD_DB_KIND = attribute(FIELD_DESCRIPTOR, "fieldDbKind", types.getEString(), null); //$NON-NLS-1$
        // The literal is the constant's name, "NONE"; because the type is AGGREGATION_KIND, the
        // literal is converted by this package's factory, and renaming the constant would break
        // it.
        FIELD_DESCRIPTOR__AGGREGATION_KIND = attribute(FIELD_DESCRIPTOR, "aggregationKind", AGGREGATION_KIND, AggregationKind.NONE.name()); //$NON-NLS-1$
        FIELD_DESCRIPTOR__REFERENCE = reference(FIELD_DESCRIPTOR, "reference", TABLE_DESCRIPTOR, false, false); //$NON-NLS-1$

        KEY_DESCRIPTOR__NAME = attribute(KEY_DESCRIPTOR, "name", types.getEString(), null); //$NON-NLS-1$
        KEY_DESCRIPTOR__DB_NAME = attribute(KEY_DESCRIPTOR, "dbName", types.getEString(), null); //$NON-NLS-1$
        // Non-containment, so the key only points at a field that stays in the table's
        // fieldDescriptors list.
        KEY_DESCRIPTOR__FIELD_DESCRIPTOR = reference(KEY_DESCRIPTOR, "fieldDescriptor", FIELD_DESCRIPTOR, false, false); //$NON-NLS-1$

        INDEX_DESCRIPTOR__NAME = attribute(INDEX_DESCRIPTOR, "name", types.getEString(), null); //$NON-NLS-1$
        INDEX_DESCRIPTOR__DB_NAME = attribute(INDEX_DESCRIPTOR, "dbName", types.getEString(), null); //$NON-NLS-1$
        // Many-valued but non-containment, so listing a field in an index neither copies it nor
        // takes it from its table, and the same field may appear in several indices.
        INDEX_DESCRIPTOR__FIELD_DESCRIPTORS = reference(INDEX_DESCRIPTOR, "fieldDescriptors", FIELD_DESCRIPTOR, true, false); //$NON-NLS-1$

        // Must be set before eINSTANCE is published, because DatawarehouseFactory.eINSTANCE reads
        // the factory through the package.
        p.setEFactoryInstance(new DatawarehouseFactoryImpl());
        eINSTANCE = p;
        // Lets EMF resources find this package when they load XML in its namespace; a later put
        // under the same URI would replace this entry.
        EPackage.Registry.INSTANCE.put(eNS_URI, p);
    }

    /**
     * Never instantiated; the class exists only for its constants and builders.
     */
    private DatawarehousePackage() {
    }

    // Builders of the classifiers and features of a package built in code; the DTO package uses them too.

    public static EDataType dataType(EPackage p, String name, Class<?> instanceClass) {
        EDataType t = EcoreFactory.eINSTANCE.createEDataType();
        t.setName(name);
        t.setInstanceClass(instanceClass);
        p.getEClassifiers().add(t);
        return t;
    }

    /**
     * The instance class set here is the Java type EMF reports for objects of this class.
     */
    public static EClass eClass(EPackage p, String name, Class<?> instanceClass) {
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(name);
        c.setInstanceClass(instanceClass);
        p.getEClassifiers().add(c);
        return c;
    }

    /**
     * defaultValue is a string literal that the type's factory converts into a value when the
     * default is first asked for; null means no literal.
     */
    public static EAttribute attribute(EClass c, String name, EClassifier type, String defaultValue) {
        EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
        a.setName(name);
        a.setEType(type);
        a.setDefaultValueLiteral(defaultValue);
        c.getEStructuralFeatures().add(a);
        return a;
    }

    /**
     * For example, reference(TABLE_DESCRIPTOR, "keyDescriptor", KEY_DESCRIPTOR, false, true)
     * yields a single contained key.
     */
    public static EReference reference(EClass c, String name, EClass type, boolean many, boolean containment) {
        EReference r = EcoreFactory.eINSTANCE.createEReference();
        r.setName(name);
        r.setEType(type);
        // -1 is EMF's unbounded multiplicity; any other call gets an upper bound of 1.
        r.setUpperBound(many ? -1 : 1);
        r.setContainment(containment);
        // Proxy resolution is on only for non-containment references, so plain links such as a
        // field's reference can be resolved across resources, while contained children are held
        // directly.
        r.setResolveProxies(!containment);
        c.getEStructuralFeatures().add(r);
        return r;
    }
}
