-- Tables that the access server reads and writes but does not create itself (the detections
-- table and its monthly partitions are created at start by Controller_ACCESS.initialise).

-- Plate permissions: a contract lets a plate (or a pattern with a leading or trailing '*') pass
-- a device between commencement and expiration, on the days its calendar maps to a timetable.
CREATE TABLE IF NOT EXISTS contracts (
    identifier BIGSERIAL PRIMARY KEY,
    device TEXT NOT NULL,
    plate TEXT NOT NULL,
    calendar INTEGER NOT NULL,
    commencement TIMESTAMP NOT NULL,
    expiration TIMESTAMP NOT NULL,
    value JSONB NOT NULL
);

-- One entry per minute of the day (1440): greater than 0 when the minute is allowed.
CREATE TABLE IF NOT EXISTS timetables (
    identifier INTEGER PRIMARY KEY,
    minutes INTEGER[] NOT NULL
);

-- Which timetable a calendar applies on each day (day of the year, 1-366).
CREATE TABLE IF NOT EXISTS calendars_timetables (
    calendar INTEGER NOT NULL,
    year INTEGER NOT NULL,
    day INTEGER NOT NULL,
    timetable INTEGER NOT NULL,
    PRIMARY KEY (calendar, year, day)
);

-- Days exported for a device (the day's first millisecond).
CREATE TABLE IF NOT EXISTS exports (
    identifier TEXT NOT NULL,
    timestamp BIGINT NOT NULL,
    UNIQUE (identifier, timestamp)
);

-- The last record number issued for each type (ZPR, VPV) and year.
CREATE TABLE IF NOT EXISTS records (
    type TEXT NOT NULL,
    year INTEGER NOT NULL,
    number INTEGER NOT NULL,
    PRIMARY KEY (type, year)
);
