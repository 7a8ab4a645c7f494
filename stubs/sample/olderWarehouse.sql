-- Stand-in for the team server's API: sample input that turns a data warehouse created by the plug-in
-- (default schema names) into one of the previous version, core 15 and CALM 31, for the upgrade run.
-- Run it with Derby's ij on the stopped server's warehouse (README, "The data warehouse database").
DROP TABLE RIODS.M_PROJECT;
DROP TABLE RIODS.M_ITERATION;
ALTER TABLE RIODS.TIMELINE DROP COLUMN EXTERNAL_ID;
DROP TABLE RICALM.REQUEST_HISTORY;
UPDATE CONFIG.SYSCONFIG_INFO SET CHAR_VALUE = '5.0.1', INT_VALUE = 15 WHERE INFO_ID = 18;
UPDATE CONFIG.SYSCONFIG_INFO SET CHAR_VALUE = '6.0', INT_VALUE = 31 WHERE INFO_ID = 17;
