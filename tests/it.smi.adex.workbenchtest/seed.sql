-- Rows the screens need on the test's fresh host, run after the sign-on: statements end in ';', {FILE} = LIB.FILE.
-- a firm for the yard variant (checked with the variant on, its firm chosen as the login does)
INSERT INTO {BDITT00F} (DICOD, DIRGS, DIGSI) VALUES ('01', 'Ditta di prova', 'S');
-- the firm's fiscal data: its VAT number identifies it on the exchange service's stand-in
INSERT INTO {ABFIS00F} (PIVAFI) VALUES ('01234567890');
