-- Rows the screens need on the test's fresh host, run after the sign-on: statements end in ';', {FILE} = LIB.FILE.
-- a firm for the yard variant (checked with the variant on, its firm chosen as the login does)
INSERT INTO {BDITT00F} (DICOD, DIRGS, DIGSI) VALUES ('01', 'Ditta di prova', 'S');
-- the firm's fiscal data: its VAT number identifies it on the exchange service's stand-in
INSERT INTO {ABFIS00F} (CDDTFI, PIVAFI) VALUES ('01', '01234567890');
-- the firm's tax regime (joined to its fiscal data on the firm code)
INSERT INTO {FTPAR55F} (CDDTAR, REGFISAR, SOGNRESAR, SOCUNIAR, STALIQAR) VALUES ('01', 'RF01', '1', 'SM', 'LN');
-- the reverse-charge integration's activation date (yyyyMMdd) and the folders the XML files go to without the exchange service, set on the preference pages
UPDATE {FTPSET55F} SET DTATINFAT = 20210101, LINPATH = '/tmp', LINPATHR = '/tmp', LINPATHINF = '/tmp';
-- a model 347 declaration with one customer: the detail views open from the check list on the declaration picked in the list
INSERT INTO {CG347T0F} (PROGID, ANNO, STATO, NIFDICH, DENOM) VALUES (1, 2025, ' ', 'B12345678', 'Empresa de prueba');
INSERT INTO {CG347D0F} (PROGID, PROGTST, NIFDICH, DENOM, CODPROV, IMPOPANN) VALUES (1, 1, 'A87654321', 'Cliente de prueba', '28', 5000);
-- an extracted F24 proxy: the section views open from the check list on the proxy picked in the list
INSERT INTO {F24A000F} (PROGID, STATO, DENOM) VALUES (1, ' ', 'Ditta di prova');
INSERT INTO {F24M000F} (PROGTST, TPRIGA, CDFISFOR) VALUES (1, 'M', '01234567890');
INSERT INTO {F24V000F} (PROGTST, TPRIGA, CDFISFOR) VALUES (1, 'V', '01234567890');
-- the reclassification settings of a configured installation (the ERP's balance reclassification type for CE and SP; DSCR on
-- the CNDCEC schema, with the ERP's treasury schema and analysis) and the ERP's reclassifications they name
UPDATE {FTPSET55F} SET TPRCCE = 'RICL01', TPRCSP = 'RICL01', SCDSCR = 'T2', CDRCDSCR = 'TES01', ANLDSCR = 'RBIR01';
INSERT INTO {BBANA00F} (TPRCBA, DSRCBA, CNRCBA, GRRIBA, FLINBA) VALUES ('RICL01', 'Attivo', 10, 0, 'S'), ('RICL01', 'Crediti verso clienti', 20, 10, ' ');
INSERT INTO {RBANR00F} (CDRCRA, DSRCRA, CNRCRA, FLTTRA) VALUES ('TES01', 'Incassi', 10, ' '), ('TES01', 'Pagamenti', 20, ' ');
-- an enterprise-crisis analysis with its balance imported and squared: its steps open from the check list
INSERT INTO {CRDIA00F} (PROGRIGA, DATAANL, NOMEANL, STATOANL, BLNIMPORT) VALUES (1, 20251231, 'Analisi 2025', 'AP', 'S');
INSERT INTO {CRDIB00F} (PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, IMPOBLN) VALUES (1, 1, 'SP', 9999, 'Squadratura', 'TO', 0);
