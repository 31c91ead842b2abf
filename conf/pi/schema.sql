CREATE TABLE party_data (lat double precision, lon double precision, party integer);
