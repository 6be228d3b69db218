-- Tables of the remedy service, named exactly as DotCardDaoImp's SQL names them.
-- Safe to load again: every table is created only when it is missing.

-- 单位代码: regions are the rows of level (JB) 03
CREATE TABLE IF NOT EXISTS xt_dwdm (
  DWDM  VARCHAR(16) NOT NULL PRIMARY KEY,
  DWMC  VARCHAR(64),
  ZDQYM VARCHAR(8),
  JB    VARCHAR(2)
) DEFAULT CHARSET=utf8mb4;

-- 终端资产: ZDLJDZ is the logical address (rtua), whose first two characters are the region code
CREATE TABLE IF NOT EXISTS ZC_ZDZC (
  ZDJH   VARCHAR(32) NOT NULL PRIMARY KEY,
  DWDM   VARCHAR(16),
  ZDLJDZ VARCHAR(16),
  ZT     VARCHAR(2),
  TXFS   VARCHAR(8)
) DEFAULT CHARSET=utf8mb4;

-- 终端实时工况: SJJSSJ is the time data was last received from the terminal
CREATE TABLE IF NOT EXISTS ZD_ZDSSGK (
  ZDJH   VARCHAR(32) NOT NULL PRIMARY KEY,
  SJJSSJ DATETIME
) DEFAULT CHARSET=utf8mb4;

-- 终端任务: task number RWH of template MBID on terminal ZDJH
CREATE TABLE IF NOT EXISTS RW_ZDRW (
  ZDJH VARCHAR(32) NOT NULL,
  MBID INT NOT NULL,
  RWH  INT,
  PRIMARY KEY (ZDJH, MBID)
) DEFAULT CHARSET=utf8mb4;

-- 任务模板: cyksjzsjdw/cyjgsjdw are units (2 minute, 3 hour, 4 day), bzcl the remedy rule
CREATE TABLE IF NOT EXISTS mb_zdrw (
  mbid       INT NOT NULL PRIMARY KEY,
  mbmc       VARCHAR(64),
  cyksjzsjdw INT,
  cyksjzsjz  INT,
  cyjgsjdw   INT,
  cyjgsj     INT,
  bzcl       VARCHAR(255),
  dwdm       VARCHAR(16)
) DEFAULT CHARSET=utf8mb4;

-- 漏点补召统计: one row per region, day and template, written by the daily report
CREATE TABLE IF NOT EXISTS TJ_LDBZTJ (
  DWDM VARCHAR(16),
  TJRQ DATETIME,
  MBID INT,
  ZDZS BIGINT,
  ZDZC BIGINT,
  YCDS BIGINT,
  SCDS BIGINT,
  BZCS BIGINT,
  BZCG BIGINT
) DEFAULT CHARSET=utf8mb4;

-- 任务数据主表: which terminal a datum (SJID) belongs to
CREATE TABLE IF NOT EXISTS SB_RWSJZB (
  SJID BIGINT NOT NULL PRIMARY KEY,
  ZDJH VARCHAR(32)
) DEFAULT CHARSET=utf8mb4;

-- 任务数据: the shipped mapping gives template 1 the table SB_RWSJ and template 2 SB_RWSJ_DL,
-- unpartitioned, and the region's dwdm2 (the 4th and 5th characters of its DWDM) is appended;
-- these are the ones of dwdm2 01
CREATE TABLE IF NOT EXISTS SB_RWSJ01 (
  SJID BIGINT NOT NULL PRIMARY KEY,
  SJSJ DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SB_RWSJ_DL01 (
  SJID BIGINT NOT NULL PRIMARY KEY,
  SJSJ DATETIME
) DEFAULT CHARSET=utf8mb4;
