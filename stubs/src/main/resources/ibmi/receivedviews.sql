-- Received e-invoices: supplier accounts with their chart-of-accounts data (CGANA01J), over tables of earlier scripts.
CREATE VIEW IF NOT EXISTS ${DATLIB}.CGANA01J AS SELECT A.*, P.DSCOCP, P.CLFOCP, P.GESTCP FROM ${DATLIB}.CGANA00F A JOIN ${DATLIB}.CGPCO00F P ON A.CONTCA = P.CONTCP;
