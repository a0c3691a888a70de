-- The upload table that DefaultDBStore stores files into, named as UploadBean's
-- SQLUPLOADTABLE, SQLUPLOADID, SQLUPLOADFILENAME and SQLUPLOADFILE name it.
-- For PostgreSQL, make filedata BYTEA.
CREATE TABLE uploads (
	id INT,
	filename VARCHAR(255),
	filedata LONGBLOB
);
