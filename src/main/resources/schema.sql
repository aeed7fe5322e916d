-- Tables the module reads and writes, in the plainest form (H2, MSSQLServer mode).
-- Platform: accounts and parameters
CREATE TABLE IF NOT EXISTS t_dc_account (faccountid VARCHAR(64) PRIMARY KEY, ftenantid VARCHAR(64), fname NVARCHAR(100), fusersourcetype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT IDENTITY PRIMARY KEY, fsubsystem VARCHAR(100), fviewtypeid VARCHAR(36) DEFAULT '', forgid BIGINT DEFAULT 0, facctbookid BIGINT DEFAULT 0, fdata NCLOB);
CREATE TABLE IF NOT EXISTS t_bas_billparameter (fid BIGINT IDENTITY PRIMARY KEY, fformid VARCHAR(100), fparamformid VARCHAR(100) DEFAULT '', fbilltypeid BIGINT DEFAULT 0, fdata NCLOB);
CREATE TABLE IF NOT EXISTS t_bas_grpctrlfield (fformid VARCHAR(100), ffieldkey VARCHAR(100), fseq INT DEFAULT 0);
