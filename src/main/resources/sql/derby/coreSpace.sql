-- The schemas of the core data warehouse. ${CFG}, ${ODS} and ${DW} are replaced by the schema names
-- (CONFIG, RIODS, RIDW, or <prefix>_CFG, <prefix>_ODS, <prefix>_DW).
CREATE SCHEMA ${CFG};
CREATE SCHEMA ${ODS};
CREATE SCHEMA ${DW};
