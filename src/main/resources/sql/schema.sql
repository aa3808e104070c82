-- MariaDB schema of one operator's interface tables.
-- The names below are the defaults; an operator's SendTable, ConfirmTable and ReceiveTable in
-- cfgA/SystemConfiguration.ini (cfgB/ for B shares) may name any other tables of this layout,
-- e.g. CREATE TABLE oper2_ordwth LIKE ordwth.
-- The program's own SQL needs two session settings:
--   sql_mode with IGNORE_SPACE   it writes "count (" with a space; the MariaDB JDBC driver asks
--                                for it at every login (client flag IGNORE_SPACE)
--   READ-COMMITTED isolation     the reader connection never commits, so under REPEATABLE-READ
--                                it would never see new orders; the sample jdbc.url sets it:
--                                jdbc:mariadb://127.0.0.1:3306/ezoes?transactionIsolation=READ-COMMITTED
-- For the same reason an operator's reader keeps its tables' metadata locks while it runs:
-- stop the operator before TRUNCATE or ALTER of its tables from outside.
-- rec_num and cjbh are integers, date/bcrq are yyyyMMdd, prices and quantities are text.

-- Send table: the broker inserts orders (owflag ORD) and cancels (owflag WTH) with rec_num
-- running 1, 2, 3 ... without gaps and status blank; the program sets status to 'P'.
CREATE TABLE IF NOT EXISTS ordwth (
    rec_num   INT          NOT NULL,
    date      CHAR(8)      NOT NULL,
    time      VARCHAR(8),
    reff      VARCHAR(10),
    acc       VARCHAR(10),
    stock     VARCHAR(6),
    bs        CHAR(1),
    price     VARCHAR(8),
    qty       VARCHAR(8),
    status    CHAR(1),
    owflag    CHAR(3),
    ordrec    VARCHAR(8),
    firmid    VARCHAR(5),
    checkord  VARBINARY(16),
    branchid  VARCHAR(5),
    KEY ordwth_rec_num (rec_num)
) DEFAULT CHARSET = utf8mb4;

-- Confirm table: one row per sent order (the exchange's answer) or local reject.
CREATE TABLE IF NOT EXISTS ordwth2 (
    rec_num     INT          NOT NULL,
    date        CHAR(8)      NOT NULL,
    time        VARCHAR(8),
    reff        VARCHAR(10),
    acc         VARCHAR(10),
    stock       VARCHAR(6),
    bs          CHAR(1),
    price       VARCHAR(8),
    qty         VARCHAR(8),
    status      VARCHAR(2),
    qty2        VARCHAR(12),
    remark      VARCHAR(64),
    status1     VARCHAR(2),
    teordernum  VARCHAR(16),
    owflag      CHAR(3),
    ordrec      VARCHAR(8),
    firmid      VARCHAR(5),
    checkord    VARBINARY(16),
    branchid    VARCHAR(5),
    UNIQUE KEY ordwth2_rec_num (rec_num)
) DEFAULT CHARSET = utf8mb4;

-- Receive table: one row per trade confirmation.
CREATE TABLE IF NOT EXISTS cjhb (
    gddm  VARCHAR(10),
    gdxm  VARCHAR(8),
    bcrq  CHAR(8)      NOT NULL,
    cjbh  INT          NOT NULL,
    gsdm  VARCHAR(5),
    cjsl  VARCHAR(10),
    bcye  VARCHAR(10),
    zqdm  VARCHAR(6),
    sbsj  VARCHAR(6),
    cjsj  VARCHAR(6),
    cjjg  VARCHAR(8),
    cjje  VARCHAR(16),
    sqbh  VARCHAR(10),
    bs    CHAR(1),
    mjbh  VARCHAR(5),
    KEY cjhb_cjbh (cjbh, bs)
) DEFAULT CHARSET = utf8mb4;
