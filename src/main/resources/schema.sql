-- Tables of the two services; safe to load again.
CREATE TABLE IF NOT EXISTS `LAYOUT` (
  `layoutUri` VARCHAR(128) NOT NULL,
  `layoutOper` VARCHAR(64) NOT NULL DEFAULT '',
  `layoutHead` TEXT,
  `layoutOpts` TEXT,
  `layoutJoint` TEXT,
  `layoutState` CHAR(1) NOT NULL DEFAULT '1',
  PRIMARY KEY (`layoutUri`, `layoutOper`)
);
CREATE TABLE IF NOT EXISTS `FIELD` (
  `fieldUri` VARCHAR(128) NOT NULL,
  `fieldAlias` VARCHAR(64) NOT NULL,
  `fieldOrigin` VARCHAR(64),
  `fieldSort` INT NOT NULL DEFAULT 0,
  `fieldCustom` CHAR(1) NOT NULL DEFAULT '0',
  `fieldOpts` TEXT,
  PRIMARY KEY (`fieldUri`, `fieldAlias`)
);
CREATE TABLE IF NOT EXISTS `GMETA` (
  `table` VARCHAR(64) NOT NULL,
  `alias` VARCHAR(64) NOT NULL,
  `type` VARCHAR(32),
  PRIMARY KEY (`table`, `alias`)
);
CREATE TABLE IF NOT EXISTS `ACTION` (
  `actApp` VARCHAR(32) NOT NULL,
  `actUri` VARCHAR(128) NOT NULL,
  `actMark` CHAR(1) NOT NULL DEFAULT '0',
  `actState` CHAR(1) NOT NULL DEFAULT '1',
  `actPermit` TEXT,
  PRIMARY KEY (`actApp`, `actUri`)
);
-- The shared layout that LayoutService.getFieldsBy reads FIELD joined with GMETA through.
INSERT IGNORE INTO `LAYOUT` (`layoutUri`, `layoutOper`, `layoutHead`, `layoutOpts`, `layoutState`) VALUES ('getFieldList', '',
  '["fieldUri","fieldAlias","fieldOrigin","fieldSort","fieldCustom","fieldOpts","table","alias","type"]',
  '[{"permit":"1"},{"permit":"1"},{"permit":"1"},{"permit":"1"},{"permit":"1"},{"permit":"1"},{"permit":"1"},{"permit":"1"},{"permit":"1"}]', '1');
