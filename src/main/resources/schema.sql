-- Tables read and written by the SQL in com.renletro.service.dao (MariaDB).

CREATE TABLE IF NOT EXISTS users (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login_name VARCHAR(255) NOT NULL UNIQUE,
  created_on TIMESTAMP(3) NULL,
  updated_on TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  secret VARCHAR(255),
  api_key VARCHAR(255),
  encryption VARCHAR(32),
  locale VARCHAR(32),
  home_url VARCHAR(1024),
  role INT NOT NULL DEFAULT 0,
  login_count INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sessions (
  id VARCHAR(255) NOT NULL PRIMARY KEY,
  user_id INT,
  created_on TIMESTAMP(3) NULL,
  expires_on TIMESTAMP(3) NULL,
  updated_on TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  origin VARCHAR(255),
  agent VARCHAR(2048)
);

CREATE TABLE IF NOT EXISTS realms (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  priority INT NOT NULL DEFAULT 0,
  methods VARCHAR(255),
  url_patterns TEXT,
  updated_on TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3)
);

CREATE TABLE IF NOT EXISTS realm_auth (
  realm INT NOT NULL,
  role INT NOT NULL,
  updated_on TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  PRIMARY KEY (realm, role)
);

CREATE TABLE IF NOT EXISTS registrations (
  token VARCHAR(255) NOT NULL PRIMARY KEY,
  application VARCHAR(255),
  login_name VARCHAR(255),
  contact_name VARCHAR(255),
  email VARCHAR(255),
  secret VARCHAR(255),
  encryption VARCHAR(32),
  public_dns VARCHAR(255),
  locale VARCHAR(32),
  time_zone VARCHAR(64),
  user_id INT NULL,
  password_reset VARCHAR(255),
  created_on TIMESTAMP(3) NULL,
  updated_on TIMESTAMP(3) NULL,
  sent_on TIMESTAMP(3) NULL,
  details TEXT
);

CREATE TABLE IF NOT EXISTS password_resets (
  token VARCHAR(255) NOT NULL PRIMARY KEY,
  application VARCHAR(255),
  contact_name VARCHAR(255),
  email VARCHAR(255),
  public_dns VARCHAR(255),
  locale VARCHAR(32),
  user_id INT NOT NULL,
  created_on TIMESTAMP(3) NULL,
  sent_on TIMESTAMP(3) NULL,
  reset_on TIMESTAMP(3) NULL,
  expired_on TIMESTAMP(3) NULL,
  details TEXT
);

CREATE TABLE IF NOT EXISTS page_view_stats (
  page_name VARCHAR(1024),
  browser_tag VARCHAR(255),
  page_views INT,
  page_view_rate DOUBLE,
  minimum_latency DOUBLE,
  mean_latency DOUBLE,
  median_latency DOUBLE,
  ninty_fith_latency DOUBLE,
  maximum_latency DOUBLE
);
