-- Table of AssertionDto (fields of AssertionDtoHandle): the assertion registry of the STS.
CREATE TABLE IF NOT EXISTS ASS (
  ASS_PK CHAR(128) NOT NULL,
  ASS_CDA DATETIME(3),
  ASS_TDA DATETIME(3),
  ASS_FDA DATETIME(3),
  ASS_STA TINYINT,
  PRIMARY KEY (ASS_PK)
);
