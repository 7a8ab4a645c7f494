package com.ibm.team.datawarehouse.service;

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
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Factory for creating table descriptors used in data warehouse.
 */
public abstract class AbstractTableDescriptorFactory {

    /**
     * Guards init and recreateTableDescriptors, so table descriptors are built by one thread at a
     * time and init does its setup only once.
     */
    private final Object lock = new Object();
    private boolean inited = false;
    private IMetaDataService metaDataService = null;
    private ISnapshotDescriptor snapshotDescriptor = null;
    private IInternalDataWarehouseService.ProviderType providerType = null;
    private GenerationContext context = null;
    private Schema schema = null;
    private TableCreationHelper helper = null;

    /**
     * Initializes this factory for the specified snapshot and provider type.
     *
     * @param metaDataService the meta-data service
     * @param snapshotDescriptor the snapshot descriptor
     * @param providerType the provider type.
     * @throws TeamRepositoryException if an error occurs
     */
    public void init(IMetaDataService metaDataService, ISnapshotDescriptor snapshotDescriptor, IInternalDataWarehouseService.ProviderType providerType) throws TeamRepositoryException {
        synchronized (lock) {
            if (inited) {
                return;
            }
            // Set before the steps below, so a second init call returns at once even if one of
            // those steps threw. Arguments passed to later init calls are ignored.
            inited = true;
            this.metaDataService = metaDataService;
            this.snapshotDescriptor = snapshotDescriptor;
            this.providerType = providerType;
            // Order matters here. The context yields the schema, and the schema and context feed
            // the helper. createTableDescriptors needs all three, plus the snapshot names set just
            // before it.
            this.context = metaDataService.getGenerationContext(snapshotDescriptor.getName(), null);
            this.schema = context.createSchema();
            this.helper = new TableCreationHelper(context);
            snapshotDescriptor.setDbName(schema.getDbName());
            snapshotDescriptor.setQualifiedDbName(schema.getDbPath());
            snapshotDescriptor.setVirtual(schema.isVirtual());
            createTableDescriptors();
        }
    }

    /**
     * Re-creates the set of table descriptors if this factory has been initialized.
     *
     * @throws TeamRepositoryException if an error occurs
     */
    public void recreateTableDescriptors() throws TeamRepositoryException {
        synchronized (lock) {
            // Does nothing before init, because the schema, helper and context used by the create
            // methods only exist once init has run.
            if (!inited) {
                return;
            }
            createTableDescriptors();
        }
    }

    /**
     * Subclasses are expected to create and store {@link ITableDescriptor}s using
     * {@link #createTableDescriptor(String, IFieldDescriptor[], IFieldDescriptor)},
     * {@link #createViewDescriptor(String, IFieldDescriptor[], IFieldDescriptor)}, or one of the other
     * <code>createXXXDescriptor</code> methods.
     *
     * @throws TeamRepositoryException if an error occurs
     */
    protected abstract void createTableDescriptors() throws TeamRepositoryException;

    /**
     * Convenience method for getting a table descriptor for the specified snapshot and table.
     *
     * @param snapshotName the snapshot name
     * @param tableName the table name
     * @return the table descriptor
     * @throws TeamRepositoryException if an error occurs
     */
    protected ITableDescriptor getTableDescriptor(String snapshotName, String tableName) throws TeamRepositoryException {
        // Looks the snapshot up under this factory's provider type, so a snapshot of the same name
        // under another provider type is not found here.
        ISnapshotDescriptor snapshotDescriptor = metaDataService.getSnapshotDescriptor(providerType, snapshotName);
        if (snapshotDescriptor == null) {
            // An unknown snapshot name fails here instead of returning null. The message is
            // followed by a space and the name.
            throw new TeamRepositoryException(Messages.getString("AbstractTableDescriptorFactory.0") + ' ' + snapshotName); //$NON-NLS-1$
        }
        return snapshotDescriptor.getTableDescriptor(tableName);
    }

