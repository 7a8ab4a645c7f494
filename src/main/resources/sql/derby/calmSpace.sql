-- The schema of the CALM data warehouse tables: RICALM or <prefix>_CALM.
CREATE SCHEMA ${CALM};
