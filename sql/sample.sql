-- Sample rows for a first start: one region (Hangzhou, region code 91), two terminals, a
-- 15-minute template 1 with a timed remedy rule and an hourly template 2 with a window rule,
-- and one datum of terminal Z0001 at 00:00 today. Safe to load again.
REPLACE INTO xt_dwdm (DWDM, DWMC, ZDQYM, JB) VALUES
  ('33101', '浙江省', '33', '02'),
  ('33401', '杭州', '91', '03');
REPLACE INTO ZC_ZDZC (ZDJH, DWDM, ZDLJDZ, ZT, TXFS) VALUES
  ('Z0001', '33401', '91010001', '05', 'GPRS'),
  ('Z0002', '33401', '91010002', '05', 'GPRS');
REPLACE INTO ZD_ZDSSGK (ZDJH, SJJSSJ) VALUES
  ('Z0001', NOW()),
  ('Z0002', NOW());
REPLACE INTO mb_zdrw (mbid, mbmc, cyksjzsjdw, cyksjzsjz, cyjgsjdw, cyjgsj, bzcl, dwdm) VALUES
  (1, '15分钟负荷', 2, 0, 2, 15, '30,60', '33101'),
  (2, '小时电量', 2, 0, 3, 1, 'bzjg=1;bzsjfw=60;bzjzsj=10;bztqsj=1;qdbz=true', '33101');
REPLACE INTO RW_ZDRW (ZDJH, MBID, RWH) VALUES
  ('Z0001', 1, 101), ('Z0002', 1, 101),
  ('Z0001', 2, 102), ('Z0002', 2, 102);
REPLACE INTO SB_RWSJZB (SJID, ZDJH) VALUES (1, 'Z0001');
REPLACE INTO SB_RWSJ01 (SJID, SJSJ) VALUES (1, CURDATE());