    /**
     * Creates a {@link ITableDescriptor} with the specified name.
     *
     * @param name the name of the table.
     * @param fields the fields of the table.
     * @param keyField the {@link IFieldDescriptor} used as the primary key for the table.
     * @return a newly created {@link ITableDescriptor}.
     * @throws TeamRepositoryException if an error occurs
     */
    protected ITableDescriptor createTableDescriptor(String name, IFieldDescriptor[] fields, IFieldDescriptor keyField) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        if (keyField == null) {
            throw new IllegalArgumentException();
        }
        // Keyed tables backed by a local table always get a primary key, plus one index per
        // queryable field.
        ITableDescriptor tableDescriptor = DatawarehouseFactory.eINSTANCE.createTableDescriptor();
        setupTableDescriptor(name, fields, keyField, null, tableDescriptor, true);
        return tableDescriptor;
    }

    /**
     * Creates a {@link ITableDescriptor} with the specified name.
     *
     * @param name the name of the table.
     * @param fields the fields of the table.
     * @param keyField the {@link IFieldDescriptor} used as the primary key for the table.
     * @param indices the array {@link IIndexDescriptor}s used to index the table.
     * @return a newly created {@link ITableDescriptor}.
     * @throws TeamRepositoryException if an error occurs
     */
    protected ITableDescriptor createTableDescriptor(String name, IFieldDescriptor[] fields, IFieldDescriptor keyField, IIndexDescriptor[] indices) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        if (keyField == null) {
            throw new IllegalArgumentException();
        }
        ITableDescriptor tableDescriptor = DatawarehouseFactory.eINSTANCE.createTableDescriptor();
        setupTableDescriptor(name, fields, keyField, indices, tableDescriptor, true);
        return tableDescriptor;
    }

    /**
     * Creates a {@link ITableDescriptor} with the specified name for an existing database table.
     *
     * @param name the name of the table.
     * @param dbName the database name of the table.
     * @param qualifiedDbName the qualified database name of the table.
     * @param fields the fields of the table.
     * @param keyField the {@link IFieldDescriptor} used as the primary key for the table.
     * @return a newly created {@link ITableDescriptor}.
     * @throws TeamRepositoryException if an error occurs
     */
    protected ITableDescriptor createTableDescriptor(String name, String dbName, String qualifiedDbName, IFieldDescriptor[] fields, IFieldDescriptor keyField) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (dbName == null) {
            throw new IllegalArgumentException();
        }
        if (qualifiedDbName == null) {
            throw new IllegalArgumentException();
        }
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        ITableDescriptor tableDescriptor = DatawarehouseFactory.eINSTANCE.createTableDescriptor();
        // Describes an existing database table. No table or columns are created, keyField may be
        // null, and the db names already set on the fields are used.
        setupTableDescriptor(name, dbName, qualifiedDbName, fields, keyField, tableDescriptor);
        return tableDescriptor;
    }

    /**
     * Creates a {@link IViewDescriptor} with the specified name.
     *
     * @param name the name of the view.
     * @return a newly created {@link IViewDescriptor}.
     * @throws TeamRepositoryException if an error occurs
     */
    protected IViewDescriptor createViewDescriptor(String name, IFieldDescriptor[] fields, IFieldDescriptor keyField) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        // keyField may be null. A view never gets a primary key or indices, but a non-null key
        // field is still recorded on the descriptor when the view is local.
        IViewDescriptor viewDescriptor = DatawarehouseFactory.eINSTANCE.createViewDescriptor();
        setupTableDescriptor(name, fields, keyField, null, viewDescriptor, false);
        return viewDescriptor;
    }

    /**
     * Creates a {@link IItemDescriptor} with the specified name.
     *
     * @param name the name of the item.
     * @return a newly created {@link IItemDescriptor}.
     * @throws TeamRepositoryException if an error occurs
     */
    protected IItemDescriptor createItemDescriptor(String name, IFieldDescriptor[] fields) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        IItemDescriptor itemDescriptor = DatawarehouseFactory.eINSTANCE.createItemDescriptor();
        // Item and data descriptors never get a database table. Their fields keep any db name they
        // already have, or else get their quoted field name.
        setupTableDescriptor(name, fields, null, null, itemDescriptor, false);
        return itemDescriptor;
    }

    /**
     * Creates a {@link IDataDescriptor} with the specified name.
     *
     * @param name the name of the data descriptor.
     * @return a newly created {@link IDataDescriptor}.
     * @throws TeamRepositoryException if an error occurs
     */
    protected IDataDescriptor createDataDescriptor(String name, IFieldDescriptor[] fields) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        IDataDescriptor dataDescriptor = DatawarehouseFactory.eINSTANCE.createDataDescriptor();
        setupTableDescriptor(name, fields, null, null, dataDescriptor, false);
        return dataDescriptor;
    }

    /**
     * Creates a field descriptor for the specified name, kind, and flags.
     *
     * @param name the field name
     * @param kind the {@link FieldKind field kind} for the field
     * @param flags the flags of the field
     * @return an <code>IFieldDescriptor</code> for the specified name, kind, and flags.
     */
    protected IFieldDescriptor createFieldDescriptor(String name, FieldKind kind, int flags) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        IFieldDescriptor field = DatawarehouseFactory.eINSTANCE.createFieldDescriptor();
        field.setName(name);
        field.setFieldKind(kind);
        field.setFlags(flags);
        return field;
    }

    /**
     * Creates a field descriptor for the specified name, table column name, kind, and flags.
     *
     * @param name The field name
     * @param dbName The table column name
     * @param kind The {@link FieldKind field kind} for the field
     * @param flags The flags of the field
     * @return An <code>IFieldDescriptor</code> for the specified name, kind, and flags.
     */
    protected IFieldDescriptor createFieldDescriptor(String name, String dbName, FieldKind kind, int flags) throws TeamRepositoryException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (dbName == null) {
            throw new IllegalArgumentException();
        }
        IFieldDescriptor field = DatawarehouseFactory.eINSTANCE.createFieldDescriptor();
        field.setName(name);
        // Quoted here so that setup of an existing table can build qualified names from it. For a
        // local table, the column name chosen by the helper replaces it.
        field.setDbName(Util.quotedName(dbName));
        field.setFieldKind(kind);
        field.setFlags(flags);
        return field;
    }

    /**
     * Creates an index descriptor for the given field descriptors.
     *
     * @param fields the field descriptors.
     * @return a newly created {@link IIndexDescriptor}.
     * @throws TeamRepositoryException if an error occurs
    */
    protected IIndexDescriptor createIndexDescriptor(IFieldDescriptor[] fields) throws TeamRepositoryException {
        if (fields == null) {
            throw new IllegalArgumentException();
        }
        IIndexDescriptor index = DatawarehouseFactory.eINSTANCE.createIndexDescriptor();
        // Field order is kept, and findIndex later matches columns in this same order.
        index.getFieldDescriptors().addAll(Arrays.asList(fields));
        return index;
    }

    /**
     * Returns the name of the config data warehouse schema
     *
     * @return the name of the config data warehouse schema
     */
    protected String getConfigSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getConfigSchema(metaDataService.getSchemaPrefix());
    }

    /**
     * Returns the name of the ods data warehouse schema
     *
     * @return the name of the ods data warehouse schema
     */
    protected String getOdsSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getOdsSchema(metaDataService.getSchemaPrefix());
    }

    /**
     * Returns the name of the dw data warehouse schema
     *
     * @return the name of the dw data warehouse schema
     */
    protected String getDwSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getDwSchema(metaDataService.getSchemaPrefix());
    }

    /**
     * Returns the name of the calm data warehouse schema
     *
     * @return the name of the calm data warehouse schema
     */
    protected String getCalmSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getCalmSchema(metaDataService.getSchemaPrefix());
    }

    /**
     * Returns the database vendor of the database system managing the current data warehouse
     * database.
     *
     * @return the database vendor
     */
    protected String getDbVendor() throws TeamRepositoryException {
        return metaDataService.getDbVendor();
    }

    /**
     * Registers the descriptor with the snapshot and adds its fields. For a local, non-item,
     * non-data descriptor it also creates the table, its columns, key and indices, then validates
     * the result.
     */
    private void setupTableDescriptor(String name, IFieldDescriptor[] fields, IFieldDescriptor keyField, IIndexDescriptor[] indices, ITableDescriptor tableDescriptor, boolean createKeysAndIndices) throws TeamRepositoryException {
        tableDescriptor.setName(name);
        // Provider types other than local and remote leave the provider kind unset.
        if (providerType.equals(IInternalDataWarehouseService.ProviderType.local)) {
            tableDescriptor.setProviderKind(ProviderKind.LOCAL);
        } else if (providerType.equals(IInternalDataWarehouseService.ProviderType.remote)) {
            tableDescriptor.setProviderKind(ProviderKind.REMOTE);
        }
        // The descriptor joins the snapshot before any step that can throw, so a failure below
        // leaves it registered.
        snapshotDescriptor.getTableDescriptors().add(tableDescriptor);
        List<IFieldDescriptor> tableFieldDescriptors = tableDescriptor.getFieldDescriptors();
        for (IFieldDescriptor field: fields) {
            tableFieldDescriptors.add(field);
        }
        if (!(tableDescriptor instanceof IItemDescriptor) 
                && !(tableDescriptor instanceof IDataDescriptor) 
                && providerType.equals(IInternalDataWarehouseService.ProviderType.local)) {
            Table table = helper.createTable(schema, name);
            tableDescriptor.setDbName(table.getDbName());
            tableDescriptor.setQualifiedDbName(schema.getQualifiedName(table));
            int indexCount = 0;
            Map<IFieldDescriptor, Column> columns = new HashMap<IFieldDescriptor, Column>();
            for (IFieldDescriptor field: fields) {
                // fields with flag 0x100000 get no table column
                if ((field.getFlags() & 0x100000) != 0) {
                    continue;
                }
                Column column;
                if (field.getFieldKind().equals(FieldKind.STRING)) {
                    long size = field.getSize();
                    // A size of -1 means no size was set. It is replaced by 250 and written back
                    // to the field, so the descriptor reports the size the column was created
                    // with.
                    if (size == -1) {
                        field.setSize(250);
                    }
                    column = helper.createStringColumn(table, field.getName(), (int)field.getSize(), false);
                } else {
                    EDataType dataType = getDataType(field);
                    column = helper.createColumn(table, dataType, field.getName(), false);
                }
                columns.put(field, column);
                // The helper chooses the column name, which need not equal the field name, so it
                // is read back from the column. For example, a table qualified as S.T with column
                // C gives S.T.C.
                String fieldDbName = column.getName();
                field.setDbName(fieldDbName);
                field.setQualifiedDbName(tableDescriptor.getQualifiedDbName() + '.' + fieldDbName);
                field.setFieldDbKind(column.getDbType());
                // This is an identity comparison, so keyField must be the same instance as one of
                // fields. A key field flagged 0x100000 is never recorded as the key.
                if (keyField == field) {
                    tableDescriptor.setKeyFieldDescriptor(keyField);
                    if (createKeysAndIndices) {
                        IKeyDescriptor key = tableDescriptor.getKeyDescriptor();
                        helper.addPrimaryKey(table, new Column[] { column });
                        // For example, table "Work" gives the logical key name "Work_PK".
                        String keyName = tableDescriptor.getName() + "_PK"; //$NON-NLS-1$
                        Key primaryKey = table.getPrimaryKey();
                        String keyDbName;
                        // If the helper kept the logical name, its physical name is used.
                        // Otherwise the context derives a valid key name for this primary key.
                        if (keyName.equals(primaryKey.getLogicalName())) {
                            keyDbName = primaryKey.getName();
                        } else {
                            keyDbName = context.asValidKeyName(keyName, primaryKey);
                        }
                        key.setName(keyName);
                        key.setDbName(keyDbName);
                    }
                }
                // queryable fields get their own index
                if ((field.getFlags() & 1) != 0 && createKeysAndIndices) {
                    IIndexDescriptor index = createIndexDescriptor(new IFieldDescriptor[] { field });
                    // indexCount is shared with the explicit indices below, so names run on
                    // without gaps. Two queryable fields and one explicit index on table T give
                    // T_IDX0, T_IDX1 and T_IDX2.
                    String indexName = tableDescriptor.getName() + "_IDX" + indexCount; //$NON-NLS-1$
                    Column[] columnsArray = new Column[] { column };
                    helper.addIndex(table, columnsArray, indexName, false);
                    // addIndex returns nothing, so the physical name is taken from the table's
                    // index that has exactly these columns in this order.
                    Index dbIndex = findIndex(table, columnsArray);
                    String indexDbName = dbIndex.getName();
                    index.setName(indexName);
                    index.setDbName(indexDbName);
                    tableDescriptor.getIndexDescriptors().add(index);
                    indexCount++;
                }
            }
            if (createKeysAndIndices) {
                if (indices != null) {
                    for (IIndexDescriptor index: indices) {
                        List<IFieldDescriptor> indexFields = index.getFieldDescriptors();
                        List<Column> indexColumns = new ArrayList<Column>(indexFields.size());
                        for (IFieldDescriptor field: indexFields) {
                            // Every field of an explicit index must be one of fields and must have
                            // a column. Otherwise the map yields null for it.
                            indexColumns.add(columns.get(field));
                        }
                        String indexName = tableDescriptor.getName() + "_IDX" + indexCount; //$NON-NLS-1$
                        Column[] columnsArray = indexColumns.toArray(new Column[indexColumns.size()]);
                        helper.addIndex(table, columnsArray, indexName, false);
                        Index dbIndex = findIndex(table, columnsArray);
                        String indexDbName = dbIndex.getName();
                        index.setName(indexName);
                        index.setDbName(indexDbName);
                        tableDescriptor.getIndexDescriptors().add(index);
                        indexCount++;
                    }
                }
            }
        }
        // Fields still without a db name fall back to their quoted field name. This covers item,
        // data and remote descriptors and fields flagged 0x100000.
        for (IFieldDescriptor field: fields) {
            tableFieldDescriptors.add(field);
            String dbName = field.getDbName();
            if ((dbName != null) && !dbName.isEmpty()) {
                continue;
            }
            field.setDbName(Util.quotedName(field.getName()));
        }
        // A fresh visited set on each call, so complexity is judged per top-level descriptor
        // together with the tables it references.
        validateTableDescriptor(tableDescriptor, new HashSet<String>());
    }

    /**
     * Describes an existing table by its given names. It creates no columns, keys or indices, and
     * quotes the table names before storing them.
     */
    private void setupTableDescriptor(String name, String dbName, String qualifiedDbName, IFieldDescriptor[] fields, IFieldDescriptor keyField, ITableDescriptor tableDescriptor) throws TeamRepositoryException {
        tableDescriptor.setName(name);
        if (providerType.equals(IInternalDataWarehouseService.ProviderType.local)) {
            tableDescriptor.setProviderKind(ProviderKind.LOCAL);
        } else if (providerType.equals(IInternalDataWarehouseService.ProviderType.remote)) {
            tableDescriptor.setProviderKind(ProviderKind.REMOTE);
        }
        snapshotDescriptor.getTableDescriptors().add(tableDescriptor);

        List<IFieldDescriptor> tableFieldDescriptors = tableDescriptor.getFieldDescriptors();
        for (IFieldDescriptor fieldDescriptor: fields) {
            tableFieldDescriptors.add(fieldDescriptor);
        }
        tableDescriptor.setDbName(Util.quotedName(dbName));
        tableDescriptor.setQualifiedDbName(Util.quotedName(qualifiedDbName));
        for (IFieldDescriptor field: fields) {
            // Fields flagged 0x100000 get no qualified name and cannot become the key.
            if ((field.getFlags() & 0x100000) == 0) {
                // The field's db name must already be set, as createFieldDescriptor(name, dbName,
                // kind, flags) does. Otherwise the qualified name ends in "null".
                field.setQualifiedDbName(Util.quotedName(tableDescriptor.getQualifiedDbName() + '.' + field.getDbName()));
                if (keyField == field) {
                    tableDescriptor.setKeyFieldDescriptor(keyField);
                }
            }
        }
        validateTableDescriptor(tableDescriptor, new HashSet<String>());
    }

    /**
     * Returns the first index whose columns equal indexColumns, in the same order. Throws
     * IllegalStateException when no index matches.
     */
    private Index findIndex(Table table, Column[] indexColumns) {
        for (Index candidate: table.getIndices()) {
            List<Column> columns = candidate.getColumns();
            if (columns.size() != indexColumns.length) {
                continue;
            }
            boolean found = true;
            int position = 0;
            for (Column c: columns) {
                if (!c.equals(indexColumns[position])) {
                    found = false;
                    break;
                }
                position++;
            }
            if (found) {
                return candidate;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Flag bits as read here are 1 queryable, 2 parameter, 4 select, 8 expand, 0x10 time and 0x20
     * tags. Throws on the first rule a public field breaks, and marks the descriptor complex where
     * names repeat.
     */
    private void validateTableDescriptor(ITableDescriptor tableDescriptor, Set<String> visited) throws TeamRepositoryException {
        for (IFieldDescriptor field: tableDescriptor.getPublicFieldDescriptors()) {
            String name = field.getName();
            int flags = field.getFlags();
            // Item and data descriptors count as live tables, and these may not hold foreign keys.
            boolean liveTable = tableDescriptor instanceof IItemDescriptor || tableDescriptor instanceof IDataDescriptor;
            boolean parameter = (flags & 2) != 0;
            boolean select = (flags & 4) != 0;
            boolean queryable = (flags & 1) != 0;
            boolean time = (flags & 0x10) != 0;
            boolean stringKind = field.getFieldKind().equals(FieldKind.STRING);
            boolean expand = (flags & 8) != 0;
            boolean tags = (flags & 0x20) != 0;
            boolean foreignKey = field.getReference() != null;
            boolean aggregation = field.getAggregationKind() != AggregationKind.NONE;
            if (parameter && !queryable) {
                throw new TeamRepositoryException("parameter field " + name + " must be queryable");
            }
            if (time && field.getFieldKind() != FieldKind.TIMESTAMP) {
                throw new TeamRepositoryException("time field " + name + " must be of type Timestamp");
            }
            if (foreignKey && !queryable) {
                throw new TeamRepositoryException("foreign key field " + name + " must be queryable");
            }
            if (foreignKey && liveTable) {
                throw new TeamRepositoryException("foreign key fields " + name + " not supported in live tables");
            }
            if (foreignKey && aggregation) {
                throw new TeamRepositoryException("foreign key fields " + name + " cannot be aggregated");
            }
            if (foreignKey && parameter) {
                throw new TeamRepositoryException("parameter field " + name + " cannot be a foreign key");
            }
            if (foreignKey && select) {
                throw new TeamRepositoryException("select field " + name + " cannot be a foreign key");
            }
            if (!stringKind && expand) {
                throw new TeamRepositoryException("expandable fields " + name + " must be of string type");
            }
            if (!stringKind && tags) {
                throw new TeamRepositoryException("tag fields " + name + " must be of string type");
            }
            // Plain field names are collected across this table and every table reached by
            // reference, and a repeated name marks the table complex. A referenced table that is
            // complex makes this one complex too.
            ITableDescriptor reference = field.getReference();
            if (reference == null) {
                if (visited.contains(name)) {
                    tableDescriptor.setComplex(true);
                    continue;
                }
                visited.add(name);
            } else {
                validateTableDescriptor(reference, visited);
                if (reference.isComplex()) {
                    tableDescriptor.setComplex(true);
                }
            }
        }
        // These null checks only run after the field loop has finished.
        if (tableDescriptor.getPrivateFieldDescriptors() == null) {
            throw new TeamRepositoryException("null private fields");
        }
        if (tableDescriptor.getPublicFieldDescriptors() == null) {
            throw new TeamRepositoryException("null public fields");
        }
        if (tableDescriptor.getOrderFieldDescriptors() == null) {
            throw new TeamRepositoryException("null order fields");
        }
    }

    /**
     * ENUM is stored as an int. STRING is not reached from setup, because strings get sized
     * columns instead. Any other kind throws IllegalStateException.
     */
    private EDataType getDataType(IFieldDescriptor fieldDescriptor) {
        FieldKind kind = fieldDescriptor.getFieldKind();
        if (kind == FieldKind.BOOLEAN) {
            return EcorePackage.eINSTANCE.getEBoolean();
        }
        if (kind == FieldKind.STRING) {
            return EcorePackage.eINSTANCE.getEString();
        }
        if (kind == FieldKind.INTEGER) {
            return EcorePackage.eINSTANCE.getEInt();
        }
        if (kind == FieldKind.LONG) {
            return EcorePackage.eINSTANCE.getELong();
        }
        if (kind == FieldKind.FLOAT) {
            return EcorePackage.eINSTANCE.getEFloat();
        }
        if (kind == FieldKind.DOUBLE) {
            return EcorePackage.eINSTANCE.getEDouble();
        }
        if (kind == FieldKind.TIMESTAMP) {
            return RepositoryPackage.eINSTANCE.getTimestamp();
        }
        if (kind == FieldKind.UUID) {
            return RepositoryPackage.eINSTANCE.getUUID();
        }
        if (kind == FieldKind.BIGDECIMAL) {
            return EcorePackage.eINSTANCE.getEBigDecimal();
        }
        if (kind == FieldKind.ENUM) {
            return EcorePackage.eINSTANCE.getEInt();
        }
        throw new IllegalStateException();
    }
}
