-- Rows the screens need on the test's fresh host, run after the sign-on: statements end in ';', {FILE} = LIB.FILE.
-- a firm for the yard variant (checked with the variant on, its firm chosen as the login does)
INSERT INTO {BDITT00F} (DICOD, DIRGS, DIGSI) VALUES ('01', 'Ditta di prova', 'S');
-- the firm's fiscal data: its VAT number identifies it on the exchange service's stand-in
INSERT INTO {ABFIS00F} (CDDTFI, PIVAFI) VALUES ('01', '01234567890');
-- the firm's tax regime (joined to its fiscal data on the firm code)
INSERT INTO {FTPAR55F} (CDDTAR, REGFISAR, SOGNRESAR, SOCUNIAR, STALIQAR) VALUES ('01', 'RF01', '1', 'SM', 'LN');
-- the reverse-charge integration's activation date (yyyyMMdd) and the folders the XML files go to without the exchange service, set on the preference pages
UPDATE {FTPSET55F} SET DTATINFAT = 20210101, LINPATHR = '/tmp', LINPATHINF = '/tmp';
-- a model 347 declaration with one customer: the detail views open from the check list on the declaration picked in the list
INSERT INTO {CG347T0F} (PROGID, ANNO, STATO, NIFDICH, DENOM) VALUES (1, 2025, ' ', 'B12345678', 'Empresa de prueba');
INSERT INTO {CG347D0F} (PROGID, PROGTST, NIFDICH, DENOM, CODPROV, IMPOPANN) VALUES (1, 1, 'A87654321', 'Cliente de prueba', '28', 5000);
-- an extracted F24 proxy: the section views open from the check list on the proxy picked in the list
INSERT INTO {F24A000F} (PROGID, STATO, DENOM) VALUES (1, ' ', 'Ditta di prova');
INSERT INTO {F24M000F} (PROGTST, TPRIGA, CDFISFOR) VALUES (1, 'M', '01234567890');
INSERT INTO {F24V000F} (PROGTST, TPRIGA, CDFISFOR) VALUES (1, 'V', '01234567890');
