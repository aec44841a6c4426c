package com.talbevan.olachat.libs.mariadb.jdbc.util.constants;

/** JDBC catalog database naming terminology. */
public enum CatalogTerm {
  /** Uses "CATALOG" terminology. */
  UseCatalog,
  /** Uses "SCHEMA" terminology. */
  UseSchema;
}
