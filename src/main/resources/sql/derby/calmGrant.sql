-- Read access of the report user to the CALM tables.
GRANT SELECT ON ${CALM}.REQUEST_HISTORY TO RPTUSER;
